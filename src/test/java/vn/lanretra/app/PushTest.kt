/*
 * Drives the push path under Robolectric. BniMessagingService turns a pushed message into a
 * notification whose tap opens MainActivity on a portal URL, and drops ids it has already shown or
 * that PhoneAlerts.poll has seen. PushRegistrar posts the device token to the portal once a
 * session cookie exists. PortalServer answers requests by path in the order they were queued, and
 * a null from portal.next with a short wait is how a test checks that no request went out. The
 * WebView cookie store and the push_registrar preferences carry state between the calls inside one
 * test.
 */
package vn.lanretra.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, not stored values, so every read sees the notifications and preferences
     * as they are at that moment.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager).allNotifications
    /**
     * PushRegistrar keeps sent_signature and sent_at here, and the last test backdates sent_at to
     * force a resend.
     */
    private val registered get() = app.getSharedPreferences("push_registrar", Context.MODE_PRIVATE)
    /**
     * Created on first use, once per test, since JUnit makes a fresh PushTest for each test
     * method.
     */
    private val service by lazy { Robolectric.setupService(BniMessagingService::class.java) }

    @Before
    fun allowNotifications() {
        // Granted before each test because Android 13 and later need this permission at runtime to
        // post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Gives the portal host a session cookie; without it registration sends nothing, and with it
     * this cookie goes out in the Cookie header.
     */
    private fun signIn() = CookieManager.getInstance().setCookie(HOME, "BNIEXLSESSID=abc")

    @Test
    fun pushedAlertIsShownOnceAndOpensItsLink() {
        // A data-only message; its relative link resolves against the portal host, as the tap
        // intent below shows.
        val message = RemoteMessage(mapOf("title" to "Sự kiện", "body" to "Tối nay", "link" to "/events/3", "id" to "5"), null)
        service.onMessageReceived(message)
        val note = notifications.single()
        assertEquals("Sự kiện", shadowOf(note).contentTitle)
        assertEquals("Tối nay", shadowOf(note).contentText)
        val tap = shadowOf(note.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://app.lanretra.vn/events/3", tap.dataString)

        // Clearing the tray and delivering id 5 again shows nothing, so shown ids are remembered
        // beyond the visible notifications.
        manager.cancelAll()
        service.onMessageReceived(message)
        assertEquals(0, notifications.size)
    }

    @Test
    fun anIdSeenByAPollIsNotPushedAgainAndNoIdIsAlwaysShown() {
        // Only a notification block and no data, so there is no id and no link, and the tap falls
        // back to the notifications page.
        val block = RemoteMessage(emptyMap(), RemoteMessage.Notification("Nhắc", "Đóng phí"))
        service.onMessageReceived(block)
        Thread.sleep(2) // an alert without id takes the clock as its id
        service.onMessageReceived(block)
        assertEquals(listOf("Đóng phí", "Đóng phí"), notifications.map { shadowOf(it).contentText })
        assertEquals("https://app.lanretra.vn/notifications", shadowOf(notifications[0].contentIntent).savedIntent.dataString)

        manager.cancelAll()
        signIn()
        // Once a signed-in poll returns item 9, a push with id 9 is treated as already seen.
        PortalServer().use { portal ->
            portal.answer("/notifications/phone", """{"ok":true,"items":[{"id":9}]}""")
            PhoneAlerts.poll(app)
        }
        service.onMessageReceived(RemoteMessage(mapOf("id" to "9", "title" to "Đã xem"), null))
        assertEquals(0, notifications.size)
    }

    @Test
    fun aHealthyInAppPageRegistersTheDevice() {
        signIn()
        PortalServer().use { portal ->
            portal.answer(REGISTER, "{}", 200, "Set-Cookie: bniexl_remember=r1; Path=/")
            val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                .findViewById<WebView>(R.id.webView)
            val client = shadowOf(webView).webViewClient
            // A login page does not register the device.
            client.onPageFinished(webView, "https://app.lanretra.vn/login?next=/")
            assertNull(portal.next(REGISTER, 1000))

            client.onPageFinished(webView, "https://app.lanretra.vn/events")
            val request = portal.next(REGISTER)!!
            assertEquals("POST", request.method)
            assertEquals("BNIEXLSESSID=abc", request.getHeader("Cookie"))
            assertTrue(request.body.readUtf8().matches(Regex("token=[^&]+&platform=android&app_version=1\\.3\\.0")))
            // Registration completes off the test thread, so the test waits until its signature is
            // stored before checking cookies.
            eventually { registered.contains("sent_signature") }
            // The Set-Cookie from the register answer is merged into the WebView cookies next to
            // the session cookie.
            assertEquals("BNIEXLSESSID=abc; bniexl_remember=r1", CookieManager.getInstance().getCookie(HOME))
        }
    }

    @Test
    fun registrationNeedsASessionSkipsWhenUnchangedAndFreshUnlessForcedAndRetriesAFailure() {
        PortalServer().use { portal ->
            PushRegistrar.register(app)
            assertNull(portal.next(REGISTER, 1000))

            signIn()
            // Queued answers are used in order: the first register gets 500 and is not recorded,
            // so the next call retries and gets 200.
            portal.answer(REGISTER, "", 500).answer(REGISTER, "{}")
            PushRegistrar.register(app)
            portal.next(REGISTER)!!
            PushRegistrar.register(app)
            portal.next(REGISTER)!!
            eventually { registered.contains("sent_signature") }

            // The same signature was sent moments ago, so nothing goes out; a new token forces a
            // send anyway.
            PushRegistrar.register(app)
            assertNull(portal.next(REGISTER, 1000))
            service.onNewToken("new-token") // forced
            portal.next(REGISTER)!!
            // Backdating by 7 × 3,600,000 ms = 25,200,000 ms, seven hours, makes the last send
            // stale, so an unchanged registration is sent again.
            registered.edit().putLong("sent_at", System.currentTimeMillis() - 7 * 3600_000L).commit()
            PushRegistrar.register(app)
            portal.next(REGISTER)!!
        }
    }

    private companion object {
        const val HOME = "https://app.lanretra.vn/"
        const val REGISTER = "/devices/register"
    }
}
