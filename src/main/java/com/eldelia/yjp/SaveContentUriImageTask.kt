package com.eldelia.yjp

import android.net.Uri

/** 从 content:// 流读取图片并写入相册 */
private class SaveContentUriImageTask(
    private val activity: MainActivity,
    private val uri: Uri,
) {
    suspend fun run(): Boolean = runCatching {
        // A provider that reports no type is treated as JPEG, and that type also sets the
        // extension.
        val mime = activity.contentResolver.getType(uri) ?: "image/jpeg"
        // A null stream yields false, and exceptions from reading or saving are caught and also
        // yield false.
        activity.contentResolver.openInputStream(uri)?.use { input ->
            val bytes = input.readBytes()
            val ext = activity.mimeToExt(mime)
            activity.insertImageIntoMediaStore(
                bytes,
                mime,
                activity.sanitizeFileName("IMG_${System.currentTimeMillis()}.$ext"),
            )
        } ?: false
    }.getOrDefault(false)
}

/** 入口：MainActivity 在 IO 线程调用。 */
suspend fun saveContentUriOk(activity: MainActivity, uri: Uri): Boolean =
    SaveContentUriImageTask(activity, uri).run()
