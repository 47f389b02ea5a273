package vn.lanretra.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Runs in the background on a fixed interval (scheduled in BniApplication) and lets
 * PhoneAlerts poll for pending alerts.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        PhoneAlerts.poll(applicationContext)
        // Reporting success means WorkManager never applies retry backoff; a missed poll waits for
        // the next period.
        return Result.success()
    }
}
