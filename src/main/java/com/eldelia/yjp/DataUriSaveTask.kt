/*
 * Decodes a data: image URL into bytes and a MIME type, then stores them in MediaStore under a
 * timestamped name whose extension matches the MIME type.
 */
package com.eldelia.yjp

/**
 * 解析 data: 图片 URL 并写入 MediaStore。
 */
private class DataUriSaveTask(
    private val activity: MainActivity,
    private val url: String,
) {
    suspend fun run(): Boolean {
        // A thrown exception or a null decode result ends the save with false before anything is
        // written.
        val (bytes, mime) = runCatching { activity.decodeDataUri(url) }.getOrNull() ?: return false
        val ext = activity.mimeToExt(mime)
        val fn = activity.sanitizeFileName("IMG_${System.currentTimeMillis()}.$ext")
        return activity.insertImageIntoMediaStore(bytes, mime, fn)
    }
}

/** 入口：MainActivity 在 IO 线程调用。 */
suspend fun saveDataUriOk(activity: MainActivity, url: String): Boolean =
    DataUriSaveTask(activity, url).run()
