/*
 * Stand-in for the Echo analytics client, whose collection server can't be had here. It builds each event as
 * the client would and "sends" it as one logcat line with the tag "Echo".
 */
package uk.co.quarator.echo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.EchoDebugLevel;
import uk.co.quarator.echo.util.EchoDebug;

public class EchoClient {
  private static final String TAG = "Echo";

  private final String appName;
  private final String destination;
  private final String deviceId;
  private final Map<String, String> properties = new HashMap<>();

  public EchoClient(String appName, ApplicationType applicationType, String counterName, Context context,
                    HashMap<String, String> config, BBCUser user, Application application) {
    this.appName = appName;
    this.destination = config.get("destination");
    String debug = config.get("debug");
    if (debug != null) {
      EchoDebug.level = EchoDebugLevel.valueOf(debug.toUpperCase(Locale.ROOT));
      EchoDebug.enable();
    }
    // Made once per install and kept, so every later client reports the same device.
    SharedPreferences preferences = context.getSharedPreferences("echo", Context.MODE_PRIVATE);
    String id = preferences.getString("device_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("device_id", id).apply();
    }
    this.deviceId = id;
  }

  public String getDeviceId() {
    return deviceId;
  }

  /** Labels that every later event carries, until removed. */
  public void addProperties(Map<String, String> labels) {
    properties.putAll(labels);
  }

  public void removeProperties(Set<String> keys) {
    properties.keySet().removeAll(keys);
  }

  public void viewEvent(String counterName, Map<String, String> labels) {
    Map<String, String> event = event("view", labels);
    event.put("counter_name", counterName);
    send(event);
  }

  public void userActionEvent(String type, String name, Map<String, String> labels) {
    Map<String, String> event = event("user_action", labels);
    event.put("action_type", type);
    event.put("action_name", name);
    send(event);
  }

  private Map<String, String> event(String eventType, Map<String, String> labels) {
    Map<String, String> event = new HashMap<>(properties);
    event.putAll(labels);
    event.put("event_type", eventType);
    event.put("app_name", appName);
    event.put("destination", destination);
    event.put("device_id", deviceId);
    return event;
  }

  private void send(Map<String, String> event) {
    String line = new JSONObject(event).toString();
    Log.i(TAG, line);
    EchoDebug.log(EchoDebugLevel.INFO, line, null);
  }
}
