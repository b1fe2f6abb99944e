/*
 * Checks start-up. MainActivity fetches its target URL from the API at launch and shows a fetching
 * message with loaders until the reply comes. It then shows the WebView on that URL, or a retry
 * message when the fetch fails. fetchTargetUrl is also called directly with each kind of bad
 * reply.
 */
package com.eldelia.yjp

import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: MockWebServer

    @Before fun startApi() { server = apiServer() }

    @After fun stopApi() = server.shutdown()

    @Test fun launchFetchesTheTargetAndShowsIt() {
        // The request waits in the server until a reply is queued, so the fetching screen shows.
        val activity = launch().get()
        val message = activity.findViewById<TextView>(R.id.message)
        assertEquals(activity.getString(R.string.fetching_target), message.text.toString())
        assertTrue(activity.shown(R.id.progress_overlay) && activity.shown(R.id.overlay_loader))
        assertFalse(activity.shown(R.id.webView))

        server.enqueue(targetReply("https://site.test/home"))
        val webView = activity.findViewById<WebView>(R.id.webView)
        idleUntil { activity.shown(R.id.webView) }
        assertFalse(activity.shown(R.id.progress_overlay))
        assertEquals("https://site.test/home", shadowOf(webView).lastLoadedUrl)
        // The first request the server received must be the /target fetch.
        assertEquals("/target", server.takeRequest().path)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test fun failedFetchShowsRetryAndRetryFetchesAgain() {
        // The 500 is queued before launch so the very first fetch gets it.
        server.enqueue(MockResponse().setResponseCode(500))
        val activity = launch().get()
        idleUntil { activity.shown(R.id.retry) }
        assertEquals(
            activity.getString(R.string.fetch_failed_try_again),
            activity.findViewById<TextView>(R.id.message).text.toString(),
        )
        assertFalse(activity.shown(R.id.overlay_loader) || activity.shown(R.id.webView))

        server.enqueue(targetReply("https://site.test/again"))
        activity.findViewById<android.view.View>(R.id.retry).performClick()
        idleUntil { activity.shown(R.id.webView) }
        assertEquals("https://site.test/again", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // There is one request for the failed fetch and one for the retry.
        assertEquals(2, server.requestCount)
    }

    @Test fun fetchTargetUrlGivesNullForEveryBadReply() {
        val activity = server.openApp()
        val api = server.url("/target").toString()
        // There is one reply per rejection case: an error status even with a valid body, a body
        // that is not JSON, ok false, a blank url, and a connection dropped before any reply.
        listOf(
            MockResponse().setResponseCode(404).setBody("""{"ok":true,"url":"https://site.test/"}"""),
            MockResponse().setBody("<html>not json</html>"),
            MockResponse().setBody("""{"ok":false,"url":"https://site.test/"}"""),
            MockResponse().setBody("""{"ok":true,"url":"  "}"""),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START),
        ).forEach { reply ->
            server.enqueue(reply)
            // Each call consumes exactly one queued reply, so the list order is the order of the
            // calls.
            assertNull(activity.fetchTargetUrl(api))
        }
        // Spaces around the url are trimmed away rather than rejected.
        server.enqueue(targetReply(" https://site.test/x "))
        assertEquals("https://site.test/x", activity.fetchTargetUrl(api))
    }
}
