package vn.lanretra.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LaunchTest {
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
        val foreign = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/events"))
        assertEquals("https://app.lanretra.vn/", launch(foreign))
    }
}
