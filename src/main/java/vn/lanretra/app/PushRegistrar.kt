package vn.lanretra.app

import android.content.Context
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Registers this device for server push (FCM). It reads the FCM token plus the WebView
 * session cookies and POSTs them to /devices/register. Best-effort: if there is no
 * session yet or the network fails, nothing is sent.
 */
object PushRegistrar {
    private const val ENDPOINT = "https://app.lanretra.vn/devices/register"
    private const val PREFS = "push_registrar"
    private const val KEY_SENT = "sent_signature"
    private const val KEY_AT = "sent_at"
    // Re-register at most every 6 hours even if the token is unchanged.
    private const val REFRESH_MS = 6L * 60 * 60 * 1000

    /**
     * All sends run on one worker, one after another.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun register(context: Context, force: Boolean = false) {
        val ctx = context.applicationContext
        // The token arrives asynchronously; the network work is handed to the worker instead of
        // running in the listener.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (!token.isNullOrBlank()) executor.execute { send(ctx, token, force) }
        }
    }

    private fun send(context: Context, token: String, force: Boolean) {
        val cookies = CookieManager.getInstance().getCookie(ENDPOINT).orEmpty()
        if (cookies.isBlank()) return // no session cookie yet

        // Rather than comparing the whole cookie header, compare only the stable
        // identity cookies (session id + remember-me) along with the token.
        val identity = cookies.split(';')
            .map { it.trim() }
            .filter { it.startsWith("BNIEXLSESSID=") || it.startsWith("bniexl_remember=") }
            .sorted()
            .joinToString(";")
        // Only the hash is stored, so neither the token nor the cookies are kept in prefs.
        val signature = "$token|$identity".hashCode().toString()

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // REFRESH_MS is 21,600,000 ms; a missing KEY_AT reads as 0, so the first send is never
        // fresh.
        val fresh = System.currentTimeMillis() - prefs.getLong(KEY_AT, 0L) < REFRESH_MS
        if (!force && fresh && prefs.getString(KEY_SENT, null) == signature) return

        val body = "token=" + URLEncoder.encode(token, "UTF-8") +
            "&platform=android&app_version=" + URLEncoder.encode(BuildConfig.VERSION_NAME, "UTF-8")

        val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            instanceFollowRedirects = false
            connectTimeout = 15000
            readTimeout = 15000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Bni-App", "1")
            setRequestProperty("X-Requested-With", "fetch")
            setRequestProperty("Cookie", cookies)
            setRequestProperty("User-Agent", "MemberPortalApp/${BuildConfig.VERSION_NAME}")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Only a 200 response records the signature; any other outcome lets the next call
            // retry.
            if (conn.responseCode == 200) {
                // Store the Set-Cookie headers of the response in the WebView cookie store.
                val setCookies = conn.headerFields
                    .filterKeys { it != null && it.equals("Set-Cookie", ignoreCase = true) }
                    .values
                    .flatten()
                for (sc in setCookies) {
                    // setCookie takes one cookie at a time, so each Set-Cookie value is stored
                    // separately.
                    CookieManager.getInstance().setCookie(ENDPOINT, sc)
                }
                // flush writes the cookie store to disk.
                CookieManager.getInstance().flush()
                prefs.edit().putString(KEY_SENT, signature)
                    .putLong(KEY_AT, System.currentTimeMillis()).apply()
            }
        } catch (e: Exception) {
            // best-effort: failures are ignored
        } finally {
            conn.disconnect()
        }
    }
}
