package vn.lanretra.app

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Biometric / device-credential lock for the whole app. While locked, a full-screen cover is
 * placed on top of [root] until the user authenticates.
 *
 * The available unlock method is checked through [BiometricManager.canAuthenticate] on every use
 * rather than remembered, so if no method is available any more the stored flag is cleared and
 * the cover is removed on the next unlock attempt.
 */
class AppLock(
    private val activity: FragmentActivity,
    private val root: FrameLayout
) {
    private val prefs = activity.getSharedPreferences("app_lock", Context.MODE_PRIVATE)

    // How long the app may stay in the background before it locks again.
    private val gracePeriodMs = 30_000L

    // When onStop most recently fired, as [SystemClock.elapsedRealtime]. 0 = not currently
    // counting toward the grace window.
    private var stoppedAt = 0L

    // True while the cover is required; set on launch when the lock is enabled and after the
    // grace window runs out, cleared by a successful unlock.
    private var locked = false

    // Prevents a second prompt from being started while one is already showing.
    private var authenticating = false

    private var cover: View? = null
    private var unlockButton: Button? = null

    /** Whether the user has switched app lock on. */
    val isEnabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)

    private fun canAuthenticate(flags: Int): Boolean =
        BiometricManager.from(activity).canAuthenticate(flags) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Which kind of unlock is available on this device right now: "face", "fingerprint" or
     * "biometric" when a biometric is usable, "passcode" when only the device credential is,
     * and an empty string when nothing is.
     */
    val kind: String
        get() {
            if (canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                return when {
                    // Face sensors can only be told apart from API 29 on.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_FACE) &&
                        !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) -> "face"
                    // Fingerprint is reported only when no face sensor is known (API 29+). A
                    // device with both sensors falls through to "biometric".
                    activity.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) &&
                        !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) -> "fingerprint"
                    else -> "biometric"
                }
            }
            // Reached only when a weak biometric alone is unusable, so this succeeds only through
            // the device credential.
            if (canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)) return "passcode"
            return ""
        }

    /** Vietnamese label for the detected [kind], used in the prompt and on the lock screen. */
    private val kindLabel: String
        get() = when (kind) {
            "face" -> "khuôn mặt"
            "fingerprint" -> "vân tay"
            "biometric" -> "khuôn mặt / vân tay"
            else -> "mã khóa máy"
        }

    /** JS-bridge state for the web settings screen to render from. */
    fun stateJson(): String {
        val k = kind
        // kind is read once because each read queries BiometricManager again. Its values contain
        // no quotes, so plain interpolation yields valid JSON, e.g.
        // {"available":true,"enabled":false,"kind":"face"}.
        return """{"available":${k.isNotEmpty()},"enabled":$isEnabled,"kind":"$k"}"""
    }

    /**
     * Turn app lock on or off, but only after authenticating. Runs [done] once it resolves either
     * way. If there's no way to authenticate on this device, the lock is switched off and [done]
     * is called immediately.
     */
    fun setEnabled(on: Boolean, done: () -> Unit) {
        if (kind.isEmpty()) {
            prefs.edit().putBoolean(KEY_ENABLED, false).apply()
            done()
            return
        }
        // On cancel or error the stored flag is left as it was, but recents privacy is still
        // reapplied from the current flag and done still runs.
        authenticate(if (on) "Bật khóa ứng dụng" else "Tắt khóa ứng dụng") { ok ->
            if (ok) prefs.edit().putBoolean(KEY_ENABLED, on).apply()
            applyRecentsPrivacy()
            done()
        }
    }

    val isLocked: Boolean
        get() = locked

    /** Call from the activity's onCreate; locks right away when the lock is enabled. */
    fun onCreate() {
        applyRecentsPrivacy()
        if (isEnabled) {
            locked = true
            showCover()
        }
    }

    /**
     * Call from the activity's onStop. Stops caused by our own prompt (while [authenticating])
     * don't start the grace timer.
     */
    fun onStop() {
        if (authenticating) return
        stoppedAt = SystemClock.elapsedRealtime()
    }

    /** Call from the activity's onStart; locks again if the app was away longer than [gracePeriodMs]. */
    fun onStart() {
        if (!isEnabled || authenticating) return
        // stoppedAt of 0 means no stop was recorded, so nothing relocks. Example: stopped at
        // 100_000, started at 130_000 gives 30_000, which is not below 30_000, so it locks.
        if (stoppedAt > 0 && SystemClock.elapsedRealtime() - stoppedAt >= gracePeriodMs) {
            locked = true
        }
        // Reset so a later start with no stop in between is not measured against an old timestamp.
        stoppedAt = 0
        // locked may already be true from onCreate or a failed unlock, so the cover is raised
        // again even inside the grace window.
        if (locked) showCover()
    }

    /** Call from the activity's onResume; asks for an unlock while locked. */
    fun onResume() {
        if (!locked) return

        // Posted rather than called inline, so the prompt is shown after onResume returns.
        root.post { promptUnlock() }
    }

    private fun promptUnlock() {
        // Both the posted call from onResume and the button tap land here; a locked check and an
        // in-progress check keep them to one prompt.
        if (!locked || authenticating) return
        if (kind.isEmpty()) {
            prefs.edit().putBoolean(KEY_ENABLED, false).apply()
            locked = false
            hideCover()
            return
        }
        // On failure the app stays locked under the cover; the button retries.
        authenticate("Mở khóa BNI Excellence") { ok ->
            if (ok) {
                locked = false
                hideCover()
            }
        }
    }

    private fun authenticate(title: String, done: (Boolean) -> Unit) {
        // A second call while a prompt is showing returns without ever calling done.
        if (authenticating) return
        authenticating = true
        val executor = ContextCompat.getMainExecutor(activity)
        // No onAuthenticationFailed override: a rejected attempt keeps the prompt open, and only
        // an error, including cancel, ends it with false.
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                authenticating = false
                done(true)
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                authenticating = false
                done(false)
            }
        })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle("Dùng $kindLabel của bạn")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()
        // If starting the prompt throws, the flag is reset so later prompts are not blocked for
        // good, and the caller gets false.
        try {
            prompt.authenticate(info)
        } catch (_: Exception) {
            authenticating = false
            done(false)
        }
    }

    private fun applyRecentsPrivacy() {
        // Hide the app's content in the recents screen while the lock is enabled (API 33+ only).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.setRecentsScreenshotEnabled(!isEnabled)
        }
    }

    /**
     * Density-independent pixels to pixels, truncated: dp(32) at density 2.0 gives 64.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()

    private fun showCover() {
        // Built once and reused while shown; hideCover drops it, so the next lock builds a fresh
        // view.
        if (cover == null) {
            val column = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(32), dp(32), dp(32), dp(32))
                setBackgroundColor(Color.WHITE)
                isClickable = true // swallows taps rather than letting them reach the covered WebView
                isFocusable = true
            }
            column.addView(ImageView(activity).apply {
                setImageResource(R.mipmap.ic_splash_logo)
                layoutParams = LinearLayout.LayoutParams(dp(120), dp(120))
            })
            column.addView(TextView(activity).apply {
                text = "BNI Excellence"
                setTextColor(ContextCompat.getColor(activity, R.color.ink))
                textSize = 20f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
            })
            column.addView(TextView(activity).apply {
                text = "Ứng dụng đang khóa"
                setTextColor(ContextCompat.getColor(activity, R.color.muted))
                textSize = 15f
                gravity = Gravity.CENTER
                setPadding(0, dp(6), 0, dp(24))
            })
            column.addView(Button(activity).apply {
                text = "Mở khóa"
                setTextColor(Color.WHITE)
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(activity, R.color.bni_red)
                )
                setOnClickListener { promptUnlock() }
                unlockButton = this
            })
            root.addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            cover = column
        }
        // Refreshed on every show because the available unlock kind can change between locks.
        unlockButton?.text = "Mở khóa bằng $kindLabel"
        // Keeps the cover above any view added to root after it.
        cover?.bringToFront()
        cover?.visibility = View.VISIBLE
    }

    private fun hideCover() {
        // Removed rather than hidden, so a lingering invisible cover cannot catch taps.
        cover?.let { root.removeView(it) }
        cover = null
        unlockButton = null
    }

    companion object {
        private const val KEY_ENABLED = "enabled"
    }
}
