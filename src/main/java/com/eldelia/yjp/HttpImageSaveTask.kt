/*
 * Downloads an image over HTTP with OkHttp and saves it to MediaStore, returning whether the save
 * succeeded. The request carries the caller's User-Agent, the Referer with a derived Origin, and
 * the WebView's cookies for the target URL. The response must be successful and must not look like
 * HTML. Its MIME type comes from the header, then the hint, then the URL, then the byte signature,
 * and it must be an image type.
 */
package com.eldelia.yjp

import android.net.Uri
import android.webkit.CookieManager
import okhttp3.Request

/**
 * OkHttp 拉取图片字节并写入 MediaStore。
 */
private class HttpImageSaveTask(
    private val activity: MainActivity,
    private val targetUrl: String,
    private val userAgent: String,
    private val refSnap: String,
    private val mimeHint: String,
    private val contentDisposition: String,
) {
    /**
     * Any exception from building the request, the network call or the MediaStore write makes run
     * return false.
     */
    suspend fun run(): Boolean = runCatching {
        val req =
            Request.Builder()
                .url(targetUrl)
                .get()
                .apply {
                    if (userAgent.isNotBlank()) header("User-Agent", userAgent)
                    header(
                        "Accept",
                        "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8",
                    )
                    if (refSnap.isNotBlank()) {
                        header("Referer", refSnap)
                        val origin =
                            runCatching {
                                val u = Uri.parse(refSnap)
                                "${u.scheme}://${u.host}"
                            }.getOrDefault("")
                        header("Origin", origin)
                    }
                    // Cookies are read from the WebView's CookieManager, so the download uses the
                    // same session as the page.
                    CookieManager.getInstance().getCookie(targetUrl)?.let { ck ->
                        if (ck.isNotBlank()) header("Cookie", ck)
                    }
                }
                .build()
        // use closes the response on every path, and each failed check returns false before
        // anything is written.
        activity.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@use false
            val body = resp.body ?: return@use false
            val bytes = body.bytes()
            if (activity.payloadLooksLikeHtml(bytes)) return@use false
            val mimeFromHeader = resp.header("Content-Type")?.substringBefore(";")?.trim().orEmpty()
            // The MIME type comes from the header first, then the hint, then a guess from the URL,
            // for example Content-Type "image/png; charset=x" gives "image/png".
            var mime = when {
                mimeFromHeader.startsWith("image/", ignoreCase = true) -> mimeFromHeader
                mimeHint.startsWith("image/", ignoreCase = true) -> mimeHint
                else -> activity.guessMimeTypeFromUrl(targetUrl)
            }
            // Only when no image type was found may the byte signature supply one; if none is
            // found the save fails.
            if (!mime.startsWith("image/", ignoreCase = true)) {
                activity.sniffImageMagic(bytes)?.let { mime = it }
            }
            if (!mime.startsWith("image/", ignoreCase = true)) return@use false
            val ext = activity.mimeToExt(mime)
            // A name without a dot gets the MIME extension, so "photo" with image/png becomes
            // "photo.png".
            var baseName = activity.parseFileBaseName(contentDisposition)
            if ('.' !in baseName) baseName = "$baseName.$ext"
            val finalName =
                activity.sanitizeFileName(
                    baseName.ifBlank { "IMG_${System.currentTimeMillis()}.$ext" },
                )
            activity.insertImageIntoMediaStore(bytes, mime, finalName)
        }
    }.getOrDefault(false)
}

/** 入口：MainActivity 在 IO 线程调用；缺省的提示与文件名按空串处理。 */
suspend fun saveTargetUrlOk(
    targetUrl: String,
    userAgent: String,
    referer: String,
    context: MainActivity,
    mimeHint: String?,
    contentDisposition: String?,
): Boolean =
    HttpImageSaveTask(
        activity = context,
        targetUrl = targetUrl,
        userAgent = userAgent,
        refSnap = referer,
        mimeHint = mimeHint.orEmpty(),
        contentDisposition = contentDisposition.orEmpty(),
    ).run()
