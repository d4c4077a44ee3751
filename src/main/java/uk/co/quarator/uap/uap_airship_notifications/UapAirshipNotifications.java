/*
 * A Capacitor plugin whose only work is starting Airship when Capacitor loads it, using the app's
 * push notification drawable as the icon.
 */
package uk.co.quarator.uap.uap_airship_notifications;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.urbanairship.UAirship;

@CapacitorPlugin(name = "AirshipNotifications")
public class UapAirshipNotifications extends Plugin {

  @Override
  public void load() {
    // Airship is started here, so what PushService hands on reaches a started Airship.
    UAirship.takeOff(getActivity().getApplication(), R.drawable.push_notification_icon);
  }
}
