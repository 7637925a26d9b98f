/*
 * Firebase messaging callbacks: a new token is stored in Push.token and passed to MainActivity,
 * and each message's data becomes a notification.
 */
package uk.zenrezo.kurdtik;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushService extends FirebaseMessagingService {
    @Override public void onNewToken(String value) {
        Push.token = value;
        MainActivity.tokenChanged(value);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Push.show(this, message.getData());
    }
}
