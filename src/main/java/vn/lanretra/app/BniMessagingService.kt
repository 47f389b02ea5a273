package vn.lanretra.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives Firebase Cloud Messaging pushes and hands the payload to PhoneAlerts.showPushed.
 * A new token is registered again through PushRegistrar.
 */
class BniMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Data payload fields win over the notification block; if both are absent the text is
        // empty.
        val title = message.data["title"] ?: message.notification?.title ?: ""
        val body = message.data["body"] ?: message.notification?.body ?: ""
        val link = message.data["link"] ?: ""
        // A missing or non-numeric id becomes 0.
        val id = message.data["id"]?.toIntOrNull() ?: 0
        PhoneAlerts.showPushed(applicationContext, id, title, body, link)
    }

    override fun onNewToken(token: String) {
        PushRegistrar.register(applicationContext, true)
    }
}
