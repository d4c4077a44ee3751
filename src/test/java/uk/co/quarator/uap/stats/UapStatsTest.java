/*
 * Tests the Stats plugin through the bridge, reading each event it sends back from the Echo log
 * tag as JSON. init must succeed before any other call. After it, counter names, properties, the
 * referrer and user actions appear as event fields, and removed properties stop appearing. The
 * last test calls the label parsers and the config builder directly.
 */
package uk.co.quarator.uap.stats;

import static org.junit.Assert.*;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgetcreative.TestApp;
import uk.co.quarator.echo.enumerations.Destination;

@RunWith(RobolectricTestRunner.class)
public class UapStatsTest {
    /**
     * The options every successful init here uses; appName "app" comes back in events as
     * "app-android".
     */
    private static final String INIT = "{\"appName\":\"app\",\"destination\":\"test\",\"debug\":false,\"echoKey\":\"key\"}";
    private Bridge bridge;

    @Before
    public void startApp() {
        bridge = TestApp.start().get().getBridge();
    }

    private JSONObject call(String method, String options) throws Exception {
        return TestApp.call(bridge, "Stats", method, options);
    }

    private String rejection(String method, String options) throws Exception {
        return call(method, options).getJSONObject("error").getString("message");
    }

    /**
     * The newest line under Echo is taken as the event just sent. events.get fails when nothing
     * was logged.
     */
    private static JSONObject lastEvent() throws Exception {
        List<String> events = TestApp.logs("Echo");
        return new JSONObject(events.get(events.size() - 1));
    }

    @Test
    public void initThenCountsAViewAndKeepsTheDeviceId() throws Exception {
        assertTrue(call("init", INIT).getBoolean("success"));
        // Each label becomes an event field of the same name, so page "1" is checked on the event.
        assertTrue(call("setCounterName", "{\"counterName\":\"home\",\"labels\":{\"page\":\"1\"}}").getBoolean("success"));
        JSONObject event = lastEvent();
        assertEquals("home", event.getString("counter_name"));
        assertEquals("1", event.getString("page"));
        assertEquals("app-android", event.getString("app_name"));
        // The device id stays the same across calls and is the one stamped on events.
        String id = call("getDeviceId", "{}").getJSONObject("data").getString("deviceId");
        assertEquals(id, call("getDeviceId", "{}").getJSONObject("data").getString("deviceId"));
        assertEquals(id, event.getString("device_id"));
    }

    @Test
    public void rejectsWhatItCannotSend() throws Exception {
        // A missing counterName is refused for the missing parameter even before init.
        assertEquals("Required parameters were not supplied", rejection("setCounterName", "{}"));
        // Each pair is a method and valid options, so the only reason left for a refusal is that
        // init has not run.
        for (String[] call : new String[][] {{"setCounterName", "{\"counterName\":\"home\",\"labels\":{}}"},
                {"setProperties", "{\"labels\":{}}"}, {"removeProperties", "{\"labelKeys\":[]}"},
                {"sendUserAction", "{\"type\":\"t\",\"name\":\"n\",\"labels\":{}}"}, {"setReferrerUrl", "{\"referrerUrl\":\"u\"}"}}) {
            // The method name is the assertion message, so a failure names the call.
            assertEquals(call[0], "You must initialise Stats before using it", rejection(call[0], call[1]));
        }
        // An unknown destination is refused as invalid options.
        assertEquals("Invalid Stats options provided", rejection("init", "{\"appName\":\"app\",\"destination\":\"nowhere\",\"debug\":false,\"echoKey\":\"\"}"));
        assertTrue(call("init", INIT).getBoolean("success"));
        // A second init without all options is refused, and the first init's settings stay: the
        // next event still says app-android.
        assertEquals("Must provide all Stats options", rejection("init", "{\"appName\":\"other\"}"));
        call("setCounterName", "{\"counterName\":\"home\",\"labels\":{}}");
        assertEquals("app-android", lastEvent().getString("app_name"));
    }

    @Test
    public void propertiesAndActionsReachTheEvents() throws Exception {
        call("init", INIT);
        call("setProperties", "{\"labels\":{\"p\":\"1\"}}");
        call("setReferrerUrl", "{\"referrerUrl\":\"https://example.org/\"}");
        call("sendUserAction", "{\"type\":\"click\",\"name\":\"play\",\"labels\":{\"is_background\":\"true\"}}");
        JSONObject action = lastEvent();
        // The page sent is_background "true", yet the event carries "false".
        assertEquals("false", action.getString("is_background"));
        assertEquals("click", action.getString("action_type"));
        assertEquals("play", action.getString("action_name"));
        assertEquals("1", action.getString("p"));
        // A referrer set earlier appears as a field on later events.
        assertEquals("https://example.org/", action.getString("bbc_referrer_url"));
        // Removing the keys drops both the property and the referrer field from later events.
        call("removeProperties", "{\"labelKeys\":[\"p\",\"bbc_referrer_url\"]}");
        call("setCounterName", "{\"counterName\":\"home\",\"labels\":{}}");
        assertFalse(lastEvent().has("p"));
        assertFalse(lastEvent().has("bbc_referrer_url"));
    }

    @Test
    public void parsesLabelsAndBuildsTheEchoConfig() throws Exception {
        // A null label value is parsed to an empty string.
        assertEquals(Map.of("a", "x", "n", ""), UapStats.Companion.parseLabels(new JSObject("{\"a\":\"x\",\"n\":null}")));
        // Duplicate keys collapse into a set.
        assertEquals(Set.of("a", "b"), UapStats.Companion.parseLabelKeys(new JSArray("[\"a\",\"a\",\"b\"]")));
        // The two cases differ in both debug and echoKey. Debug true with an empty key adds
        // debug=info and ukom.enabled=false, and comscore.enabled=false is in both.
        assertEquals(Map.of("destination", "TEST", "comscore.enabled", "false", "debug", "info", "ukom.enabled", "false"),
                EchoFactory.Companion.toEchoConfig(Destination.TEST, true, ""));
        assertEquals(Map.of("destination", "TEST", "comscore.enabled", "false"),
                EchoFactory.Companion.toEchoConfig(Destination.TEST, false, "key"));
    }
}
