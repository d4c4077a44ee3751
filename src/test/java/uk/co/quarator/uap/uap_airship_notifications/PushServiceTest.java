/*
 * Checks under Robolectric that PushService is the app's Firebase messaging handler and forwards
 * both inputs. A new token reaches AirshipFirebaseIntegration, which saves it in the airship
 * preferences. A message reaches a pushNotificationReceived listener on the page and also the
 * notification shade. The second test first clears the application UAirship keeps, so
 * AirshipFirebaseIntegration returns early and nothing is shown.
 */
package uk.co.quarator.uap.uap_airship_notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.getcapacitor.Bridge;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import uk.co.quarator.cbeebiesgetcreative.TestApp;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AirshipFirebaseIntegration reads the title and alert keys into the notification's title and
     * text.
     */
    private final RemoteMessage message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
            .setMessageId("m1").addData("title", "Paint time").addData("alert", "New colours").build();

    @Test
    public void tokensGoToAirshipAndMessagesToThePageAndTheShade() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // resolveService returns null when the manifest declares no handler for this action, so a
        // missing declaration fails here with a NullPointerException.
        assertEquals(PushService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);

        Bridge bridge = TestApp.start().get().getBridge();
        // Registered before the message is handled, so the event has a listener to reach.
        String listener = TestApp.send(bridge, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onNewToken("device-token");
        // Only AirshipFirebaseIntegration.processNewToken writes this preference, so this shows
        // that onNewToken forwarded the token.
        assertEquals("device-token", app.getSharedPreferences("airship", Context.MODE_PRIVATE).getString("push_address", null));

        service.onMessageReceived(message);
        JSONObject received = TestApp.answer(bridge, listener).getJSONObject("data");
        assertEquals("m1", received.getString("id"));
        assertEquals("Paint time", received.getJSONObject("data").getString("title"));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Paint time", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New colours", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The small icon comes from UAirship.getNotificationIcon, so this holds only if takeOff
        // was given this drawable before the message arrived.
        assertEquals(R.drawable.push_notification_icon, shown.get(0).getSmallIcon().getResId());
    }

    @Test
    public void beforeAirshipStartsNothingIsShown() {
        // UAirship has no call that undoes takeOff, so reflection resets the field, and
        // getApplication then returns null.
        ReflectionHelpers.setStaticField(UAirship.class, "application", null); // a new process
        TestApp.startFirebase();
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(message);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
