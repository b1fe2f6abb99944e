/*
 * Drives MainActivity's save paths. Plain file downloads go to DownloadManager with the caller's
 * user agent, the cookie and the page as referer. Anything that signals an image is instead
 * fetched or decoded by the app and written as a new MediaStore image row, with a toast for each
 * outcome. The long-press menu and a JavaScript bridge for blob URLs feed that image save, and the
 * last two tests call the naming, MIME, data-URI and sniffing helpers directly.
 */
package com.eldelia.yjp

import android.app.DownloadManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.util.Pair
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebView.HitTestResult
import com.android.internal.view.menu.ContextMenuBuilder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class SaveTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: MainActivity
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    /**
     * Sixteen bytes whose first four are the PNG signature start, which sniffImageMagic reports as
     * image/png; the remaining twelve are zero padding.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()) + ByteArray(12)

    @Before fun startApi() { server = apiServer() }

    @After fun stopApi() = server.shutdown()

    /**
     * Calls the DownloadListener the app set on its WebView, as the WebView would for a download;
     * the content length passed is always 0.
     */
    private fun download(url: String, mime: String, disposition: String = "", ua: String = "UA/1") =
        shadowOf(webView).downloadListener.onDownloadStart(url, ua, disposition, mime, 0)

    /** Runs [action] and waits for the toast it leads to. */
    private fun toastOf(action: () -> Unit): String {
        // Waiting on the count rather than the text keeps an earlier identical toast from ending
        // the wait.
        val before = ShadowToast.shownToastCount()
        action()
        idleUntil { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** The bytes written into the next MediaStore row (the resolver numbers rows from 1 here). */
    private fun nextImageBytes(): ByteArrayOutputStream {
        val resolver = shadowOf(activity.contentResolver)
        // Robolectric's resolver gives each insert the id one past its counter, so setting the
        // counter to next - 1 puts the coming insert on row next. For example, after one insert
        // next is 2, the counter becomes 1, and the app writes into .../2. Call this before the
        // action runs.
        val next = resolver.insertStatements.size + 1
        resolver.setNextDatabaseIdForInserts(next - 1)
        val uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        return ByteArrayOutputStream().also { resolver.registerOutputStream(Uri.parse("$uri/$next"), it) }
    }

    private fun lastInsert(key: String): Any? =
        shadowOf(activity.contentResolver).insertStatements.last().contentValues.get(key)

    private fun menuFor(type: Int, extra: String?): ContextMenuBuilder {
        // The menu built depends on this hit-test result, as the menu tests below show.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        return ContextMenuBuilder(activity).also { activity.onCreateContextMenu(it, webView, null) }
    }

    private fun saveFromMenu(extra: String?) =
        toastOf { activity.onContextItemSelected(menuFor(HitTestResult.IMAGE_TYPE, extra).getItem(0)) }

    @Test fun fileDownloadGoesToDownloadManager() {
        activity = server.openApp()
        CookieManager.getInstance().setCookie("https://files.test/", "sid=42")
        val toast = toastOf {
            download("https://files.test/get?id=1", "application/pdf", "attachment; filename=\"report.pdf\"")
        }
        assertEquals(activity.getString(R.string.download_started), toast)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://files.test/get?id=1", request.uri.toString())
        // The title and the file name come from the quoted filename in the Content-Disposition.
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals("application/pdf", request.mimeType)
        val headers = request.requestHeaders
        // Referer is the page the app was showing, so the headers combine the caller's values with
        // the page state.
        listOf("User-Agent" to "UA/1", "Cookie" to "sid=42", "Referer" to "https://site.test/home")
            .forEach { (k, v) -> assertTrue("$k: $headers", Pair(k, v) in headers) }

        // A non-http URL ends in the failure toast rather than a queued request.
        assertEquals(activity.getString(R.string.download_failed), toastOf { download("ftp://files.test/a.zip", "") })
    }

    @Test fun imageDownloadsAreSavedToPictures() {
        activity = server.openApp()
        val url = server.url("/img/cat").toString()
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png; charset=x").setBody(Buffer().write(png)))
        CookieManager.getInstance().setCookie(url, "img=1")
        var saved = nextImageBytes()
        assertEquals(activity.getString(R.string.save_image_ok), toastOf { download(url, "image/png", "inline; filename=\"cat\"") })
        assertArrayEquals(png, saved.toByteArray())
        // The filename has no extension, so one is added from the type: cat becomes cat.png.
        assertEquals("cat.png", lastInsert(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", lastInsert(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures/" + activity.getString(R.string.album_folder_name), lastInsert(MediaStore.Images.Media.RELATIVE_PATH))
        server.takeRequest()
        val sent = server.takeRequest()
        assertEquals("UA/1", sent.getHeader("User-Agent"))
        // The image fetch sends an image Accept list, the page as Referer, the page's scheme and
        // host as Origin, and the cookie set for the image URL.
        assertTrue(sent.getHeader("Accept")!!.startsWith("image/avif"))
        assertEquals("https://site.test/home", sent.getHeader("Referer"))
        assertEquals("https://site.test", sent.getHeader("Origin"))
        assertEquals("img=1", sent.getHeader("Cookie"))

        val gif = Base64.decode("R0lGODlhAQABAAAAACw=", Base64.DEFAULT)
        saved = nextImageBytes()
        // A data URI is decoded locally and named IMG_ plus digits, with the extension of its
        // type.
        assertEquals(activity.getString(R.string.save_image_ok), toastOf { download("data:image/gif;base64,R0lGODlhAQABAAAAACw=", "") })
        assertArrayEquals(gif, saved.toByteArray())
        assertEquals("image/gif", lastInsert(MediaStore.Images.Media.MIME_TYPE))
        assertTrue((lastInsert(MediaStore.Images.Media.DISPLAY_NAME) as String).matches(Regex("IMG_\\d+\\.gif")))
    }

    @Test fun failedImageFetchOrBadDataSavesNothing() {
        activity = server.openApp()
        val failed = activity.getString(R.string.save_image_failed)
        // None of these produces a row: a 404 even with image bytes, an HTML page served as
        // image/png, or a data URI whose payload does not decode.
        server.enqueue(MockResponse().setResponseCode(404).setBody(Buffer().write(png)))
        assertEquals(failed, toastOf { download(server.url("/a.png").toString(), "image/png") })
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody("<!DOCTYPE html><html>login</html>"))
        assertEquals(failed, toastOf { download(server.url("/b.png").toString(), "image/png") })
        assertEquals(failed, toastOf { download("data:image/png;base64,A", "") })
        assertEquals(0, shadowOf(activity.contentResolver).insertStatements.size)
    }

    @Test fun longPressMenuSavesImages() {
        activity = server.openApp()
        val ok = activity.getString(R.string.save_image_ok)
        assertEquals(0, menuFor(HitTestResult.SRC_ANCHOR_TYPE, "https://site.test/page").size())
        val menu = menuFor(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://site.test/a.png")
        assertEquals(activity.getString(R.string.save_image_menu), menu.getItem(0).title)

        server.enqueue(MockResponse().setBody(Buffer().write(png)))
        var saved = nextImageBytes()
        assertEquals(ok, saveFromMenu(server.url("/pic.png").toString()))
        assertArrayEquals(png, saved.toByteArray())

        val content = Uri.parse("content://pics.test/7")
        shadowOf(activity.contentResolver).registerInputStream(content, ByteArrayInputStream(png))
        saved = nextImageBytes()
        assertEquals(ok, saveFromMenu(content.toString()))
        assertArrayEquals(png, saved.toByteArray())
        assertEquals("image/jpeg", lastInsert(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test fun blobImagesGoThroughThePageBridge() {
        activity = server.openApp()
        // The bridge object's class is not visible to the test, so its ok and fail methods are
        // called by reflection.
        val bridge = shadowOf(webView).getJavascriptInterface("MtBlobBridge")
        val ok = { url: String -> bridge.javaClass.getMethod("ok", String::class.java).invoke(bridge, url); Unit }
        val fail = { bridge.javaClass.getMethod("fail").invoke(bridge); Unit }
        val dataUrl = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
        // The page's own calls, with no save asked for, are ignored.
        val shown = ShadowToast.shownToastCount()
        ok(dataUrl)
        fail()
        assertEquals(shown, ShadowToast.shownToastCount())

        // Saving a blob URL makes the app evaluate page JavaScript that fetches that URL, quoted
        // as a JSON string. The test then answers as the page would, through ok or fail.
        val menuSave = { activity.onContextItemSelected(menuFor(HitTestResult.IMAGE_TYPE, "blob:https://site.test/b1").getItem(0)) }
        menuSave()
        idleUntil { shadowOf(webView).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("fetch(${JSONObject.quote("blob:https://site.test/b1")})"))
        val saved = nextImageBytes()
        assertEquals(activity.getString(R.string.save_image_ok), toastOf { ok(dataUrl) })
        assertArrayEquals(png, saved.toByteArray())
        assertEquals(1, shadowOf(activity.contentResolver).insertStatements.size)

        val failed = activity.getString(R.string.save_image_failed)
        val requests = server.requestCount
        // A non-data URL answered through the bridge fails without being fetched, as the unchanged
        // request count shows.
        menuSave()
        assertEquals(failed, toastOf { ok(server.url("/elsewhere.png").toString()) })
        assertEquals(requests, server.requestCount)
        menuSave()
        assertEquals(failed, toastOf { fail() })
        assertEquals(failed, saveFromMenu(null))
    }

    @Test fun downloadListenerTakesAnyImageSignalAsAnImage() {
        activity = server.openApp()
        // Three 404s answer the three http image fetches below, so those fetches end without
        // saving anything.
        repeat(3) { server.enqueue(MockResponse().setResponseCode(404)) }
        // Each of these signals an image: an image type, a data URI, a blob URL, an image
        // extension in the path in any case and before a query, or an image type named in the
        // disposition.
        download(server.url("/a").toString(), "image/webp")
        download("data:image/png;base64,iVBORw0KGgo=", "")
        download("blob:https://site.test/b2", "")
        // The blob script comes through the main looper, so the test idles until it appears before
        // going on.
        idleUntil { shadowOf(webView).lastEvaluatedJavascript?.contains(JSONObject.quote("blob:https://site.test/b2")) == true }
        download(server.url("/b.JPG?v=1").toString(), "application/octet-stream")
        download(server.url("/c").toString(), "application/octet-stream", "inline; type=image/png")
        // Only this attachment, with a non-image name and type, reaches DownloadManager.
        download(server.url("/d.bin").toString(), "application/octet-stream", "attachment")
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        assertEquals(server.url("/d.bin").toString(), shadowOf(manager.getRequest(0)).uri.toString())
    }

    @Test fun fileNameAndTypeRules() {
        // The activity is built but never created, and only the pure helpers are called, with no
        // fetch.
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        val stamped = Regex("IMG_\\d+")
        assertTrue(a.parseFileBaseName(null).matches(stamped))
        assertTrue(a.parseFileBaseName("attachment").matches(stamped))
        // filename* is percent-decoded, and any path before the last slash is dropped, as it is
        // for quoted names. An unquoted name ends at the next semicolon.
        assertEquals("a b.png", a.parseFileBaseName("attachment; filename*=UTF-8''dir%2Fa%20b.png"))
        assertEquals("y.jpg", a.parseFileBaseName("inline; filename=\"x/y.jpg\""))
        assertEquals("z.gif", a.parseFileBaseName("inline; filename=z.gif; size=3"))
        // Spaces around the name are trimmed, and : and ? become underscores. A blank name falls
        // back to IMG_ plus digits with .jpg.
        assertEquals("a_b_.png", a.sanitizeFileName(" a:b?.png "))
        assertTrue(a.sanitizeFileName(" ").matches(Regex("IMG_\\d+\\.jpg")))
        // Extensions match in any case and before a query, while a fragment after the extension
        // gives an empty guess.
        mapOf(
            "https://x/a.PNG?v=2" to "image/png", "https://x/a.webp" to "image/webp",
            "https://x/a.gif" to "image/gif", "https://x/a.bmp" to "image/bmp",
            "https://x/a.jpeg" to "image/jpeg", "https://x/a.png#f" to "",
        ).forEach { (url, mime) -> assertEquals(url, mime, a.guessMimeTypeFromUrl(url)) }
        mapOf("image/apng" to "png", "image/webp" to "webp", "image/gif" to "gif", "image/svg+xml" to "jpg")
            .forEach { (mime, ext) -> assertEquals(mime, ext, a.mimeToExt(mime)) }
    }

    @Test fun dataUriAndPayloadRules() {
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        val gif = a.decodeDataUri("data:image/gif;base64,R0lGODlh")!!
        assertEquals("image/gif", gif.second)
        assertEquals("GIF89a", String(gif.first))
        val svg = a.decodeDataUri("data:image/svg+xml,%3Csvg%3E")!!
        assertEquals("<svg>" to "image/svg+xml", String(svg.first) to svg.second)
        // A declared type that is not an image is replaced by image/png, but a data URI with no
        // type at all gives null.
        assertEquals("image/png", a.decodeDataUri("data:text/plain,hi")!!.second)
        assertEquals("image/png", a.decodeDataUri("data:application/octet-stream;base64,AAAA")!!.second)
        assertNull(a.decodeDataUri("data:,x"))
        assertNull(a.decodeDataUri("https://x/a.png"))

        // HTML is detected after leading spaces, in any case and behind an XML prologue; a prefix
        // shorter than the tag is not detected.
        assertTrue(!a.payloadLooksLikeHtml("<htm".toByteArray()))
        assertTrue(a.payloadLooksLikeHtml("  <!DOCTYPE html><p>".toByteArray()))
        assertTrue(a.payloadLooksLikeHtml("<HTML><body>".toByteArray()))
        assertTrue(a.payloadLooksLikeHtml("<?xml version=\"1.0\"?><html/>".toByteArray()))
        assertTrue(!a.payloadLooksLikeHtml(png))

        val pad = ByteArray(10)
        // A buffer that is too short gives null even when its start matches. Padded to 12 bytes,
        // the same start is reported as JPEG.
        assertNull(a.sniffImageMagic(byteArrayOf(0xFF.toByte(), 0xD8.toByte())))
        assertEquals("image/jpeg", a.sniffImageMagic(byteArrayOf(0xFF.toByte(), 0xD8.toByte()) + pad))
        assertEquals("image/png", a.sniffImageMagic(png))
        assertEquals("image/gif", a.sniffImageMagic("GIF89a".toByteArray() + pad))
        // RIFF alone is not enough: the bytes at offset 8 must read WEBP.
        assertEquals("image/webp", a.sniffImageMagic("RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray()))
        assertNull(a.sniffImageMagic("RIFF\u0000\u0000\u0000\u0000WAVEfmt ".toByteArray()))
    }
}
