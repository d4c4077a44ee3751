/*
 * Drives the CrashlyticsLogging plugin through the Capacitor bridge and checks what each call
 * resolves or rejects with. It then reads back the user log, keys and recorded events through
 * TestApp.crashlytics. Each test starts the app afresh and empties TestApp.uncaught, which the
 * crash test reads from.
 */
package uk.co.quarator.uap.uap_crashlytics_logging;

import static org.junit.Assert.*;

import com.getcapacitor.Bridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgetcreative.TestApp;

@RunWith(RobolectricTestRunner.class)
public class UapCrashlyticsLoggingTest {
    /**
     * Two JavaScript stack frames in the shape recordException takes; the event check looks for
     * both function names and both file names.
     */
    private static final String FRAMES = "[{\"functionName\":\"drawShape\",\"fileName\":\"canvas.js\",\"lineNumber\":12,\"columnNumber\":3},"
            + "{\"functionName\":\"onTap\",\"fileName\":\"main.js\",\"lineNumber\":40,\"columnNumber\":9}]";
    private Bridge bridge;

    @Before
    public void startApp() {
        // The crash test takes the first entry of this shared list, so anything left from an
        // earlier test would be read instead.
        TestApp.uncaught.clear();
        bridge = TestApp.start().get().getBridge();
    }

    private JSONObject call(String method, String options) throws Exception {
        return TestApp.call(bridge, "CrashlyticsLogging", method, options);
    }

    @Test
    public void logsRecordsAndSetsKeys() throws Exception {
        assertTrue(call("log", "{\"value\":\"page shown\"}").getBoolean("success"));
        assertTrue(call("addLogMessage", "{\"message\":\"button pressed\"}").getBoolean("success"));
        assertTrue(call("recordException", "{\"message\":\"boom\",\"stacktrace\":" + FRAMES + "}").getBoolean("success"));
        assertTrue(call("setKey", "{\"key\":\"screen\",\"value\":\"paint\"}").getBoolean("success"));
        // The user log that holds the addLogMessage text also holds the log value, so both methods
        // write to the same log.
        assertTrue(TestApp.crashlytics("userlog", "button pressed").contains("page shown"));
        String event = TestApp.crashlytics("event", "boom");
        assertTrue(event, event.contains("JavaScriptException") && event.contains("drawShape") && event.contains("canvas.js")
                && event.contains("onTap") && event.contains("main.js"));
        assertTrue(TestApp.crashlytics("keys", "screen").contains("paint"));
    }

    @Test
    public void skipsEmptyValuesAndFallsBackToTheMessage() throws Exception {
        for (String method : new String[] {"addLogMessage", "recordException", "crash"}) {
            assertEquals(method, "message must be provided.", call(method, "{}").getJSONObject("error").getString("message"));
        }
        assertTrue(call("log", "{\"value\":\"\"}").getBoolean("success"));
        assertTrue(call("setKey", "{\"key\":\"empty\",\"value\":\"\"}").getBoolean("success"));
        assertTrue(call("setKey", "{\"key\":\"\",\"value\":\"keyless\"}").getBoolean("success"));
        call("setKey", "{\"key\":\"set\",\"value\":\"1\"}");
        call("recordException", "{\"message\":\"no stack\"}");
        call("recordException", "{\"message\":\"bad stack\",\"stacktrace\":[{\"functionName\":\"f\"}]}");

        String log = TestApp.crashlytics("userlog", "no stack");
        // (?s) lets .* cross line breaks, so this matches a digit, a space and a line break
        // anywhere, as in 12 followed by a space and a newline; no such sequence may appear.
        assertFalse(log, log.matches("(?s).*\\d \\n.*"));
        String keys = TestApp.crashlytics("keys", "set");
        // Neither an empty value nor an empty key is stored.
        assertFalse(keys, keys.contains("empty") || keys.contains("keyless"));
        TestApp.crashlytics("event", "no stack");
        // A frame with only functionName is still accepted, and the exception is still recorded as
        // a JavaScriptException.
        assertTrue(TestApp.crashlytics("event", "bad stack").contains("JavaScriptException"));
    }

    @Test
    public void crashResolvesThenEndsThePluginThread() throws Exception {
        assertTrue(call("crash", "{\"message\":\"page asked to crash\"}").getBoolean("success"));
        // Polls for up to 100 × 100 ms, ten seconds, because the crash comes on another thread
        // after the call has resolved.
        for (int i = 0; i < 100 && TestApp.uncaught.isEmpty(); i++) Thread.sleep(100);
        Throwable crash = TestApp.uncaught.get(0);
        while (crash.getCause() != null) crash = crash.getCause();
        // The innermost cause is compared, so the thrown message may arrive wrapped in other
        // throwables.
        assertEquals("page asked to crash", crash.getMessage());
    }
}
