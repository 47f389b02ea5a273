/*
 * The package manager picks the activity from the manifest's intent filters rather than the code
 * naming it, so a link the manifest does not claim is reported instead of started.
 */
package vn.lanretra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric as Android would (README): the Application from the manifest,
 * then the activity that the launcher intent, or a VIEW intent for -Dlink=URL, resolves to.
 * Prints the URL that the WebView loads. Not part of the test suite (no *Test name).
 */
@RunWith(AppTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")
        val intent = if (link.isNullOrBlank()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        } else {
            // setPackage keeps resolution inside this app, so handlers in other packages are not
            // matched.
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        }
        val target = context.packageManager.resolveActivity(intent, 0)
        if (target == null) {
            println("No activity of ${context.packageName} opens $intent")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(target.activityInfo.name) as Class<out Activity>
        // Passing the intent lets the activity read the link through getIntent, and setup runs it
        // from create through resume.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        println("Started ${type.simpleName} with $intent")
        println("WebView loads: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
