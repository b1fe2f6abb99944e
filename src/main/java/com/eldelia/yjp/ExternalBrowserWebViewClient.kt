/*
 * Handles navigation in a secondary WebView: each URL it tries to load, through either callback,
 * is sent to the external browser, and the WebView is destroyed.
 */
package com.eldelia.yjp

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 新窗口用的 WebView 客户端：
 * 拦截所有页面跳转，交给外部浏览器打开，然后销毁该 WebView。
 */
class ExternalBrowserWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(w: WebView, request: WebResourceRequest): Boolean {
        activity.openInExternalBrowser(request.url)
        w.destroy()
        // Returning true stops the WebView from loading the URL itself.
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(w: WebView, url: String): Boolean {
        // The deprecated string overload parses the URL so the same Uri-based browser call is
        // reused.
        activity.openInExternalBrowser(Uri.parse(url))
        w.destroy()
        return true
    }
}
