/*
 * Pumps the real MainActivity's main looper after setup until the loading overlay is gone or a
 * minute passes. It then reports the final screen: the URL the WebView last loaded when it is
 * visible, otherwise the message text and whether Retry is visible.
 */
package com.eldelia.yjp

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test (its name keeps it out of the normal test run): runs the real MainActivity
 * under Robolectric, the app's host here, waits until the target fetch has answered, and prints
 * what the screen shows. See README.md for the command.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val activity = launch().get()
        // This allows sixty seconds rather than idleUntil's ten. On timeout the loop simply stops
        // and the report shows whatever state was reached.
        val end = System.currentTimeMillis() + 60_000
        while (activity.shown(R.id.overlay_loader) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val webView = activity.findViewById<WebView>(R.id.webView)
        val message = activity.findViewById<TextView>(R.id.message).text
        val retry = activity.shown(R.id.retry)
        println(
            if (activity.shown(R.id.webView)) {
                "Screen: WebView showing ${shadowOf(webView).lastLoadedUrl}"
            } else {
                "Screen: message \"$message\", Retry button ${if (retry) "shown" else "hidden"}"
            },
        )
    }
}
