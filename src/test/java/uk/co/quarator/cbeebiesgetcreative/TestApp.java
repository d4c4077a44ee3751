/*
 * Helpers shared by the Robolectric tests. start brings Firebase up as its content provider would,
 * then builds MainActivity through its lifecycle. send, call and answer play the page's side of
 * the Capacitor bridge: they post a message to the androidBridge interface and poll the evaluated
 * JavaScript for the matching fromNative reply. logs and crashlytics read back what the app wrote
 * to logcat and to Crashlytics' session files.
 */
package uk.co.quarator.cbeebiesgetcreative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does, and talks to it as the page does. */
public final class TestApp {
    /** What ended a thread: Crashlytics hands a fatal on to this handler, set before it starts. */
    public static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /**
     * Only ever incremented, so each call sent gets a new id: t1, then t2.
     */
    private static int callbackId;

    private TestApp() {}

    /** Firebase as its content provider starts it, then MainActivity with all its plugins. */
    public static ActivityController<MainActivity> start() {
        // Firebase comes first, so Crashlytics is running before MainActivity starts.
        startFirebase();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static void startFirebase() {
        Application app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // bindService to this service returns false under Robolectric.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"));
        // Clears the FirebaseApp instances a previous test made, so the provider can initialise
        // the default app again.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // Crashlytics 19.3.0 writes log lines on its disk worker while its common worker reads them into
        // the next event, and drops the event when it reads a line half written. One worker keeps them in order.
        Object workers = ReflectionHelpers.getField(ReflectionHelpers.getField(FirebaseCrashlytics.getInstance(), "core"), "crashlyticsWorkers");
        ReflectionHelpers.setField(workers, "diskWrite", ReflectionHelpers.getField(workers, "common"));
    }

    /** Sends a call the way the page does; returns the id that its answers carry. */
    public static String send(Bridge bridge, String plugin, String method, String options) {
        String id = "t" + ++callbackId;
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // options is inserted unquoted and must be JSON text. For example:
        // {"type":"message","callbackId":"t1","pluginId":"Stats","methodName":"init","options":{...}}.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and returns its answer: success, and data or error. */
    public static JSONObject call(Bridge bridge, String plugin, String method, String options) throws Exception {
        return answer(bridge, send(bridge, plugin, method, options));
    }

    /** Waits for the answer with this callback id (plugins answer from Capacitor's own thread). */
    public static JSONObject answer(Bridge bridge, String id) throws Exception {
        ShadowWebView webView = shadowOf(bridge.getWebView());
        // 500 rounds of about 10 ms give a plugin roughly five seconds to answer.
        for (int i = 0; i < 500; i++) {
            // Idling the main looper runs the work posted to it, including the script evaluation
            // that carries the answer.
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            // Each round checks only the most recent script, which must be a fromNative call
            // carrying this id.
            if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The text between the first ( and the last ) is the answer's JSON.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + id);
    }

    /** The messages logged under this tag. */
    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Waits until Crashlytics keeps a file whose name starts with prefix and which holds text; returns it. */
    public static String crashlytics(String prefix, String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path sessions = new File(app.getFilesDir(), ".crashlytics.v3/" + app.getPackageName()).toPath();
        // 100 rounds of 100 ms allow about ten seconds.
        for (int i = 0; i < 100; i++) {
            try (Stream<Path> s = Files.walk(sessions)) { // Crashlytics renames files as it writes them
                for (Path p : s.filter(p -> p.getFileName().toString().startsWith(prefix)).collect(Collectors.toList())) {
                    // ISO_8859_1 maps every byte to one char, so binary parts of the file decode
                    // without error and ASCII text is still found.
                    String content = new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
                    if (content.contains(text)) return content;
                }
            } catch (IOException | UncheckedIOException notYet) {
                // not written yet, or moved while read
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Crashlytics kept no " + prefix + " with " + text);
    }
}
