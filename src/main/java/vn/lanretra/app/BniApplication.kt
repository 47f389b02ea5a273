package vn.lanretra.app

import android.app.Application
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic background poll for pending phone alerts (see NotificationWorker),
 * every 15 minutes while a network is connected. An existing schedule is updated in place
 * (UPDATE policy).
 */
class BniApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Allow the WebView to store cookies.
        CookieManager.getInstance().setAcceptCookie(true)
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequest.Builder(NotificationWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // The unique name keeps a single schedule across app starts instead of adding one per
        // launch.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "bni-phone-alerts",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
