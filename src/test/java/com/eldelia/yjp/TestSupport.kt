/*
 * Lets the tests drive MainActivity against a local fake of its target API. A MockWebServer bound
 * to the host and port in R.string.api_url answers the app's fetch, and replies must be queued
 * before the app asks or the request waits in the server. The paused main looper is then pumped
 * until the screen reaches the wanted state.
 */
package com.eldelia.yjp

import android.net.Uri
import android.os.Looper
import android.view.View
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A MockWebServer listening where R.string.api_url points, so the app's own setting reaches it. */
fun apiServer(): MockWebServer {
    val api = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url))
    return MockWebServer().apply { start(InetAddress.getByName(api.host), api.port) }
}

/** The fetch returns to the main thread through the paused looper: idle it until [done], bounded. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails the test after ten seconds instead of hanging when the change never comes.
        check(System.currentTimeMillis() < end) { "the screen did not change in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

/**
 * The url goes into the JSON unescaped, so it must contain no quote or backslash.
 */
fun targetReply(url: String): MockResponse = MockResponse().setBody("""{"ok":true,"url":"$url"}""")

/** Launches the app with this server answering the fetch with [target], and waits until it shows. */
fun MockWebServer.openApp(target: String = "https://site.test/home"): MainActivity {
    enqueue(targetReply(target))
    return launch().get().also { activity -> idleUntil { activity.shown(R.id.webView) } }
}
