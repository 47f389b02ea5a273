/*
 * Checks what MainActivity does when it first starts. It checks which URL the WebView loads for a
 * launcher intent or a view link, and that the notification permission is requested. It also
 * checks how applied window insets set the heights of the status-bar and navigation-bar scrims.
 */
package vn.lanretra.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LaunchTest {
    /**
     * Builds and sets up a new activity for the intent and returns the last URL its WebView was
     * asked to load, or null if none.
     */
    private fun launch(intent: Intent): String? {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun launchLoadsHomeOrTheAppLink() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        assertEquals("https://app.lanretra.vn/", launch(launcher))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.lanretra.vn/events"))
        assertEquals("https://app.lanretra.vn/events", launch(link))
        // A view link to another host is not loaded; the activity falls back to the home page.
        val foreign = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/events"))
        assertEquals("https://app.lanretra.vn/", launch(foreign))
    }

    @Test
    fun launchAsksForNotificationsAndSizesTheScrimsFromInsets() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Dispatches hand-built insets to the root view and reads back the two scrim heights that
        // the insets listener set.
        fun apply(bars: Insets, cutout: Insets, keyboard: Insets): Pair<Int, Int> {
            val insets = WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
                .setInsets(WindowInsetsCompat.Type.displayCutout(), cutout)
                .setInsets(WindowInsetsCompat.Type.ime(), keyboard)
                .build()
            ViewCompat.dispatchApplyWindowInsets(activity.requireViewById(R.id.root), insets)
            return activity.requireViewById<View>(R.id.statusBarScrim).layoutParams.height to
                activity.requireViewById<View>(R.id.navBarScrim).layoutParams.height
        }
        // The top scrim takes 32, the larger of the bars' 24 and the cutout's 32; the bottom takes
        // the bars' 48.
        assertEquals(32 to 48, apply(Insets.of(0, 24, 0, 48), Insets.of(0, 32, 0, 0), Insets.NONE))
        // A 300 keyboard inset raises the bottom scrim to 300 over the bars' 48, while the top
        // returns to the bars' 24.
        assertEquals(24 to 300, apply(Insets.of(0, 24, 0, 48), Insets.NONE, Insets.of(0, 0, 0, 300)))
    }
}
