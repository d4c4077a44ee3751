/*
 * Stand-in for the Zallavan analytics SDK's sender, whose server can't be had here: "sending" writes the
 * parameters as one logcat line with the tag "Zallavan".
 */
package zallavan.analytics;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public final class Zallavan {
    private Zallavan() {
    }

    public static void saveMediaData(Map<String, String> parameters) {
        Log.i("Zallavan", new JSONObject(parameters).toString());
    }

    public static void saveMediaDataAsync(Map<String, String> parameters) {
        new Thread(() -> saveMediaData(parameters)).start();
    }
}
