package vn.lanretra.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Phone Alerts via polling.
 *
 * Calls /notifications/phone with the current session cookie, lists the notifications
 * the user has opted into for phone delivery, and posts a local Notification for each
 * one we have not seen yet. The first call seeds the seen-set without firing to avoid
 * resending history.
 */
object PhoneAlerts {
    private const val ENDPOINT = "https://app.lanretra.vn/notifications/phone"
    private const val CHANNEL = "bni_alerts"
    private const val PREFS = "phone_alerts"
    private const val KEY_SEEN = "seen_ids"
    private const val KEY_SEEDED = "seeded"

    /**
     * A single worker runs the polls queued by pollAsync one after another, so those polls never
     * overlap on the seen-set.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun pollAsync(context: Context) {
        // The application context is captured so a queued task does not keep an Activity alive.
        val ctx = context.applicationContext
        executor.execute { poll(ctx) }
    }

    fun poll(context: Context) {
        val cookies = CookieManager.getInstance().getCookie(ENDPOINT).orEmpty()
        // Without a session cookie nothing is fetched and the seen-set and seeded flag stay
        // untouched.
        if (cookies.isBlank()) return

        val body = fetch(cookies) ?: return
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return
        if (!json.optBoolean("ok")) return
        val arr = json.optJSONArray("items") ?: return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val toShow = mutableListOf<Alert>()
        // Polls and pushes take turns reading and writing the seen-set, so neither loses ids that
        // the other adds.
        val seeded = synchronized(this) {
            // The set returned by getStringSet must not be modified in place, so it is copied before
            // ids are added.
            val seen = (prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet()).toMutableSet()
            val seeded = prefs.getBoolean(KEY_SEEDED, false)

            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optInt("id")
                // A missing or non-numeric id reads as 0, so such items are skipped and never
                // recorded.
                if (id <= 0) continue
                val key = id.toString()
                // add() is false for ids already recorded, which also drops a duplicate id within the
                // same response.
                if (seen.add(key)) {
                    toShow += Alert(
                        id = id,
                        title = o.optString("title").ifBlank { context.getString(R.string.app_name) },
                        message = o.optString("message"),
                        link = o.optString("link").ifBlank { "/notifications" }
                    )
                }
            }

            // The seen-set and seeded flag are saved before anything is shown, on every successful
            // poll.
            prefs.edit().putStringSet(KEY_SEEN, newest(seen)).putBoolean(KEY_SEEDED, true).apply()
            seeded
        }

        // The first successful poll records every current id but shows nothing.
        if (!seeded) return // first run after install: just seed, don't dump the inbox

        toShow.forEach { show(context, it) }
    }

    /**
     * Show an alert that arrived by push. Mark its id as seen so the next
     * /notifications/phone poll does not show it a second time.
     */
    fun showPushed(context: Context, id: Int, title: String, message: String, link: String) {
        // Ids of zero or below bypass the seen-set and are always shown.
        if (id > 0) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Concurrent showPushed calls and polls take turns reading and writing the seen-set.
            synchronized(this) {
                val seen = (prefs.getStringSet(KEY_SEEN, emptySet()) ?: emptySet()).toMutableSet()
                // This return leaves showPushed entirely, so nothing is shown.
                if (!seen.add(id.toString())) return // already shown
                prefs.edit().putStringSet(KEY_SEEN, newest(seen)).apply()
            }
        }
        // The remainder of the clock is at most Int.MAX_VALUE - 1, so toInt() cannot overflow.
        val realId = if (id > 0) id else (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val item = Alert(
            id = realId,
            title = title.ifBlank { context.getString(R.string.app_name) },
            message = message,
            link = link.ifBlank { "/notifications" }
        )
        show(context, item)
    }

    /** The seen-set as saved by polls and pushes alike: at most the 200 highest, i.e. newest, ids. */
    private fun newest(seen: Set<String>): Set<String> =
        if (seen.size > 200) seen.sortedBy(String::toInt).takeLast(200).toSet() else seen

    private fun fetch(cookies: String): String? {
        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // A redirect is not followed; its non-200 status makes fetch return null.
            instanceFollowRedirects = false
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cookie", cookies)
            setRequestProperty("User-Agent", "MemberPortalApp/${BuildConfig.VERSION_NAME}")
        }
        return try {
            // Any status other than 200 gives null, and finally still disconnects.
            if (conn.responseCode != 200) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun show(context: Context, item: Alert) {
        // On Android 13 and later, the alert is dropped silently without the runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second channel.
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH)
            )
        }

        val href = if (item.link.startsWith("http")) item.link else "https://app.lanretra.vn${item.link}"
        val intent = Intent(context, MainActivity::class.java).apply {
            data = Uri.parse(href)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The alert id is the request code, so each id keeps its own PendingIntent and a repeat id
        // updates it.
        val pi = PendingIntent.getActivity(
            context, item.id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(item.title)
            .setContentText(item.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.message.ifBlank { item.title }))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Posting with an id already on screen replaces that notification.
        NotificationManagerCompat.from(context).notify(item.id, note)
    }

    private data class Alert(val id: Int, val title: String, val message: String, val link: String)
}
