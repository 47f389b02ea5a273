/*
 * Covers MainActivity's WebView behaviour end to end under Robolectric. This includes which
 * navigations stay in the app and which leave it, popups, back handling and error panels. It also
 * covers pull-to-refresh, downloads, the file chooser, camera and microphone grants, fullscreen
 * video and the JavaScript bridge. Each test drives the activity's WebViewClient, WebChromeClient
 * or bridge object directly through the WebView shadow. It then asserts on what the shadows
 * recorded: loaded URLs, started intents, toasts, reload counts and view visibility.
 */
package vn.lanretra.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.view.HapticFeedbackConstants
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class MainActivityTest {
    // The launch's notification prompt would hold back the camera prompt.
    private val allowed = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    /**
     * Fields are initialized in order, so the notification grant is in place before setup()
     * launches the activity; JUnit builds a new instance per test, so each test gets a fresh
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.requireViewById<WebView>(R.id.webView)
    private val web = shadowOf(webView)
    /**
     * Getters rather than stored values, so each use sees the client currently set on the WebView.
     */
    private val client get() = web.webViewClient
    private val chrome get() = web.webChromeClient
    private fun visible(id: Int) = activity.requireViewById<View>(id).visibility == View.VISIBLE
    /**
     * Each call takes the next intent off the shadow's queue, so successive calls return
     * successive launches and null once none are left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    private fun toasted(text: Int) = ShadowToast.getTextOfLatestToast() == activity.getString(text)

    /**
     * Only the URL and the main-frame flag vary; every request claims a user gesture and GET.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun bridge(method: String, vararg args: Any) {
        val bridge = web.getJavascriptInterface("BniApp")
        // Picks the one public method with that name, so an overloaded name would fail single();
        // arguments are passed through unchanged.
        bridge.javaClass.methods.single { it.name == method }.invoke(bridge, *args)
    }

    @Test
    fun aLinkWhileOpenLoadsOnlyAppLinks() {
        // Only https links to the app host are loaded while the activity is open; the http and
        // foreign links that follow leave the last URL unchanged.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.lanretra.vn/news/1")))
        assertEquals("https://app.lanretra.vn/news/1", web.lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://app.lanretra.vn/news/2")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news/3")))
        assertEquals("https://app.lanretra.vn/news/1", web.lastLoadedUrl)
    }

    @Test
    fun ownPagesStayAndOtherLinksLeave() {
        // Returning false leaves the navigation to the WebView: the host match ignores case, and
        // blob, data and about URLs are never handed out.
        for (url in listOf("https://APP.lanretra.vn/a", "blob:https://app.lanretra.vn/1", "data:text/plain,x", "about:blank")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        // A subframe navigation is not overridden even when it points to another host.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/frame", false)))
        assertNull(started())

        // A plain http link to the app host is taken over and loaded again as https with the same
        // path and query.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://app.lanretra.vn/b?c=1")))
        assertEquals("https://app.lanretra.vn/b?c=1", web.lastLoadedUrl)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/x")))
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.com/x", it.dataString) }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:0900")))
        assertEquals("tel:0900", started().dataString)

        // An intent: URL is parsed, given the browsable category and stripped of its explicit
        // component, and its data is rebuilt from the scheme field plus host and path.
        val link = "intent://scan/#Intent;scheme=zxing;package=com.example;component=com.example/.Scan;end"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link)))
        started().let {
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertNull(it.component)
            assertEquals("zxing://scan/", it.dataString)
        }

        // checkActivities(true) makes the shadow refuse intents no activity resolves, which drives
        // the external link into the no-app toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/y")))
        assertTrue(toasted(R.string.no_app))
    }

    @Test
    fun windowOpenNeedsAGestureAndIsDispatchedLikeALink() {
        fun open(gesture: Boolean): WebView.WebViewTransport {
            // onCreateWindow returns whether it made a window; without a user gesture it returns
            // false and the transport's WebView stays null.
            val transport = webView.WebViewTransport()
            assertEquals(gesture, chrome.onCreateWindow(webView, false, gesture, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
            return transport
        }
        assertNull(open(false).webView)

        val popup = open(true).webView!!
        // A popup's first navigation is dispatched like a link in the main view, and the popup is
        // destroyed in a posted task, hence the idle before checking.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://example.com/p"))
        assertEquals("https://example.com/p", started().dataString)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(popup).wasDestroyCalled())
        val next = open(true).webView!!
        shadowOf(next).webViewClient.shouldOverrideUrlLoading(next, request("http://app.lanretra.vn/p"))
        // A popup's http link to the app host ends up loaded as https in the main WebView.
        assertEquals("https://app.lanretra.vn/p", web.lastLoadedUrl)
    }

    @Test
    fun backLeavesVideoThenGoesBackThenFinishes() {
        var hidden = false
        // Back first closes the custom view, then goes back in history, and only finishes the
        // activity when there is no history.
        chrome.onShowCustomView(View(activity)) { hidden = true }
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden)
        assertEquals(0, web.goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainFrameErrorsShowThePanelAndRetryReloads() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // Errors on subresources are ignored; only a main-frame error shows the panel.
        client.onReceivedError(webView, request("https://app.lanretra.vn/app.css", false), error)
        assertFalse(visible(R.id.errorPanel))
        client.onReceivedError(webView, request("https://app.lanretra.vn/"), error)
        assertTrue(visible(R.id.errorPanel))
        // Retry hides the panel and reloads exactly once.
        activity.requireViewById<View>(R.id.retryButton).performClick()
        assertFalse(visible(R.id.errorPanel))
        assertEquals(1, web.reloadInvocations)

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // The SSL error is cancelled rather than proceeded, and it shows the same error panel.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://app.lanretra.vn/"))
        assertTrue(cancelled && visible(R.id.errorPanel))
        // With the WebView on about:blank, retry loads the home URL instead of reloading the blank
        // page.
        webView.loadUrl("about:blank")
        activity.requireViewById<View>(R.id.retryButton).performClick()
        assertEquals("https://app.lanretra.vn/", web.lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOnlyAtTheTop() {
        val refresh = activity.requireViewById<SwipeRefreshLayout>(R.id.refresh)
        // The widget offers no getter for its listener, so the private field is read by reflection
        // to trigger a refresh as a pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, web.reloadInvocations)
        // canChildScrollUp follows the WebView's scroll: at scrollY 0 a pull may start a refresh,
        // at 40 it may not.
        assertFalse(refresh.canChildScrollUp())
        webView.scrollY = 40
        assertTrue(refresh.canChildScrollUp())
    }

    @Test
    fun ownFilesDownloadWithTheSessionOthersOpenOutside() {
        CookieManager.getInstance().setCookie("https://app.lanretra.vn/", "BNIEXLSESSID=abc")
        // The session cookie stored for the app host and the page's user agent are copied onto the
        // DownloadManager request as headers.
        web.downloadListener.onDownloadStart(
            "https://app.lanretra.vn/files/7", "Agent/1", "attachment; filename=\"invoice.pdf\"", "application/pdf", 10,
        )
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals(setOf("Cookie" to "BNIEXLSESSID=abc", "User-Agent" to "Agent/1"), request.requestHeaders.map { it.first to it.second }.toSet())
        // The title comes from the filename in the content-disposition header.
        assertEquals("invoice.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertTrue(toasted(R.string.download_started))

        // A file on another host opens in an outside app, and a blob URL fails with a toast;
        // neither is enqueued, so the request count stays 1.
        web.downloadListener.onDownloadStart("https://example.com/f.zip", "Agent/1", "", "application/zip", 10)
        assertEquals("https://example.com/f.zip", started().dataString)
        web.downloadListener.onDownloadStart("blob:https://app.lanretra.vn/9", "Agent/1", "", "", 10)
        assertTrue(toasted(R.string.download_failed))
        assertEquals(1, manager.requestCount)
    }

    @Test
    fun fileChooserHandsPickedFilesAndCameraShotsToThePage() {
        // Registering a camera app lets the chooser offer a capture intent alongside the picker.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.camera"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val answers = mutableListOf<List<Uri>?>()
        fun choose(mode: Int, vararg types: String): Intent {
            // Only mode and accept types vary; createIntent returns null, so the chooser intent is
            // built by the activity itself.
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = mode
                override fun getAcceptTypes() = arrayOf(*types)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = null
            }
            // onShowFileChooser must return true; the callback appends each answer as a list,
            // keeping a null answer as null.
            assertTrue(chrome.onShowFileChooser(webView, ValueCallback { answers += it?.toList() }, params))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        val chooser = choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, " .JPG", "", "image/png")
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", picker.type)
        assertArrayEquals(arrayOf("image/jpeg", "image/png"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The capture intent writes to a content URI under the app's file provider camera path.
        val shot = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
            .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content://vn.lanretra.app.fileprovider/camera/", shot.toString().substringBeforeLast('/') + "/")
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        // A result carrying ClipData with two items answers with both URIs in order.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })

        // A single non-image type becomes the picker type directly, and no camera option is
        // attached.
        val single = choose(WebChromeClient.FileChooserParams.MODE_OPEN, ".pdf")
        assertEquals("application/pdf", single.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertFalse(single.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        shadowOf(activity).receiveResult(single, Activity.RESULT_OK, Intent().setData(a))
        // An OK result without a data intent answers with that chooser's camera capture URI; a
        // cancelled result answers null.
        shadowOf(activity).receiveResult(choose(WebChromeClient.FileChooserParams.MODE_OPEN), Activity.RESULT_OK, null)
        shadowOf(activity).receiveResult(choose(WebChromeClient.FileChooserParams.MODE_OPEN), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(a, b), listOf(a), listOf(answers[2]!!.single()), null), answers)
        assertTrue(answers[2]!!.single().toString().startsWith("content://vn.lanretra.app.fileprovider/camera/capture_"))
        // Extension matching ignores case, so ".DOCX" maps to the Word document MIME type.
        val docx = choose(WebChromeClient.FileChooserParams.MODE_OPEN, ".DOCX").getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", docx.type)
    }

    @Test
    fun cameraAndMicrophoneAreForOwnPagesOnly() {
        val granted = mutableListOf<String>()
        // Records granted resources, or "denied" for a refusal, so each request's outcome lands in
        // order in one list.
        fun ask(origin: String, vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(*resources)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() { granted += "denied" }
        }.also { chrome.onPermissionRequest(it) }

        // Other origins are refused outright, and the app's own origin is refused when it asks
        // only for the microphone.
        ask("https://example.com", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        ask("https://app.lanretra.vn", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        assertEquals(listOf("denied", "denied"), granted)

        // The app's own origin asking for camera and microphone triggers a CAMERA runtime prompt;
        // once that is granted, only video capture is passed to the page.
        ask("https://app.lanretra.vn", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), prompt.requestedPermissions)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("denied", "denied", PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    @Test
    fun fullscreenVideoReplacesThePageUntilItEnds() {
        val video = View(activity)
        var hidden = 0
        // The custom view goes into the fullscreen container, the page column is hidden, and
        // rotation is unlocked for the video.
        chrome.onShowCustomView(video) { hidden++ }
        assertTrue(visible(R.id.fullscreen))
        assertSame(activity.requireViewById<View>(R.id.fullscreen), video.parent)
        assertFalse(visible(R.id.column))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.requestedOrientation)
        var refused = false
        // A second custom view while one is showing is refused by calling its hide callback at
        // once.
        chrome.onShowCustomView(View(activity)) { refused = true }
        assertTrue(refused)

        // Hiding calls the first view's callback exactly once, detaches it, restores the column
        // and locks the orientation back to portrait.
        chrome.onHideCustomView()
        assertEquals(1, hidden)
        assertFalse(visible(R.id.fullscreen))
        assertNull(video.parent)
        assertTrue(visible(R.id.column))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun syncClearsCachesThenReloadsFresh() {
        // sync shows a toast and runs page script that ends by calling onCachesCleared back on the
        // bridge.
        bridge("sync")
        assertTrue(toasted(R.string.sync_started))
        assertTrue(web.lastEvaluatedJavascript.contains("BniApp.onCachesCleared()"))
        // The first callback clears the WebView cache, switches to no-cache loading and reloads; a
        // repeated callback does nothing more.
        bridge("onCachesCleared")
        assertTrue(web.wasClearCacheCalled())
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        assertEquals(1, web.reloadInvocations)
        bridge("onCachesCleared")
        assertEquals(1, web.reloadInvocations)
        // The next finished page restores default cache mode and reports that the sync is done.
        client.onPageFinished(webView, "https://app.lanretra.vn/")
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        assertTrue(toasted(R.string.sync_done))

        // If the page never calls back, a timeout reloads anyway: nothing at 1,999 ms, one reload
        // at 2,000 ms.
        bridge("sync")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertEquals(1, web.reloadInvocations)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(2, web.reloadInvocations)
    }

    @Test
    fun bridgeSetsRefreshAndFullscreenSharesAndTaps() {
        bridge("setPullToRefresh", false)
        assertFalse(activity.requireViewById<View>(R.id.refresh).isEnabled)
        // Fullscreen mode paints the status-bar scrim with the page canvas colour.
        bridge("setFullscreen", true)
        val scrim = activity.requireViewById<View>(R.id.statusBarScrim).background as ColorDrawable
        assertEquals(ContextCompat.getColor(activity, R.color.page_canvas), scrim.color)

        // Invalid JSON, or JSON holding only a title, starts nothing.
        bridge("share", "not json")
        bridge("share", """{"title":"Sự kiện"}""")
        assertNull(started())
        bridge("share", """{"title":"Sự kiện","text":"Mời bạn","url":"https://app.lanretra.vn/e/1"}""")
        // The share is wrapped in a chooser around ACTION_SEND, whose text is the message and the
        // URL joined by a newline.
        val send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Mời bạn\nhttps://app.lanretra.vn/e/1", send.getStringExtra(Intent.EXTRA_TEXT))

        // "success" maps to CONFIRM feedback and "tap" to KEYBOARD_TAP.
        bridge("haptic", "success")
        assertEquals(HapticFeedbackConstants.CONFIRM, web.lastHapticFeedbackPerformed())
        bridge("haptic", "tap")
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, web.lastHapticFeedbackPerformed())
    }
}
