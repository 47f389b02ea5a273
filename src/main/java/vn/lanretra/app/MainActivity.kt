/*
 * Hosts one WebView that shows pages from HOST and turns the page's requests into Android actions.
 * Main-frame navigations go through handleNavigation. Pages on HOST stay in the WebView,
 * plain-http links to HOST are upgraded to https, and other URIs leave through openExternal. File
 * inputs, camera requests and pre-Android-10 downloads each park a callback, request or spec in a
 * field while an ActivityResult launcher waits for the system's answer. The BniApp bridge lets the
 * page drive pull-to-refresh, fullscreen, sharing, haptics, the app lock and a cache-clearing
 * sync. The sync moves through syncing, syncFallback and freshLoad, ending in onPageFinished.
 */
package vn.lanretra.app

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.getSystemService
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import java.io.File
import org.json.JSONObject
import vn.lanretra.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. onDestroy, beginSync and finishSyncReload check isInitialized before
     * touching it.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var appLock: AppLock

    /**
     * The WebView's pending file-chooser callback. Every path that drops it first answers it, with
     * null on cancel or failure, so the page's file input is never left waiting.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the photo file given to the camera. It becomes the result only when the
     * chooser returns OK with neither clip data nor a data URI, and it is cleared after every
     * result.
     */
    private var cameraUri: Uri? = null
    /**
     * Non-null while a page element, such as a video, is shown fullscreen; back then hides it
     * before touching history.
     */
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Set when the main frame fails or on an SSL error, and cleared by onPageStarted and retry.
     * While set, onPageFinished keeps the error panel up and skips the sync toast and push
     * registration.
     */
    private var pageFailed = false
    // PermissionRequest keeps the webpage waiting; keep at most one pending request per screen.
    private var pendingWebPermission: PermissionRequest? = null

    // Android 9 and below need WRITE_EXTERNAL_STORAGE for public Downloads.
    private var pendingDownload: DownloadSpec? = null
    // Guards against overlapping syncs until the reload starts.
    private var syncing = false
    /**
     * One shared Runnable, so that removeCallbacks in beginSync, finishSyncReload and onDestroy
     * cancels exactly the posted fallback.
     */
    private val syncFallback = Runnable { finishSyncReload() }
    // Set by a sync so the next finished page restores the default cache mode.
    private var freshLoad = false
    /**
     * Registered as a property initializer, so the launcher exists before the activity is started,
     * as the ActivityResult API requires.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = fileCallback
        // The field is cleared before delivery, so it never holds a callback that has already been
        // answered.
        fileCallback = null
        callback?.onReceiveValue(parseChooserResult(result.resultCode, result.data))
    }

    private val storagePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pending = pendingDownload
        pendingDownload = null
        // A grant with no parked spec does nothing. A denial drops the parked spec and shows the
        // toast.
        when {
            granted && pending != null -> enqueueDownload(pending)
            !granted -> toast(R.string.download_permission)
        }
    }

    /**
     * Completes the web request parked by onPermissionRequest. If the page cancelled it meanwhile,
     * the field is null and the result is ignored.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pending = pendingWebPermission ?: return@registerForActivityResult
        pendingWebPermission = null
        // grantCapture re-filters the resources, so the microphone is still included only if
        // RECORD_AUDIO is granted.
        if (granted) grantCapture(pending) else pending.deny()
    }

    /**
     * The answer is not needed: a denial only hides notifications, and nothing here waits on it.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ -> }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The light theme is forced before super.onCreate, so the activity never starts in night
        // mode. disableForceDark keeps the web content light as well.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Called before super.onCreate, as the splash screen library expects.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        appLock = AppLock(this, binding.root)

        // Edge-to-edge: the scrims cover only the system-bar regions.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // From Android 9, content may draw into the cutout along the short edges; the status scrim
        // below then covers the cutout height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        WindowInsetsControllerCompat(window, binding.root).isAppearanceLightStatusBars = false
        // Example in px: with status bar 24 and cutout 32, the status scrim is 32; with nav bar 48
        // and keyboard 300, the nav scrim is 300. With chromeHidden set, the status scrim is 0 and
        // the nav scrim is 0 until the keyboard opens.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Scrims size to the system bars; in fullscreen only the keyboard keeps space.
            binding.statusBarScrim.updateLayoutParams<ViewGroup.LayoutParams> {
                height = if (chromeHidden) 0 else maxOf(bars.top, cutout.top)
            }
            binding.navBarScrim.updateLayoutParams<ViewGroup.LayoutParams> {
                height = if (chromeHidden) keyboard.bottom else maxOf(bars.bottom, keyboard.bottom)
            }
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        setupWebView()

        binding.refresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.bni_red))
        // Pull-to-refresh reloads the current page; onPageFinished and onReceivedError stop the
        // spinner.
        binding.refresh.setOnRefreshListener { binding.webView.reload() }
        // Reporting that the child can scroll up while scrollY is above 0 means the refresh
        // gesture starts only at the top of the page.
        binding.refresh.setOnChildScrollUpCallback { _, _ -> binding.webView.scrollY > 0 }
        binding.retryButton.setOnClickListener { retry() }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // The order matters: the lock comes first, then the custom view, then WebView
                    // history; finish runs only when there is nothing to go back to.
                    when {
                        // Back while locked minimizes the app instead of sliding under the lock (and
                        // never pops history out from beneath the lock surface).
                        appLock.isLocked -> moveTaskToBack(true)
                        customView != null -> hideCustomView()
                        binding.webView.canGoBack() -> binding.webView.goBack()
                        else -> finish()
                    }
                }
            },
        )

        // restoreState returns null when there is no saved state or the restore fails; either way
        // the launch URL is loaded fresh.
        val restored = savedInstanceState?.let { binding.webView.restoreState(it) }
        if (restored == null) binding.webView.loadUrl(launchUrl())

        // On Android 13 and above the notification permission is requested at every create while
        // it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        appLock.onCreate()
    }

    override fun onStart() {
        super.onStart()
        appLock.onStart()
        // Phone alerts can come due while the app sits in the background.
        PhoneAlerts.pollAsync(this)
    }

    override fun onStop() {
        appLock.onStop()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest link. Only https links on HOST are
        // loaded; any other data URI is ignored.
        setIntent(intent)
        // A link opened while the app is already open.
        intent.data?.takeIf { isAppUrl(it) }?.let { binding.webView.loadUrl(it.toString()) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // History is saved before super, so onCreate can restore it through restoreState after
        // recreation.
        binding.webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Writes cookies to storage before the app may be stopped, so the session survives the
        // process being killed.
        CookieManager.getInstance().flush()
        binding.webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        appLock.onResume()
    }

    /**
     * A parked camera request is denied and the file callback answered with null, so the page is
     * not left waiting on a destroyed activity.
     */
    override fun onDestroy() {
        pendingWebPermission?.deny()
        pendingWebPermission = null
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        if (::binding.isInitialized) {
            binding.webView.apply {
                // A pending sync fallback would otherwise run against a destroyed WebView.
                removeCallbacks(syncFallback)
                (parent as? ViewGroup)?.removeView(this)
                stopLoading()
                // The WebView is detached and its chrome client dropped before destroy, so no
                // callback reaches this activity afterwards.
                webChromeClient = null
                destroy()
            }
        }
        super.onDestroy()
    }

    // ---------------------------------------------------------------------
    // WebView
    // ---------------------------------------------------------------------

    private fun setupWebView() {
        // Remote debugging of the page is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        val webView = binding.webView
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are accepted for this WebView only, through the per-view
            // setting.
            setAcceptThirdPartyCookies(webView, true)
        }
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows supported, window.open reaches onCreateWindow instead of
            // replacing the current page.
            setSupportMultipleWindows(true)
            useWideViewPort = true
            loadWithOverviewMode = false
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            // Mixed content is blocked, so an https page on HOST cannot load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = true
            // Example: "…Mobile Safari/537.36 LanreTraApp/1.3.0". The same string is sent
            // with downloads.
            userAgentString = "$userAgentString $USER_AGENT"
            // Called inside the settings block so it can set darkening on the same WebSettings.
            disableForceDark(this)
        }
        webView.webViewClient = AppWebClient()
        webView.webChromeClient = AppChromeClient()
        // The name BniApp must match the calls inside CLEAR_CACHES_JS and those made by the page.
        webView.addJavascriptInterface(AppBridge(), "BniApp")
        // The content length is not used; the other fields become a DownloadSpec.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(url, userAgent, contentDisposition, mimeType)
        }
    }

    @Suppress("DEPRECATION")
    private fun disableForceDark(settings: WebSettings) {
        // On Android 13+ algorithmic darkening is turned off; on 10 to 12 forceDark is turned off;
        // below 10 nothing is set.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                settings.isAlgorithmicDarkeningAllowed = false
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                settings.forceDark = WebSettings.FORCE_DARK_OFF
        }
    }

    private fun launchUrl(): String {
        val data = intent?.data
        // For example, an https URI on HOST in the launch intent opens that page, while http,
        // another host or no data opens HOME.
        return if (data != null && isAppUrl(data)) data.toString() else HOME
    }

    private fun retry() {
        pageFailed = false
        binding.errorPanel.isVisible = false
        val url = binding.webView.url
        // A null, blank or about:blank URL means no real page has loaded, so reload would have
        // nothing to fetch and HOME is loaded instead.
        if (url.isNullOrBlank() || url == "about:blank") binding.webView.loadUrl(HOME)
        else binding.webView.reload()
    }

    /**
     * Also stops the pull-to-refresh spinner and hides the progress bar, so the error panel is the
     * only feedback.
     */
    private fun showError() {
        binding.refresh.isRefreshing = false
        binding.progress.isVisible = false
        binding.errorPanel.isVisible = true
    }

    // ---------------------------------------------------------------------
    // Navigation: our origin loads in-app, anything else leaves the app.
    // ---------------------------------------------------------------------

    private fun isAppUrl(uri: Uri): Boolean =
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(HOST, ignoreCase = true)

    /** @return true when navigation was handled here; false lets the WebView proceed. */
    private fun handleNavigation(uri: Uri): Boolean {
        // Cases: https on HOST returns false; blob, data and about return false so in-page objects
        // and blank pages load in place. http on HOST is reloaded as https and returns true.
        // mailto, tel, intent, other hosts and a URI with no scheme (mapped to "") go to
        // openExternal and return true.
        return when (uri.scheme?.lowercase().orEmpty()) {
            "blob", "data", "about" -> false
            "http" -> {
                // Plain-http links to our own host are upgraded to https and stay in-app.
                if (uri.host.equals(HOST, true)) {
                    binding.webView.loadUrl(uri.buildUpon().scheme("https").build().toString())
                    true
                } else {
                    openExternal(uri)
                    true
                }
            }
            "https" -> if (isAppUrl(uri)) {
                false
            } else {
                openExternal(uri)
                true
            }
            else -> {
                openExternal(uri)
                true
            }
        }
    }

    private fun openExternal(uri: Uri) {
        try {
            // intent: URIs are parsed, then the component and selector are cleared and BROWSABLE
            // is added. Only activities that accept browsable intents can resolve it, never a
            // component named by the page.
            val intent = if (uri.scheme.equals("intent", ignoreCase = true)) {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            toast(R.string.no_app)
        } catch (_: Exception) {
            // Other failures, including a URI that Intent.parseUri rejects, also end in the no-app
            // toast.
            toast(R.string.no_app)
        }
    }

    /** Dispatch a URL captured from window.open() on a throwaway WebView. */
    private fun dispatchPopup(uri: Uri) {
        // Mirrors handleNavigation for HOST, but blob, data and about URIs go to openExternal here
        // instead of loading.
        when {
            isAppUrl(uri) -> binding.webView.loadUrl(uri.toString())
            uri.scheme.equals("http", true) && uri.host.equals(HOST, true) ->
                binding.webView.loadUrl(uri.buildUpon().scheme("https").build().toString())
            else -> openExternal(uri)
        }
    }

    // ---------------------------------------------------------------------
    // Downloads
    // ---------------------------------------------------------------------

    private fun startDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
    ) {
        // Only URLs on HOST go through DownloadManager. Other http and https URLs open externally,
        // and blob, data or unparsable URLs end in the failure toast.
        val uri = runCatching { url.toUri() }.getOrNull()
        if (uri == null || !isAppUrl(uri)) {
            if (uri != null && (uri.scheme == "https" || uri.scheme == "http")) openExternal(uri)
            else toast(R.string.download_failed)
            return
        }
        // Kept as a spec so the same arguments can wait across the storage permission request.
        val spec = DownloadSpec(url, userAgent, contentDisposition, mimeType)
        // A denied notification permission only hides progress; the file still downloads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // On Android 9 and below without storage permission, the spec is parked and the request
        // launched. Only one spec is parked, so a second download before the answer replaces the
        // first.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = spec
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        enqueueDownload(spec)
    }

    private fun enqueueDownload(spec: DownloadSpec) {
        // The name comes from the Content-Disposition header, the URL and the MIME type. The same
        // name is used as the notification title and the file name in Downloads.
        val name = URLUtil.guessFileName(spec.url, spec.contentDisposition, spec.mimeType)
        val request = DownloadManager.Request(spec.url.toUri())
        // The download runs in the DownloadManager's own process: it gets the session from us.
        CookieManager.getInstance().getCookie(spec.url)?.takeIf { it.isNotBlank() }?.let {
            request.addRequestHeader("Cookie", it)
        }
        // The WebView's user agent, including the USER_AGENT suffix, is sent with the request.
        request.addRequestHeader("User-Agent", spec.userAgent)
        if (spec.mimeType.isNotBlank()) request.setMimeType(spec.mimeType)
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
        )
        request.setTitle(name)
        request.setDescription(getString(R.string.app_name))
        // The file is saved to the public Downloads directory, and a notification stays after
        // completion.
        @Suppress("DEPRECATION")
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        // If the service is missing, the download is dropped with the failure toast and nothing is
        // enqueued.
        val manager = getSystemService<DownloadManager>()
        if (manager == null) {
            toast(R.string.download_failed)
            return
        }
        manager.enqueue(request)
        toast(R.string.download_started)
    }

    // ---------------------------------------------------------------------
    // <input type="file">
    // ---------------------------------------------------------------------

    private fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams?,
    ) {
        // A chooser still open from an earlier input is answered with null first, so only one
        // callback is held at a time.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback

        // Blank accept entries are dropped, so an input with no accept attribute yields an empty
        // list. For example, "image/jpg" becomes image/jpeg and ".DOCX" is looked up as docx.
        val types = params?.acceptTypes
            ?.mapNotNull { it.trim().takeIf(String::isNotEmpty)?.let(::normalizeMime) }
            .orEmpty()
        // Anything other than MODE_OPEN_MULTIPLE, including missing params, allows only one file.
        val multiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        // The camera is offered for capture inputs, inputs with no accept types, and any accept
        // list with an image type.
        val wantsImage = params?.isCaptureEnabled == true ||
            types.isEmpty() || types.any { it.startsWith("image/") }

        val picker = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = when {
                types.isEmpty() -> "*/*"
                types.size == 1 -> types[0]
                types.all { it.startsWith("image/") } -> "image/*"
                else -> "*/*"
            }
            if (types.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        }
        val chooser = Intent.createChooser(picker, getString(R.string.choose_file))
        // Adds the camera as an extra entry in the chooser; with no camera app the chooser shows
        // the picker alone.
        if (wantsImage) {
            cameraIntent()?.let { chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(it)) }
        }
        // If no picker can be launched, the callback is answered with null at once so the page is
        // not stuck.
        try {
            fileChooserLauncher.launch(chooser)
        } catch (_: ActivityNotFoundException) {
            fileCallback?.onReceiveValue(null)
            fileCallback = null
            toast(R.string.no_app)
        }
    }

    private fun cameraIntent(): Intent? = try {
        // Each call deletes earlier files in the camera cache folder, so at most the newest
        // capture target remains.
        val dir = File(cacheDir, "camera").apply {
            mkdirs()
            // Remove earlier captures.
            listFiles()?.forEach { if (it.isFile) it.delete() }
        }
        // Only the name is made here; the camera app writes the file through the URI.
        val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus ".fileprovider".
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Every camera activity that could handle the intent is granted read and write on the
            // URI explicitly, in addition to the intent flags.
            val cameras = packageManager.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY)
            // With no camera app, null is returned and cameraUri keeps its previous value.
            if (cameras.isEmpty()) return null
            cameras.forEach {
                grantUriPermission(
                    it.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
            // Stored so parseChooserResult can return the photo when the camera answers without
            // data.
            cameraUri = uri
        }
    } catch (_: Exception) {
        // A failure in any step here, such as building the FileProvider URI, leaves the chooser
        // without the camera entry.
        null
    }

    private fun parseChooserResult(resultCode: Int, data: Intent?): Array<Uri>? {
        // A cancel or other non-OK result answers the page with null and drops any camera target.
        if (resultCode != RESULT_OK) {
            cameraUri = null
            return null
        }
        val uris = mutableListOf<Uri>()
        val clip = data?.clipData
        val picked = data?.data
        when {
            // Priority: clip data, used for multiple picks (for example itemCount 2 gives two
            // URIs), then the single data URI, then the camera file.
            clip != null && clip.itemCount > 0 ->
                for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let(uris::add)
            picked != null -> uris.add(picked)
            else -> cameraUri?.let(uris::add) // camera result has no data payload
        }
        cameraUri = null
        // An empty list becomes null, which the WebView treats the same as a cancel.
        return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    /**
     * Accept entries given as extensions become MIME types; other extensions, such as ".docx", are
     * looked up in MimeTypeMap, and one it does not know accepts any file. MIME types pass through.
     */
    private fun normalizeMime(raw: String): String = when (raw.lowercase()) {
        "image/jpg" -> "image/jpeg"
        ".jpg", ".jpeg" -> "image/jpeg"
        ".png" -> "image/png"
        ".gif" -> "image/gif"
        ".pdf" -> "application/pdf"
        ".mp3" -> "audio/mpeg"
        ".webp" -> "image/webp"
        else -> if (raw.startsWith(".")) MimeTypeMap.getSingleton().getMimeTypeFromExtension(raw.substring(1).lowercase()) ?: "*/*" else raw
    }

    // ---------------------------------------------------------------------
    // Camera and microphone (getUserMedia / <input capture>)
    // ---------------------------------------------------------------------

    private fun captureResources(request: PermissionRequest): Array<String> =
        request.resources.filter {
            // Video is always kept; audio is kept only if RECORD_AUDIO is already granted, since
            // it is never requested here. Other resources are dropped, so [video, audio] without
            // microphone permission gives [video].
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                (
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE &&
                        ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    )
        }.toTypedArray()

    private fun grantCapture(request: PermissionRequest) {
        // Used after the camera permission answer; it denies the request if the filter leaves
        // nothing.
        val granted = captureResources(request)
        if (granted.isEmpty()) request.deny() else request.grant(granted)
    }

    // ---------------------------------------------------------------------
    // JavaScript bridge
    // ---------------------------------------------------------------------

    /**
     * Clear the page's caches and Service Workers, then wait for confirmation through
     * [AppBridge.onCachesCleared] or the fallback timer.
     */
    private fun beginSync() {
        // A second sync before the first finishes is ignored.
        if (syncing || !::binding.isInitialized) return
        syncing = true
        toast(R.string.sync_started)
        // Timeline: the script starts at t=0, and the fallback fires at 2000 ms unless
        // onCachesCleared arrives first. Either path calls finishSyncReload, which reloads only
        // once.
        binding.webView.apply {
            removeCallbacks(syncFallback)
            evaluateJavascript(CLEAR_CACHES_JS, null)
            // Cache deletion that outlives the wait must still end with a visible reload.
            postDelayed(syncFallback, SYNC_FALLBACK_MS)
        }
    }

    /**
     * Runs exactly once per sync — from [AppBridge.onCachesCleared] or from the fallback, whichever
     * arrives first.
     */
    private fun finishSyncReload() {
        // The syncing flag makes this run at most once per beginSync; a late onCachesCleared after
        // the fallback does nothing.
        if (!syncing || !::binding.isInitialized) return
        syncing = false
        binding.webView.apply {
            removeCallbacks(syncFallback)
            // Drop the WebView's own HTTP cache too and bypass it for the next load.
            clearCache(true)
            // No-cache mode stays until the next onPageFinished, which freshLoad tells to restore
            // LOAD_DEFAULT.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            freshLoad = true
            // An https page on HOST is reloaded in place; an error page, blank page or other URL
            // is replaced by HOME.
            val uri = url?.let { runCatching { it.toUri() }.getOrNull() }
            if (uri != null && isAppUrl(uri)) {
                reload()
            } else {
                loadUrl(HOME)
            }
        }
    }

    /**
     * Methods marked JavascriptInterface run on a WebView background thread, so each one moves its
     * work to the UI thread.
     */
    private inner class AppBridge {
        // Clears the page's Service Worker caches, then reloads. Cookies are not touched.
        @JavascriptInterface
        fun sync() = runOnUiThread { beginSync() }

        // Called by the page once its caches are gone.
        @JavascriptInterface
        fun onCachesCleared() = runOnUiThread { finishSyncReload() }

        @JavascriptInterface
        fun setPullToRefresh(enabled: Boolean) {
            // onPageStarted turns pull-to-refresh back on, so the page must disable it again after
            // each navigation.
            runOnUiThread { binding.refresh.isEnabled = enabled }
        }

        @JavascriptInterface
        fun setFullscreen(enabled: Boolean) {
            // onPageStarted resets fullscreen to off, so fullscreen set by the page lasts only
            // until the next navigation.
            runOnUiThread { applyFullscreen(enabled) }
        }

        @JavascriptInterface
        fun share(json: String) {
            runOnUiThread {
                // Invalid JSON shares nothing. optString gives "" for missing keys, so title, text
                // and url are all optional.
                val spec = runCatching { JSONObject(json) }.getOrNull() ?: return@runOnUiThread
                val url = spec.optString("url")
                // Blank parts are dropped: text "Hi" with url "" sends "Hi", and both present
                // gives text, a newline, then url.
                val text = listOf(spec.optString("text"), url)
                    .filter(String::isNotBlank)
                    .joinToString("\n")
                if (text.isBlank()) return@runOnUiThread
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                    // A blank title still goes as the subject extra, but the chooser title becomes
                    // null.
                    putExtra(Intent.EXTRA_SUBJECT, spec.optString("title"))
                }
                try {
                    startActivity(
                        Intent.createChooser(
                            send,
                            spec.optString("title").takeIf(String::isNotBlank),
                        ),
                    )
                } catch (_: ActivityNotFoundException) {
                    toast(R.string.no_app)
                }
            }
        }

        @JavascriptInterface
        fun haptic(kind: String) {
            runOnUiThread {
                // "success" on Android 11+ gives CONFIRM; any other kind, or an older device,
                // gives KEYBOARD_TAP.
                val type = when {
                    kind == "success" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                        HapticFeedbackConstants.CONFIRM
                    else -> HapticFeedbackConstants.KEYBOARD_TAP
                }
                binding.webView.performHapticFeedback(type)
            }
        }

        @JavascriptInterface
        fun appLock(command: String) {
            runOnUiThread {
                // Calls window.bniAppLockState only if the page defines it. The text of
                // appLock.stateJson() is placed directly into the script.
                val reportState: () -> Unit = {
                    binding.webView.evaluateJavascript(
                        "window.bniAppLockState && window.bniAppLockState(${appLock.stateJson()})",
                        null,
                    )
                }
                // "on" and "off" report the state through the setEnabled callback; any other
                // command only reports.
                when (command) {
                    "on" -> appLock.setEnabled(true) { reportState() }
                    "off" -> appLock.setEnabled(false) { reportState() }
                    else -> reportState()
                }
            }
        }
    }

    /**
     * Read by the insets listener in onCreate; set only through applyFullscreen.
     */
    private var chromeHidden = false
    private fun applyFullscreen(enabled: Boolean) {
        chromeHidden = enabled
        // Hidden bars can be revealed for a moment by a swipe, then hide again.
        WindowInsetsControllerCompat(window, binding.root).apply {
            if (enabled) {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            } else {
                show(WindowInsetsCompat.Type.systemBars())
            }
        }
        // In fullscreen the scrims take the page canvas color.
        binding.statusBarScrim.setBackgroundColor(
            ContextCompat.getColor(this@MainActivity, if (enabled) R.color.page_canvas else R.color.bni_red),
        )
        binding.navBarScrim.setBackgroundColor(
            ContextCompat.getColor(this@MainActivity, if (enabled) R.color.page_canvas else R.color.white),
        )
        // Sizes the scrims again from the new chromeHidden value through the insets listener.
        ViewCompat.requestApplyInsets(binding.root)
    }

    // ---------------------------------------------------------------------
    // Clients
    // ---------------------------------------------------------------------

    private inner class AppWebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            // Subframe navigations load normally.
            if (!request.isForMainFrame) return false
            // For main-frame requests, true stops the WebView load; false lets it proceed.
            return handleNavigation(request.url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            pageFailed = false
            binding.errorPanel.isVisible = false
            binding.progress.isVisible = true
            // Page-controlled states are reset on every page start: pull-to-refresh is on and
            // fullscreen is off.
            binding.refresh.isEnabled = true
            applyFullscreen(false)
        }

        override fun onPageFinished(view: WebView, url: String) {
            binding.refresh.isRefreshing = false
            binding.progress.isVisible = false
            if (!pageFailed) binding.errorPanel.isVisible = false
            // Ends a sync: the next finished page restores LOAD_DEFAULT, and the success toast
            // shows only if that load did not fail.
            if (freshLoad) {
                freshLoad = false
                view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                if (!pageFailed) toast(R.string.sync_done)
            }
            // PhoneAlerts.pollAsync runs on every finished page, failed or not.
            PhoneAlerts.pollAsync(view.context)
            // Register this device for push only on a healthy in-app page outside the login flow.
            if (!pageFailed && Uri.parse(url).host == HOST && !url.contains("/login")) {
                PushRegistrar.register(view.context)
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Only a main-frame failure marks the page as failed and shows the error panel.
            if (!request.isForMainFrame) return // a failed subresource is not "out of internet"
            pageFailed = true
            showError()
        }

        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError,
        ) {
            // Never proceed through certificate warnings.
            handler.cancel()
            pageFailed = true
            showError()
        }
    }

    private inner class AppChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            binding.progress.progress = newProgress
            // The bar shows only while 1 to 99; 0 and 100 hide it.
            binding.progress.isVisible = newProgress in 1..99
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Returning true keeps the callback here; openFileChooser must answer it on every
            // path.
            openFileChooser(filePathCallback, fileChooserParams)
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // A request from any origin whose host is not HOST, or with no origin host, is denied
            // at once.
            if (!request.origin?.host.equals(HOST, ignoreCase = true)) {
                request.deny()
                return
            }
            val granted = captureResources(request)
            if (granted.isEmpty()) {
                request.deny()
                return
            }
            val needsCamera =
                granted.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.CAMERA,
                ) != PackageManager.PERMISSION_GRANTED
            // A missing camera permission parks the request and asks for it; an earlier parked
            // request is denied first, so only one waits.
            if (needsCamera) {
                pendingWebPermission?.deny()
                pendingWebPermission = request
                cameraPermission.launch(Manifest.permission.CAMERA)
                return
            }
            // With the camera already granted, the filtered resources are granted at once.
            request.grant(granted)
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            // Compared by identity, so only the parked request is dropped; the later permission
            // result then finds null and does nothing.
            if (pendingWebPermission === request) pendingWebPermission = null
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            // Returning false tells the WebView that no window was made.
            if (!isUserGesture) return false // popups need a user gesture
            // Capture the popup's URL in a throwaway WebView and dispatch it ourselves.
            val popup = WebView(this@MainActivity)
            // The popup WebView is never attached to a view. Its first main navigation is sent to
            // dispatchPopup, and it is then destroyed.
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                    dispatchPopup(request.url)
                    // Destroyed on a later main-loop turn, after this callback has returned. The
                    // main executor is used because v.post would wait for an attach that never comes.
                    ContextCompat.getMainExecutor(this@MainActivity).execute { v.destroy() }
                    return true
                }
            }
            // Handing the popup to the transport and sending the message is how the WebView starts
            // loading into it.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = popup
            resultMsg.sendToTarget()
            return true
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second custom view while one is showing is refused by reporting it hidden right
            // away.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }
            customView = view
            customCallback = callback
            view.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            binding.fullscreen.addView(view)
            binding.fullscreen.isVisible = true
            binding.column.isVisible = false
            // While the custom view shows, any user-allowed orientation is used and the system
            // bars are hidden without changing chromeHidden.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            WindowInsetsControllerCompat(window, binding.root).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }

        override fun onHideCustomView() {
            hideCustomView()
        }
    }

    private fun hideCustomView() {
        binding.fullscreen.removeAllViews()
        binding.fullscreen.isVisible = false
        binding.column.isVisible = true
        // On return from the custom view, the screen is set back to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Shows the bars again and resets page fullscreen, so the scrims take their normal colors.
        applyFullscreen(false)
        // The WebView is told the view was hidden before both fields are cleared.
        customCallback?.onCustomViewHidden()
        customView = null
        customCallback = null
    }

    private data class DownloadSpec(
        val url: String,
        val userAgent: String,
        val contentDisposition: String,
        val mimeType: String,
    )

    /**
     * The message is a string resource id, not text.
     */
    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    companion object {
        /**
         * HOME must be on HOST with https, or retry, launchUrl and finishSyncReload would send it
         * to openExternal instead of loading it.
         */
        private const val HOME = "https://app.lanretra.vn/"
        private const val HOST = "app.lanretra.vn"
        // Suffix appended to the WebView user agent.
        private const val USER_AGENT = "LanreTraApp/${BuildConfig.VERSION_NAME}"

        // How long to wait for the page to confirm cache deletion.
        private const val SYNC_FALLBACK_MS = 2_000L

        // Deletes every CacheStorage entry and unregisters every Service Worker, then reports back
        // through BniApp.onCachesCleared(); a failure at any step still reports back.
        private const val CLEAR_CACHES_JS = """
            (function() {
              var done = function() { try { BniApp.onCachesCleared(); } catch (e) {} };
              try {
                var jobs = [];
                if (window.caches && caches.keys) {
                  jobs.push(caches.keys().then(function(keys) {
                    return Promise.all(keys.map(function(k) { return caches.delete(k); }));
                  }));
                }
                if (navigator.serviceWorker && navigator.serviceWorker.getRegistrations) {
                  jobs.push(navigator.serviceWorker.getRegistrations().then(function(regs) {
                    return Promise.all(regs.map(function(r) { return r.unregister(); }));
                  }));
                }
                Promise.all(jobs).then(done).catch(done);
              } catch (e) { done(); }
            })();
        """
    }
}
