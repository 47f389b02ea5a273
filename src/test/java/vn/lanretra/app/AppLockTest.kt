/*
 * Drives the app-lock feature of MainActivity under Robolectric. The page turns the lock on
 * through the JavaScript bridge, and a shadowed biometric prompt is then passed, failed or
 * cancelled. The tests check three results: the stored "enabled" flag, the state the activity
 * reports back to the page, and the cover drawn over the content. The helpers share the
 * application's "app_lock" preferences and the main looper. Every bridge call or prompt outcome is
 * followed by idle(), so posted callbacks run before the assertions. The @After hook resets the
 * prompt shadow so that one test's session cannot leak into the next.
 */
package vn.lanretra.app

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(AppTestRunner::class)
class AppLockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_lock", Context.MODE_PRIVATE)
    /**
     * Read fresh from preferences on each access, so it shows what the activity last committed; it
     * is false when nothing has been stored.
     */
    private val enabled get() = prefs.getBoolean("enabled", false)
    /**
     * commit() writes synchronously, so a launch() right after it already finds the lock stored as
     * on.
     */
    private fun storeLockOn() = prefs.edit().putBoolean("enabled", true).commit()
    /**
     * Makes the shadowed BiometricManager report whether authentication can be used, which decides
     * whether the lock can be offered or kept.
     */
    private fun sensor(usable: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(usable)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * setup() takes the activity through create, start and resume; the extra idle runs work posted
     * to the main looper during launch, such as opening the prompt.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    private fun webView(c: ActivityController<MainActivity>) = c.get().requireViewById<WebView>(R.id.webView)

    /** The cover's unlock button, or null when no cover is shown. */
    private fun cover(c: ActivityController<MainActivity>): Button? {
        // The cover is the last direct child group of the root that holds a TextView with the lock
        // heading text; lastOrNull yields null when no such group exists.
        val root = c.get().requireViewById<ViewGroup>(R.id.root)
        val column = root.children.lastOrNull { v -> v is ViewGroup && v.children.any { (it as? TextView)?.text == "Ứng dụng đang khóa" } }
        // single() demands exactly one Button in the cover column, so a cover with zero or two
        // buttons fails here instead of returning either.
        return (column as ViewGroup?)?.children?.filterIsInstance<Button>()?.single()
    }

    private fun appLock(c: ActivityController<MainActivity>, command: String) {
        // The bridge object is only typed as Any, so appLock(String) is looked up and invoked by
        // reflection; idle() then runs whatever the call posted.
        val bridge = shadowOf(webView(c)).getJavascriptInterface("BniApp")
        bridge.javaClass.getMethod("appLock", String::class.java).invoke(bridge, command)
        idle()
    }

    /**
     * The lock state reaches the page as evaluated JavaScript, so the last evaluated script is the
     * latest report.
     */
    private fun reported(c: ActivityController<MainActivity>) = shadowOf(webView(c)).lastEvaluatedJavascript

    @After
    fun resetPrompt() = ShadowBiometricPrompt.reset()

    @Test
    fun turnedOnByThePageItLocksTheNextLaunchUntilUnlocked() {
        sensor(true)
        val first = launch()
        appLock(first, "on")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertTrue(enabled)
        assertEquals(
            """window.bniAppLockState && window.bniAppLockState({"available":true,"enabled":true,"kind":"biometric"})""",
            reported(first),
        )
        // Destroying the first activity makes the next launch a fresh instance that reads the
        // stored flag.
        first.pause().stop().destroy()

        val second = launch()
        assertEquals("Mở khóa bằng khuôn mặt / vân tay", cover(second)!!.text)
        // Back while the cover is up moves the task to the background instead of reaching the
        // page.
        second.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(second.get()).isTaskMovedToBack)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertNull(cover(second))
    }

    @Test
    fun itRelocksOnlyAfterThirtySecondsAway() {
        sensor(true)
        storeLockOn()
        val c = launch()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // Stops the activity, advances the looper clock by millis, then restarts and resumes it,
        // so only the time spent away varies.
        fun away(millis: Long) {
            c.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
            c.restart().resume()
        }
        // 29,999 ms away keeps the page open and 30,000 ms brings the cover back, so exactly
        // thirty seconds already relocks.
        away(29_999)
        assertNull(cover(c))
        away(30_000)
        assertEquals(View.VISIBLE, cover(c)!!.visibility)
    }

    @Test
    fun aFailedOrCancelledPromptChangesNothing() {
        sensor(true)
        val c = launch()
        appLock(c, "on")
        // Ending the turn-on prompt with error code 7 must leave the flag off and report enabled
        // false.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "locked out")
        idle()
        assertFalse(enabled)
        assertTrue(reported(c).contains(""""enabled":false"""))
        appLock(c, "state")
        // A "state" command only reports and must not open a prompt.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        storeLockOn()
        val locked = launch()
        // Cancelling the launch prompt leaves the cover and its button in place; clicking the
        // button opens a new prompt.
        ShadowBiometricPrompt.cancelCurrentSession()
        idle()
        val unlock = cover(locked)!!
        unlock.performClick()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertNull(cover(locked))
        assertTrue(enabled)
    }

    @Test
    fun noUnlockMethodLeftSwitchesTheLockOff() {
        storeLockOn()
        // With a stored lock but no usable sensor, launch shows no cover and clears the flag; "on"
        // then reports unavailable with an empty kind.
        sensor(false)
        val c = launch()
        assertNull(cover(c))
        assertFalse(enabled)
        appLock(c, "on")
        assertEquals(
            """window.bniAppLockState && window.bniAppLockState({"available":false,"enabled":false,"kind":""})""",
            reported(c),
        )
    }
}
