/*
 * Firebase messaging service that hands new tokens and incoming messages to the Airship
 * integration.
 */
package uk.co.quarator.uap.uap_airship_notifications;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

public class PushService extends MessagingService {

  @Override
  public void onNewToken(String token) {
    AirshipFirebaseIntegration.processNewToken(getApplicationContext(), token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // The superclass handles the message first, so the Capacitor plugin sees it before Airship
    // processes it synchronously.
    super.onMessageReceived(message);

    AirshipFirebaseIntegration.processMessageSync(getApplicationContext(), message);
  }
}
