/*
 * Tests the phone alert poll against PortalServer. The first successful poll only records which
 * ids exist. Later polls post a notification for each new id, and tapping it opens the alert's
 * link in MainActivity. The tests also check that the poll is triggered by the application's
 * periodic work, a worker run, activity start and a finished page load. Polls without a session
 * cookie or with a bad answer must leave the stored state alone, and the set of seen ids is capped
 * at 200. The seen state lives in the "phone_alerts" preferences.
 */
package vn.lanretra.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class PhoneAlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The "seeded" key appears only once a poll has succeeded, so its absence shows the first poll
     * has not yet been recorded.
     */
    private val seeded get() = app.getSharedPreferences("phone_alerts", Context.MODE_PRIVATE).contains("seeded")

    @Before
    fun session() {
        // Each test starts with notifications allowed and a session cookie for the app host.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CookieManager.getInstance().setCookie("https://app.lanretra.vn/", "BNIEXLSESSID=abc")
    }

    @Test
    fun firstPollSeedsThenANewIdAlertsAndItsTapOpensTheLink() {
        PortalServer().use { portal ->
            portal.answer(PHONE, """{"ok":true,"items":[{"id":1,"title":"Cũ","message":"đã xem"}]}""")
            // The first successful poll sends the session cookie and only seeds the seen ids,
            // posting nothing for id 1.
            PhoneAlerts.poll(app)
            assertEquals("BNIEXLSESSID=abc", portal.next(PHONE)!!.getHeader("Cookie"))
            assertEquals(0, notifications.size)

            portal.answer(PHONE, """{"ok":true,"items":[{"id":1},{"id":2,"title":"Họp","message":"Thứ Hai","link":"/events/7"}]}""")
            // The already seen id 1 is skipped and the new id 2 is posted on the alert channel
            // with its title and message.
            PhoneAlerts.poll(app)
            val note = notifications.single()
            assertEquals("bni_alerts", note.channelId)
            assertEquals("Họp", shadowOf(note).contentTitle)
            assertEquals("Thứ Hai", shadowOf(note).contentText)
            val tap = shadowOf(note.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            // The relative link is resolved against the app host, and the tap intent targets
            // MainActivity explicitly.
            assertEquals("https://app.lanretra.vn/events/7", tap.dataString)

            // Starting the activity with the tap intent loads that link in the WebView.
            val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
            assertEquals(tap.dataString, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
    }

    @Test
    fun applicationSchedulesThePollAndTheWorkerAndActivityPoll() {
        // The application's startup has already enqueued unique periodic work every 15 minutes
        // that needs a connected network.
        val work = WorkManager.getInstance(app)
        val scheduled = work.getWorkInfosForUniqueWork("bni-phone-alerts").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), scheduled.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, scheduled.constraints.requiredNetworkType)

        PortalServer().use { portal ->
            val once = OneTimeWorkRequest.from(NotificationWorker::class.java)
            // A one-time run of the worker polls as well.
            work.enqueue(once)
            portal.next(PHONE)!!
            // Any further poll of the scheduled work is let through before the activity starts.
            while (portal.next(PHONE, 500) != null) continue

            // Starting the activity polls once, and a finished page load polls again.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            portal.next(PHONE)!!
            val webView = activity.findViewById<WebView>(R.id.webView)
            shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.lanretra.vn/login")
            portal.next(PHONE)!!
        }
    }

    @Test
    fun noCookieOrABadAnswerChangesNothing() {
        PortalServer().use { portal ->
            CookieManager.getInstance().removeAllCookies(null)
            // Without a session cookie no request is made at all, so nothing arrives within a
            // second.
            PhoneAlerts.poll(app)
            assertNull(portal.next(PHONE, 1000))

            CookieManager.getInstance().setCookie("https://app.lanretra.vn/", "BNIEXLSESSID=abc")
            // A 500 with an empty body, a non-JSON body and an "ok":false answer each reach the
            // portal but none of them seeds the state.
            for (answer in listOf("", "not json", """{"ok":false,"items":[{"id":3}]}""")) {
                portal.answer(PHONE, answer, if (answer.isEmpty()) 500 else 200)
                PhoneAlerts.poll(app)
                portal.next(PHONE)!!
                assertFalse(seeded)
            }
        }
    }

    @Test
    fun idsOfZeroOrLessAndSeenIdsAreNotShown() {
        PortalServer().use { portal ->
            portal.answer(PHONE, """{"ok":true,"items":[{"id":1}]}""")
            // Ids 0 and -4, a missing id, the seen id 1 and a repeated 2 yield one notification
            // for 2; with no title or link it falls back to the app name and the notifications
            // page.
            portal.answer(PHONE, """{"ok":true,"items":[{"id":0},{"id":-4},{"title":"no id"},{"id":1},{"id":2},{"id":2}]}""")
            PhoneAlerts.poll(app)
            PhoneAlerts.poll(app)
            val note = notifications.single()
            assertEquals(app.getString(R.string.app_name), shadowOf(note).contentTitle)
            assertEquals("https://app.lanretra.vn/notifications", shadowOf(note.contentIntent).savedIntent.dataString)
        }
    }

    @Test
    fun theSeenSetKeepsTheNewest200Ids() {
        PortalServer().use { portal ->
            portal.answer(PHONE, (1..200).joinToString(",", """{"ok":true,"items":[""", "]}") { """{"id":$it}""" })
            // Seeding ids 1 to 200 and then seeing 201 drops id 1, leaving the 200 ids from 2 to
            // 201.
            portal.answer(PHONE, """{"ok":true,"items":[{"id":201}]}""")
            PhoneAlerts.poll(app)
            PhoneAlerts.poll(app)
            val seen = app.getSharedPreferences("phone_alerts", Context.MODE_PRIVATE).getStringSet("seen_ids", null)
            assertEquals((2..201).map(Int::toString).toSet(), seen)
        }
    }

    private companion object {
        const val PHONE = "/notifications/phone"
    }
}
