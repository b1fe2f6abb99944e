package com.eldelia.yjp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: MainActivity
    /**
     * These are looked up on every use, so they always reflect the current activity and whatever
     * clients the app last set on its WebView.
     */
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    @Before fun open() {
        server = apiServer()
        activity = server.openApp()
    }

    @After fun stopApi() = server.shutdown()

    /**
     * A bare GET request, where mainFrame decides whether it counts as the top-level page; the
     * link and error tests below get different handling for each.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /** The URI of the next ACTION_VIEW the app started, or null when it started none. */
    private fun viewed(): Uri? = shadowOf(activity).nextStartedActivity?.also {
        assertEquals(Intent.ACTION_VIEW, it.action)
    }?.data

    /**
     * Only the accept types and mode vary, and createIntent gives a bare Intent. The tests inspect
     * the chooser intent the app starts itself instead.
     */
    private class Params(private val types: Array<String>?, private val mode: Int) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    private class Answers : ValueCallback<Array<Uri>> {
        /**
         * There is one entry per callback, and a null entry is the answer a page gets when no file
         * was chosen.
         */
        val got = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { got += value?.toList() }
    }

    /**
     * The true return means the app has taken the callback and must answer it later.
     */
    private fun choose(types: Array<String>?, mode: Int = FileChooserParams.MODE_OPEN) =
        Answers().also { assertTrue(chrome.onShowFileChooser(webView, it, Params(types, mode))) }

    @Test fun pageStateFollowsTheLoad() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        assertTrue(swipe.isEnabled)
        // A page start shows the centre overlay and its finish hides it. Progress below 100 shows
        // the overlay again, and 100 hides it.
        client.onPageStarted(webView, "https://site.test/home", null)
        assertTrue(activity.shown(R.id.center_loading_overlay))
        client.onPageFinished(webView, "https://site.test/home")
        assertFalse(activity.shown(R.id.center_loading_overlay))
        chrome.onProgressChanged(webView, 40)
        assertTrue(activity.shown(R.id.center_loading_overlay))
        chrome.onProgressChanged(webView, 100)
        assertFalse(activity.shown(R.id.center_loading_overlay))

        // Reads SwipeRefreshLayout's private mListener by reflection to fire the app's refresh
        // listener directly, so this depends on that androidx field name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        swipe.isRefreshing = true
        listener.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // While a pull-to-refresh is running, a page start leaves the centre overlay hidden, and
        // the page finish ends the refresh.
        client.onPageStarted(webView, "https://site.test/home", null)
        assertFalse(activity.shown(R.id.center_loading_overlay))
        client.onPageFinished(webView, "https://site.test/home")
        assertFalse(swipe.isRefreshing)
        assertFalse(swipe.canChildScrollUp())
    }

    @Test fun mainFrameLoadErrorShowsRetryWhichFetchesAgain() {
        // An error from a subframe resource leaves the page in place.
        client.onReceivedError(webView, request("https://cdn.test/a.js", mainFrame = false), error)
        assertTrue(activity.shown(R.id.webView))
        assertFalse(activity.shown(R.id.progress_overlay))

        // A main-frame error replaces the WebView with the failure message and Retry, and it
        // disables pull-to-refresh.
        client.onReceivedError(webView, request("https://site.test/home"), error)
        assertEquals(activity.getString(R.string.page_load_failed), activity.findViewById<TextView>(R.id.message).text.toString())
        assertTrue(activity.shown(R.id.retry) && activity.shown(R.id.progress_overlay))
        assertFalse(activity.shown(R.id.webView) || activity.shown(R.id.overlay_loader))
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isEnabled)

        // The reply is queued before the click so the Retry's fetch finds it; the WebView then
        // loads the new target.
        server.enqueue(targetReply("https://site.test/next"))
        activity.findViewById<android.view.View>(R.id.retry).performClick()
        idleUntil { activity.shown(R.id.webView) }
        assertEquals("https://site.test/next", shadowOf(webView).lastLoadedUrl)
    }

    @Test fun linksRouteByHostAndScheme() {
        // A link to another host returns true and is handed to an ACTION_VIEW. The host check
        // ignores case, and subframe and javascript: requests stay in the WebView without starting
        // anything.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.test/x")))
        assertEquals(Uri.parse("https://other.test/x"), viewed())
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://SITE.test/y")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.test/ad", mainFrame = false)))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("javascript:void(0)")))
        assertNull(viewed())
        // Non-web schemes such as mailto also go out through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.test")))
        assertEquals(Uri.parse("mailto:a@b.test"), viewed())

        // From here on, Robolectric makes startActivity throw when nothing resolves the intent. A
        // market link is then left to the WebView, while an external https link is still claimed
        // and a toast reports the failure.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.test/z")))
        assertEquals(activity.getString(R.string.open_browser_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test fun popUpWindowsGoToTheBrowser() {
        assertFalse(chrome.onCreateWindow(webView, false, true, null))
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        // The app places a new WebView in the transport. That popup's first navigation is sent to
        // the browser, and the popup is then destroyed.
        val popup = transport.webView
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://ads.test/p")))
        assertEquals(Uri.parse("https://ads.test/p"), viewed())
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test fun backWalksTheHistoryThenFinishes() {
        // Back goes back in the WebView while it has history, and finishes the activity once it
        // has none.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun fileUploadReturnsThePicks() {
        val first = choose(arrayOf("image/png", ""), FileChooserParams.MODE_OPEN_MULTIPLE)
        // Without the CAMERA permission, the app asks for it first and opens the chooser once the
        // answer comes, even when the answer is a denial.
        val ask = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), ask.requestedPermissions)
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        var chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The chooser wraps a document picker that carries the accepted MIME types and the
        // multiple flag. With the camera denied, it has no extra capture intents.
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        val a = Uri.parse("content://docs.test/a")
        val b = Uri.parse("content://docs.test/b")
        // Several picks come back as ClipData items and reach the page in the same order, as one
        // answer.
        val two = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, two)
        assertEquals(listOf(listOf(a, b)), first.got)

        val second = choose(arrayOf("application/pdf"))
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertArrayEquals(arrayOf("application/pdf"), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(listOf(a)), second.got)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val third = choose(null)
        chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertArrayEquals(arrayOf("image/*"), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Opening a new chooser while one is pending answers the older callback with null.
        val fourth = choose(arrayOf("audio/*"))
        assertEquals(listOf(null), third.got)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), fourth.got)

        shadowOf(activity.application).checkActivities(true)
        // When the chooser cannot be started, a toast shows and the page gets null straight away.
        val fifth = choose(arrayOf("video/*"))
        assertEquals(activity.getString(R.string.file_chooser_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(null), fifth.got)
    }

    @Test fun cameraShortcutWritesThroughTheFileProvider() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam.test"; name = "Camera" } }
        // Registering an app for ACTION_IMAGE_CAPTURE makes the chooser offer one capture intent
        // alongside the picker.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val answers = choose(arrayOf("image/*"))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        // The capture output is a content URI from the app's FileProvider under webview_camera,
        // with a cap_ name prefix.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.eldelia.yjp.fileprovider", output.authority)
        assertTrue(output.path!!.contains("/webview_camera/cap_"))
        // An OK result with no data means the photo went to that output URI, and that URI is what
        // the page receives.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(output)), answers.got)
    }
}
