/*
 * Captures one image download's arguments in a no-argument function; invoking it passes them
 * unchanged to MainActivity.enqueueImageDownload.
 */
package com.eldelia.yjp

/**
 * 将下载参数交给 MainActivity.enqueueImageDownload。
 */
private class EnqueueDownloadAction(
    private val activity: MainActivity,
    private val url: String,
    private val ua: String,
    private val inferredMime: String,
    private val contentDisposition: String,
) : () -> Unit {
    override fun invoke() {
        activity.enqueueImageDownload(url, ua, inferredMime, contentDisposition)
    }
}
