/*
 * Hosts a full-screen WebView whose start address comes from a JSON API, and connects the page's
 * downloads, image saves and file uploads to Android. onCreate configures the WebView and its
 * clients, then fetchAndOpenTarget loads the fetched URL and records its host; handleNavigation
 * later uses that host to send main-frame links to other hosts out to a browser. The download
 * listener splits by type: images go to the image save path behind
 * ensureLegacyWritePermissionThen, blob: images are read by page script and returned through the
 * JsBlobSaver bridge, and other files go to DownloadManager. Uploads pass from onShowFileChooser
 * through an optional camera permission request to a system chooser, and fileChooserLauncher
 * returns the result to the page's callback.
 */
package com.eldelia.yjp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.io.File
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * A progress overlay with a message and a retry button covers the page until the target URL is
 * known, and again after a main-frame load error.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var centerLoadingOverlay: View
    private lateinit var pageLoadingIndicator: CircularProgressIndicator
    private lateinit var progressOverlay: View
    private lateinit var overlayLoader: ProgressBar
    private lateinit var message: TextView
    private lateinit var retry: MaterialButton

    /**
     * Host of the URL returned by the API. It stays null until the first successful fetch, and
     * while it is null handleNavigation keeps every link in the WebView.
     */
    private var primaryHost: String? = null

    /**
     * Holds one action waiting on WRITE_EXTERNAL_STORAGE; a second request made before the answer
     * replaces the first.
     */
    private var pendingAfterStoragePermission: (() -> Unit)? = null

    /**
     * The page's pending upload callback. WebView expects one onReceiveValue call for it, and null
     * means nothing was picked.
     */
    private var uploadFilesCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI given to the camera app as its output. It is used as the picked file when the
     * chooser returns OK with neither clip data nor a data URI.
     */
    private var cameraCaptureUri: Uri? = null
    /**
     * Reopens the chooser once the camera permission dialog has been answered.
     */
    private var pendingOpenFileChooser: (() -> Unit)? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The callback is taken and cleared before it is answered.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = uploadFilesCallback
            uploadFilesCallback = null
            // No page callback is waiting, so only the capture URI is dropped.
            if (cb == null) {
                cameraCaptureUri = null
                return@registerForActivityResult
            }
            when (result?.resultCode) {
                Activity.RESULT_OK -> {
                    val data = result.data
                    val out = mutableListOf<Uri>()
                    val clip = data?.clipData
                    // Multi-select results arrive as ClipData, for example three files give a clip
                    // of three items and an array of three URIs; a single pick arrives as the data
                    // URI.
                    if (clip != null) {
                        for (i in 0 until clip.itemCount) {
                            clip.getItemAt(i)?.uri?.let(out::add)
                        }
                    } else {
                        data?.data?.let(out::add)
                            ?: cameraCaptureUri?.let(out::add)
                    }
                    cameraCaptureUri = null
                    // An OK result that carries no URI is reported as null, the same as a cancel.
                    cb.onReceiveValue(if (out.isEmpty()) null else out.toTypedArray())
                }
                Activity.RESULT_CANCELED -> {
                    cb.onReceiveValue(null)
                    cameraCaptureUri = null
                }
                else -> {
                    cb.onReceiveValue(null)
                    cameraCaptureUri = null
                }
            }
        }

    /**
     * The pending opener runs whether or not permission was granted; it checks the grant itself
     * and leaves the camera out if it was refused.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            val run = pendingOpenFileChooser
            pendingOpenFileChooser = null
            run?.invoke()
        }

    /**
     * On denial the stored action is dropped and a toast explains why nothing was saved.
     */
    private val savePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pending = pendingAfterStoragePermission
            pendingAfterStoragePermission = null
            if (granted && pending != null) {
                pending()
            } else if (!granted && pending != null) {
                Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Shared client for fetchTargetUrl's blocking call. A connect or read that stalls for 20
     * seconds fails, and fetchTargetUrl then returns null.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    @Suppress("SetJavaScriptEnabled", "UnsafeIntentLaunch")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        centerLoadingOverlay = findViewById(R.id.center_loading_overlay)
        pageLoadingIndicator = findViewById(R.id.page_loading_indicator)
        progressOverlay = findViewById(R.id.progress_overlay)
        overlayLoader = findViewById(R.id.overlay_loader)
        message = findViewById(R.id.message)
        retry = findViewById(R.id.retry)

        // The indicator spins without a value because page progress only shows or hides it.
        pageLoadingIndicator.isIndeterminate = true
        swipeRefresh.setOnRefreshListener { webView.reload() }
        // Returning true while the page can still scroll up keeps the pull gesture for page
        // scrolling, so a refresh starts only at the top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            webView.canScrollVertically(-1)
        }
        // Starts disabled because the fetch overlay is about to cover the page.
        syncSwipeRefreshAvailability()

        // A long press on the WebView now reaches onCreateContextMenu.
        registerForContextMenu(webView)

        CookieManager.getInstance().setAcceptCookie(true)
        // Cookies set by frames from other sites are kept as well.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Exposed to page script under JS_BLOB_BRIDGE. The script in fetchBlobViaPageJs calls the
        // bridge by that literal name, so the two must stay equal.
        webView.addJavascriptInterface(JsBlobSaver(), JS_BLOB_BRIDGE)

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back walks the page history and leaves the activity only at its start.
                    if (webView.canGoBack()) webView.goBack() else finish()
                }
            }
        )

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Compatibility mode lets an https page load some http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows and script-opened windows allowed, window.open and
            // target=_blank reach onCreateWindow instead of replacing this page.
            setSupportMultipleWindows(true)
            allowContentAccess = true
            // File URLs are refused; camera captures and picked files travel as content URIs.
            allowFileAccess = false
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val inferredMime = if (mimeType.isNullOrBlank()) guessMimeTypeFromUrl(url) else mimeType
            // Falls back to the WebView's own user agent so the download request looks like the
            // page's requests.
            val ua = if (userAgent.isNullOrBlank()) webView.settings.userAgentString.orEmpty() else userAgent
            // Images take the MediaStore save path, which needs legacy write permission below Q;
            // a blob: image is read by page script, as only the page can read it. Everything else
            // goes to DownloadManager. A blank type becomes null so setMimeType is skipped.
            if (looksLikeImage(inferredMime, url, contentDisposition)) {
                ensureLegacyWritePermissionThen {
                    if (url.startsWith(BLOB_SCHEME_PREFIX, ignoreCase = true)) {
                        fetchBlobViaPageJs(url)
                    } else {
                        enqueueImageDownload(url, ua, inferredMime, contentDisposition)
                    }
                }
            } else {
                enqueueSystemDownload(url, ua, inferredMime.ifBlank { null }, contentDisposition)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                updateCenterPageLoadingFromProgress(newProgress)
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // Without a transport, false tells WebView that no window was created. The popup
                // is never added to the layout; its navigation goes to ExternalBrowserWebViewClient.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                val popup = WebView(view.context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = ExternalBrowserWebViewClient(this@MainActivity)
                }
                transport.webView = popup
                resultMsg.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                view: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Any earlier request is answered with null first so the page is not left waiting
                // on it.
                uploadFilesCallback?.onReceiveValue(null)
                if (filePathCallback == null) return false
                uploadFilesCallback = filePathCallback
                val params = fileChooserParams ?: run {
                    uploadFilesCallback?.onReceiveValue(null)
                    uploadFilesCallback = null
                    return false
                }
                val mimeTypes = params.acceptTypes
                    ?.filterNotNull()
                    ?.filter { it.isNotBlank() }
                    ?.toTypedArray()
                    ?.takeIf { it.isNotEmpty() }
                    ?: arrayOf("image/*")
                val allowMultiple = params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                val blocksCamera = mimeTypes.any {
                    val m = it.lowercase(Locale.ROOT)
                    m.startsWith("video/") || m.startsWith("audio/")
                }
                val imageFocused = mimeTypes.all {
                    val m = it.lowercase(Locale.ROOT)
                    m.startsWith("image/") || m == "*/*"
                }
                val includeCameraShortcut = !blocksCamera && imageFocused
                tryOpenWebFileChooser(mimeTypes, allowMultiple, includeCameraShortcut)
                // True tells WebView that the app shows the chooser and will answer the callback.
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // During a pull-to-refresh its own spinner is already showing, so the center
                // indicator stays hidden.
                if (!swipeRefresh.isRefreshing) {
                    showCenterPageLoading()
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Stops the pull spinner for both refreshes and ordinary loads.
                swipeRefresh.isRefreshing = false
                hideCenterPageLoading()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // handleNavigation returns true when the app has taken the URL, which stops the
                // WebView from loading it.
                return handleNavigation(request.url, request.isForMainFrame)
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // This older callback gives no frame information, so the URL is treated as a
                // main-frame load.
                return handleNavigation(Uri.parse(url), true)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Errors from subresources and subframes are ignored. A failed main page is
                // replaced by the overlay with a retry button, and pull-to-refresh is turned off.
                if (request.isForMainFrame) {
                    swipeRefresh.isRefreshing = false
                    hideCenterPageLoading()
                    message.text = getString(R.string.page_load_failed)
                    retry.visibility = View.VISIBLE
                    progressOverlay.visibility = View.VISIBLE
                    overlayLoader.visibility = View.GONE
                    webView.visibility = View.GONE
                    syncSwipeRefreshAvailability()
                }
            }
        }

        retry.setOnClickListener {
            // Retry runs the whole API fetch again instead of reloading the WebView.
            fetchAndOpenTarget()
        }

        fetchAndOpenTarget()
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?,
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Only the WebView gets the save item.
        if (v.id != R.id.webView) return
        val type = webView.hitTestResult.type
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.add(
                Menu.NONE,
                MENU_SAVE_IMAGE,
                Menu.NONE,
                getString(R.string.save_image_menu),
            )
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SAVE_IMAGE) {
            // The hit test is read again when the item is chosen; its extra holds the URL that is
            // saved.
            val raw = webView.hitTestResult.extra
            if (raw.isNullOrBlank()) {
                Toast.makeText(this, R.string.save_image_failed, Toast.LENGTH_SHORT).show()
                return true
            }
            // Permission is secured before any save so that a write below Q can go ahead.
            ensureLegacyWritePermissionThen {
                saveImageFromUserSelection(raw.trim())
            }
            return true
        }
        return super.onContextItemSelected(item)
    }

    private fun saveImageFromUserSelection(rawUrl: String) {
        val url = normalizeImageUrl(rawUrl.trim())
        when {
            // Content URIs are copied through the content resolver instead of being downloaded.
            url.startsWith(CONTENT_SCHEME, ignoreCase = true) -> {
                saveImageFromContentUri(Uri.parse(url))
            }
            url.startsWith(BLOB_SCHEME_PREFIX, ignoreCase = true) -> {
                // A blob URL can only be read inside the page, so page script fetches it.
                fetchBlobViaPageJs(url)
            }
            else -> {
                // http, https and data: URLs go to enqueueImageDownload. The type comes from the
                // extension, with jpeg as the default: ".../a.webp?x=1" gives image/webp and
                // ".../pic" gives image/jpeg.
                ensureLegacyWritePermissionThen {
                    val ua = webView.settings.userAgentString.orEmpty()
                    val mime = guessMimeTypeFromUrl(url).ifBlank { "image/jpeg" }
                    enqueueImageDownload(url, ua, mime, contentDisposition = null)
                }
            }
        }
    }

    private fun saveImageFromContentUri(uri: Uri) {
        lifecycleScope.launch {
            // The copy runs on the IO dispatcher; the toast is shown back on the main thread.
            val ok = withContext(Dispatchers.IO) { saveContentUriOk(this@MainActivity, uri) }
            toastSaveResult(ok)
        }
    }

    private fun handleNavigation(uri: Uri, forMainFrame: Boolean): Boolean {
        // javascript:, about: and blob: URLs always stay in the WebView.
        when (uri.scheme?.lowercase(Locale.ROOT) ?: "") {
            in SCHEMES_LEAVE_TO_WEBVIEW -> return false
        }
        // Any other scheme that is not http or https, for example mailto: or tel:, is handed to an
        // app. When no app takes it, false lets the WebView try the URL itself.
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) {
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            } catch (_: Exception) {
                false
            }
        }
        // Subframes always load in place.
        if (!forMainFrame) return false
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val primary = primaryHost?.lowercase(Locale.ROOT).orEmpty()
        if (primary.isNotEmpty() && host.isNotEmpty() && host != primary) {
            openInExternalBrowser(uri)
            return true
        }
        return false
    }

    fun openInExternalBrowser(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            // When no app can view the URL, a toast is shown instead of a crash.
            Toast.makeText(this, R.string.open_browser_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Current page URL, sent as the Referer header; it is empty before any page has loaded.
     */
    private fun referer(): String = webView.url.orEmpty()

    private fun ensureLegacyWritePermissionThen(action: () -> Unit) {
        // From Q on, MediaStore inserts need no write permission, so the action runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            action()
            return
        }
        val perm = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
            action()
            return
        }
        // After an earlier denial, a longer rationale toast appears before the system asks again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
            Toast.makeText(this, R.string.storage_permission_rationale, Toast.LENGTH_LONG).show()
        }
        // savePermissionLauncher runs the stored action if the user grants permission.
        pendingAfterStoragePermission = action
        savePermissionLauncher.launch(perm)
    }

    fun enqueueImageDownload(
        url: String,
        userAgent: String,
        mimeHint: String?,
        contentDisposition: String?,
    ) {
        // A data: URL is saved from its own contents, with no network request.
        if (url.startsWith(DATA_SCHEME_PREFIX, ignoreCase = true)) {
            lifecycleScope.launch {
                val ok = withContext(Dispatchers.IO) { saveDataUriOk(this@MainActivity, url) }
                toastSaveResult(ok)
            }
            return
        }
        val target = normalizeImageUrl(url.trim())
        lifecycleScope.launch {
            // The WebView is read on the main thread before the switch to IO, because WebView must
            // be used on its UI thread; the Referer is the page shown when the save began.
            val refSnap = webView.url.orEmpty()
            val ok = withContext(Dispatchers.IO) {
                saveTargetUrlOk(
                    targetUrl = target,
                    userAgent = userAgent,
                    referer = refSnap,
                    context = this@MainActivity,
                    mimeHint = mimeHint,
                    contentDisposition = contentDisposition,
                )
            }
            toastSaveResult(ok)
        }
    }

    /** 与网页 MIME 交给系统选择器展示；无相机权限时可略过附加 Intent 以免干扰选择器。 */
    private fun tryOpenWebFileChooser(
        mimeTypes: Array<String>,
        allowMultiple: Boolean,
        tryCameraShortcut: Boolean,
    ) {
        // Camera permission is requested only when the photo shortcut is wanted and not yet
        // granted.
        val needCamPermissionPrompt = tryCameraShortcut &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        if (needCamPermissionPrompt) {
            // The opener checks the grant again after the dialog, so a refusal still opens the
            // plain picker.
            pendingOpenFileChooser = {
                val granted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
                openMimePickerWithChooser(mimeTypes, allowMultiple, includeCameraShortcut = granted)
            }
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        openMimePickerWithChooser(mimeTypes, allowMultiple, includeCameraShortcut = tryCameraShortcut)
    }

    private fun openMimePickerWithChooser(
        mimeTypes: Array<String>,
        allowMultiple: Boolean,
        includeCameraShortcut: Boolean,
    ) {
        try {
            // Clears any earlier capture URI so a stale one cannot be mistaken for this result.
            cameraCaptureUri = null
            val cameraIntent = if (includeCameraShortcut) prepareCameraCaptureIntent() else null
            val picker = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                if (mimeTypes.isNotEmpty()) {
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                }
                if (allowMultiple) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }
            val chooser = Intent.createChooser(
                picker,
                getString(R.string.choose_file),
            ).apply {
                if (cameraIntent != null) {
                    // The camera appears as an extra entry next to the document picker.
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                }
            }
            fileChooserLauncher.launch(chooser)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.file_chooser_failed, Toast.LENGTH_SHORT).show()
            uploadFilesCallback?.onReceiveValue(null)
            uploadFilesCallback = null
            cameraCaptureUri = null
        }
    }

    private fun prepareCameraCaptureIntent(): Intent? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no camera app is installed, no shortcut is offered.
        if (intent.resolveActivity(packageManager) == null) return null
        // Only the file name is chosen here; the camera app writes the file through the granted
        // URI.
        val dir = File(cacheDir, "webview_camera").apply { mkdirs() }
        val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws unless a FileProvider is declared with this authority;
        // openMimePickerWithChooser catches that exception.
        cameraCaptureUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file,
        )
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureUri)
        // Lets the camera app write its photo into the app's cache file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    /** 支持标准 data:image 与 URL 编码正文。 */
    fun decodeDataUri(dataUri: String): Pair<ByteArray, String>? {
        val commaIndex = dataUri.indexOf(',')
        // Rejects strings that do not start with data:, and strings like "data:,x" whose metadata
        // is empty because the comma comes right after the prefix.
        if (!dataUri.startsWith(DATA_SCHEME_PREFIX, ignoreCase = true) || commaIndex <= DATA_SCHEME_PREFIX.length) return null
        val meta = dataUri.substring(DATA_SCHEME_PREFIX.length, commaIndex)
        // For "data:image/png;base64,AAAA" the metadata is "image/png;base64" and the type is
        // "image/png"; a missing type defaults to png.
        val mimeRaw = meta.substringBefore(';').trim()
        val mime = mimeRaw.ifBlank { "image/png" }
        // Without ;base64 the body is percent-encoded text, for example "a%20b" becomes "a b"
        // before it is stored as UTF-8 bytes; URLDecoder also turns "+" into a space.
        val isB64 = meta.contains(";base64", ignoreCase = true)
        val tail = dataUri.substring(commaIndex + 1)
        val bytes = runCatching {
            when {
                isB64 -> Base64.decode(tail, Base64.DEFAULT)
                else -> URLDecoder.decode(tail, Charset.defaultCharset().name()).toByteArray(Charsets.UTF_8)
            }
        }.getOrElse { Base64.decode(tail, Base64.DEFAULT) }
        // Types that are not images are labelled png, so "text/plain" gives image/png;
        // application/octet-stream also becomes png, and any image type is kept.
        if (!mime.startsWith("image/", ignoreCase = true) && mime != "application/octet-stream") {
            return bytes to "image/png"
        }
        return bytes to if (mime != "application/octet-stream") mime else "image/png"
    }

    fun insertImageIntoMediaStore(bytes: ByteArray, mimeType: String, displayNameRaw: String): Boolean {
        val displayName = sanitizeFileName(displayNameRaw)
        val resolver = contentResolver
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/" + getString(R.string.album_folder_name),
                    )
                    // IS_PENDING set to 1 hides the entry from other apps until the bytes are
                    // written; it is reset to 0 afterwards.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val imageUri = resolver.insert(
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    cv
                ) ?: return false
                resolver.openOutputStream(imageUri)?.use { it.write(bytes) } ?: run {
                    // If no output stream opens, the empty row is deleted so no blank image is
                    // left behind.
                    resolver.delete(imageUri, null, null)
                    return false
                }
                cv.clear()
                cv.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(imageUri, cv, null, null)
                resolver.notifyChange(imageUri, null)
                true
            } else {
                // Below Q there is no relative path, so the image goes to the default location and
                // relies on the write permission checked earlier.
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                    put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                }
                @Suppress("DEPRECATION")
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: return false
                resolver.openOutputStream(imageUri)?.use { it.write(bytes) } ?: run {
                    resolver.delete(imageUri, null, null)
                    return false
                }
                resolver.notifyChange(imageUri, null)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun enqueueSystemDownload(
        url: String,
        userAgent: String,
        mimeType: String?,
        contentDisposition: String?,
    ) {
        try {
            // Without a filename parameter, or when it parses to blank (filename=""),
            // guessFileName names the file from the URL and type, extension included.
            val hasFileName = contentDisposition?.contains("filename", ignoreCase = true) == true
            val rawName = (if (hasFileName) parseFileBaseName(contentDisposition) else "").ifBlank {
                URLUtil.guessFileName(url, contentDisposition, mimeType)
            }
            val fileName = sanitizeFileName(rawName)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                if (!mimeType.isNullOrBlank()) setMimeType(mimeType)
                if (userAgent.isNotBlank()) addRequestHeader("User-Agent", userAgent)
                // DownloadManager makes its own request, so the WebView's cookies for this URL are
                // copied into it along with the page Referer.
                val cookies = CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }
                if (cookies != null) addRequestHeader("Cookie", cookies)
                val r = referer()
                if (r.isNotBlank()) addRequestHeader("Referer", r)
                setTitle(fileName)
                // The file goes into the public Downloads folder under its sanitized name, which
                // is also the notification title.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            // This toast only confirms that the download was queued; DownloadManager shows its own
            // notification when it finishes.
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    fun parseFileBaseName(contentDisposition: String?): String {
        // With no header the name is "IMG_" plus the current milliseconds, with no extension.
        if (contentDisposition.isNullOrBlank()) return "IMG_${System.currentTimeMillis()}"
        contentDisposition.let {
            // The encoded form is tried first: filename*=UTF-8''my%20photo.png gives "my
            // photo.png". Every branch keeps only the text after the last slash, so "dir/a.png"
            // gives "a.png".
            Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE)
                .find(it)?.groupValues?.getOrNull(1)?.let { n ->
                    return Uri.decode(n.trim()).substringAfterLast('/')
                }
            // The quoted form is next: filename="a b.png" gives "a b.png".
            Regex("filename\\s*=\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
                .find(it)?.groupValues?.getOrNull(1)?.let { n ->
                    return n.trim().substringAfterLast('/')
                }
            // The unquoted form comes last: "filename=report.pdf; size=1" gives "report.pdf", with
            // any stray quote trimmed from either end.
            Regex("filename\\s*=([^;]+)", RegexOption.IGNORE_CASE)
                .find(it)?.groupValues?.getOrNull(1)?.trim()?.removePrefix("\"")
                ?.removeSuffix("\"")?.let { n -> return n.trim().substringAfterLast('/') }
        }
        // The header is present but no filename pattern matches it.
        return "IMG_${System.currentTimeMillis()}"
    }

    fun sanitizeFileName(raw: String): String {
        // A blank name becomes "IMG_" plus milliseconds with a .jpg extension.
        val name = raw.trim().ifBlank { "IMG_${System.currentTimeMillis()}.jpg" }
        // Each character in the companion's invalid set becomes "_", so "a/b:c?.png" gives
        // "a_b_c_.png".
        return invalidFilenameCharsRegex.replace(name, "_")
    }

    fun guessMimeTypeFromUrl(url: String): String {
        // The query is cut and the path lowercased, so ".../A.PNG?v=2" gives image/png; the result
        // is "" when no extension matches.
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return when {
            path.endsWith(".png") -> "image/png"
            path.endsWith(".webp") -> "image/webp"
            path.endsWith(".gif") -> "image/gif"
            path.endsWith(".bmp") -> "image/bmp"
            path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
            else -> ""
        }
    }

    private fun looksLikeImage(
        mimeType: String?,
        url: String,
        contentDisposition: String?,
    ): Boolean {
        // Checks run in order: declared type, a data:image URL, any blob: URL, an image extension,
        // then "image/" anywhere in the Content-Disposition header.
        if (mimeType != null && mimeType.startsWith("image/", ignoreCase = true)) return true
        if (url.startsWith("data:image/", ignoreCase = true)) return true
        if (url.startsWith(BLOB_SCHEME_PREFIX, ignoreCase = true)) return true
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        if (imageExtensions.any { path.endsWith(it) }) return true
        val cd = contentDisposition?.lowercase(Locale.ROOT).orEmpty()
        // For example, a header that contains "image/png" counts as an image even when the URL has
        // no extension.
        if (cd.contains("image/")) return true
        return false
    }

    fun mimeToExt(mime: String): String =
        when {
            mime.contains("png", ignoreCase = true) -> "png"
            mime.contains("webp", ignoreCase = true) -> "webp"
            mime.contains("gif", ignoreCase = true) -> "gif"
            else -> "jpg"
        }

    private fun toastSaveResult(ok: Boolean) {
        Toast.makeText(
            this,
            if (ok) R.string.save_image_ok else R.string.save_image_failed,
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun fetchAndOpenTarget() {
        // Puts the UI into its fetching state: the overlay and loader show, retry and both page
        // spinners hide, and pull-to-refresh is off.
        message.text = getString(R.string.fetching_target)
        swipeRefresh.isRefreshing = false
        hideCenterPageLoading()
        progressOverlay.visibility = View.VISIBLE
        overlayLoader.visibility = View.VISIBLE
        retry.visibility = View.GONE
        syncSwipeRefreshAvailability()
        val apiUrl = getString(R.string.api_url)
        lifecycleScope.launch {
            // The blocking HTTP call runs on the IO dispatcher.
            val url = withContext(Dispatchers.IO) { fetchTargetUrl(apiUrl) }
            if (url == null) {
                // On failure the overlay stays up with a retry button and the WebView is not
                // touched.
                message.text = getString(R.string.fetch_failed_try_again)
                overlayLoader.visibility = View.GONE
                retry.visibility = View.VISIBLE
                syncSwipeRefreshAvailability()
                return@launch
            }
            // The host is stored before the load starts so the first navigations are compared
            // against it.
            primaryHost = Uri.parse(url).host
            overlayLoader.visibility = View.GONE
            progressOverlay.visibility = View.GONE
            webView.visibility = View.VISIBLE
            syncSwipeRefreshAvailability()
            // Loads only after the overlay is hidden and pull-to-refresh is enabled again.
            webView.loadUrl(url)
        }
    }

    private fun syncSwipeRefreshAvailability() {
        // Pull-to-refresh works only while the page is visible and no overlay covers it; it is
        // called after each of these visibility changes.
        swipeRefresh.isEnabled =
            webView.visibility == View.VISIBLE && progressOverlay.visibility != View.VISIBLE
    }

    private fun updateCenterPageLoadingFromProgress(progress: Int) {
        // Progress events that arrive before the overlay is attached are ignored.
        if (!centerLoadingOverlay.isAttachedToWindow) return
        if (webView.visibility != View.VISIBLE || swipeRefresh.isRefreshing) {
            centerLoadingOverlay.isVisible = false
            return
        }
        when {
            progress >= 100 -> hideCenterPageLoading()
            progress > 0 -> centerLoadingOverlay.isVisible = true
        }
    }

    private fun showCenterPageLoading() {
        // The pull spinner, or a hidden WebView, already covers this case.
        if (webView.visibility != View.VISIBLE || swipeRefresh.isRefreshing) return
        centerLoadingOverlay.isVisible = true
    }

    private fun hideCenterPageLoading() {
        centerLoadingOverlay.isVisible = false
    }

    /**
     * Blocking, so the caller runs it on IO. A body such as {"ok":true,"url":" X "} gives "X". A
     * non-2xx status, a body that is not JSON, a missing or false ok, or a blank url all give
     * null.
     */
    fun fetchTargetUrl(apiUrl: String): String? {
        return try {
            val request = Request.Builder().url(apiUrl).get().build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                // A missing body becomes "", which JSONObject rejects; the catch then returns
                // null.
                val body = response.body?.string().orEmpty()
                val json = JSONObject(body)
                if (!json.optBoolean("ok", false)) return null
                val url = json.optString("url", "").trim()
                url.ifBlank { null }
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 将以 `//` 开头的协议相对 URL 补全为 https。 */
    private fun normalizeImageUrl(raw: String): String {
        val u = raw.trim()
        return when {
            u.startsWith("//") -> "https:$u"
            else -> u
        }
    }

    fun payloadLooksLikeHtml(bytes: ByteArray): Boolean {
        // Looks at no more than the first 384 bytes; four bytes or fewer never count as HTML.
        val head = minOf(bytes.size, 384)
        if (head <= 4) return false
        // Leading whitespace is skipped and the text lowercased, so "  <HTML>" matches.
        val slice = String(bytes, 0, head, Charset.defaultCharset()).trimStart().lowercase(Locale.ROOT)
        // && binds tighter than ||, so the last test is: starts with "<" and contains "html"
        // anywhere in the slice.
        return slice.startsWith("<!doctype html") ||
            slice.startsWith("<html") ||
            slice.startsWith("<") && slice.contains("html")
    }

    fun sniffImageMagic(bytes: ByteArray): String? {
        // At least 12 bytes are required so the WebP check can read bytes 8 to 11.
        if (bytes.size < 12) return null
        // Each check compares the leading signature bytes of a known image format.
        if (bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) return "image/jpeg"
        if (bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() && bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte()) {
            return "image/png"
        }
        if (bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() && bytes[2] == 'F'.code.toByte()) {
            return "image/gif"
        }
        if (bytes.size >= 12 &&
            bytes[0] == 'R'.code.toByte() &&
            bytes[1] == 'I'.code.toByte() &&
            bytes[2] == 'F'.code.toByte() &&
            bytes[3] == 'F'.code.toByte()
        ) {
            // A RIFF container counts as WebP only when bytes 8 to 11 read "WEBP".
            val tag = String(bytes.copyOfRange(8, 12), Charsets.US_ASCII)
            if (tag == "WEBP") return "image/webp"
        }
        return null
    }

    /** Blob reads that fetchBlobViaPageJs started and the bridge has not answered yet. */
    private var pendingBlobSaves = 0

    /**
     * WebView calls these methods on its own bridge thread, not the main thread, so all work is
     * posted to the UI thread. A call with no blob read waiting is ignored, and only a data URL
     * is saved.
     */
    private inner class JsBlobSaver {
        @JavascriptInterface
        fun ok(dataUrl: String) {
            runOnUiThread {
                // A reply with no read waiting is dropped; otherwise it uses up one pending read.
                if (pendingBlobSaves == 0) return@runOnUiThread
                pendingBlobSaves--
                if (!dataUrl.startsWith(DATA_SCHEME_PREFIX, ignoreCase = true)) {
                    toastSaveResult(false)
                    return@runOnUiThread
                }
                val ua = webView.settings.userAgentString.orEmpty()
                // For a data: URL, enqueueImageDownload saves from the URL's own contents and does
                // not pass mimeHint on.
                enqueueImageDownload(dataUrl, ua, mimeHint = "image/jpeg", contentDisposition = null)
            }
        }

        @JavascriptInterface
        fun fail() {
            runOnUiThread {
                if (pendingBlobSaves == 0) return@runOnUiThread
                pendingBlobSaves--
                toastSaveResult(ok = false)
            }
        }
    }

    private fun fetchBlobViaPageJs(blobUrl: String) {
        // Escaped as a JSON string, which is also a valid JavaScript string literal, before it is
        // placed in the script.
        val quoted = JSONObject.quote(blobUrl)
        val js =
            """
            ;(async function(){
              try{
                var r=await fetch($quoted);
                if(!r.ok){MtBlobBridge.fail();return;}
                var blob=await r.blob();
                var fr=new FileReader();
                fr.onloadend=function(){MtBlobBridge.ok(String(fr.result||''));};
                fr.onerror=function(){MtBlobBridge.fail();};
                fr.readAsDataURL(blob);
              }catch(e){MtBlobBridge.fail();}
            })();
            """.trimIndent()
        // The counter is raised before the script runs so the bridge's reply finds a read waiting.
        // evaluateJavascript is posted to the view's queue, so it runs on the WebView's thread.
        pendingBlobSaves++
        webView.post { webView.evaluateJavascript(js, null) }
    }

    companion object {
        private const val DATA_SCHEME_PREFIX = "data:"
        private const val BLOB_SCHEME_PREFIX = "blob:"
        private const val CONTENT_SCHEME = "content"
        private const val JS_BLOB_BRIDGE = "MtBlobBridge"
        /**
         * Item id that onContextItemSelected checks for.
         */
        private const val MENU_SAVE_IMAGE = 10001

        /**
         * Path separators, characters that Windows and FAT file systems reject, and control
         * characters.
         */
        private val invalidFilenameCharsRegex = Regex("""[/\\:*?"<>|\x00-\x1F]""")
        private val imageExtensions = listOf(".png", ".jpg", ".jpeg", ".webp", ".gif", ".bmp")

        private const val IMAGE_ACCEPT_HEADER =
            "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8"

        /**
         * Schemes that handleNavigation always leaves for the WebView to handle.
         */
        private val SCHEMES_LEAVE_TO_WEBVIEW = setOf("javascript", "about", "blob")

        private const val HIT_IMAGE_TYPE = 5
        private const val HIT_IMAGE_ANCHOR_TYPE = 8
    }
}
