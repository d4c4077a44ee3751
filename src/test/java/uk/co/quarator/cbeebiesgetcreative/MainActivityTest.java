/*
 * Robolectric tests of the main activity as a whole, each started through TestApp.start so
 * Firebase and every Capacitor plugin come up as on a device. They check four things: the named
 * plugins are registered and answer the page, service worker requests are served from the local
 * bundle, the WebView is set up and a lost renderer is recorded to Crashlytics with memory
 * figures, and the menu key is consumed.
 */
package uk.co.quarator.cbeebiesgetcreative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithAllPluginsAndAnswersThePage() throws Exception {
        Bridge bridge = TestApp.start().get().getBridge();
        for (String plugin : new String[] {"MobileFullscreen", "Stats", "CrashlyticsLogging", "FileDownloader",
                "AirshipNotifications", "PushNotifications"}) {
            // The plugin name is the assertion message, so a failure names the missing plugin.
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        // A full round trip through the bridge: the call is posted as the page would post it, and
        // the answer's success flag must be true.
        assertTrue(TestApp.call(bridge, "CrashlyticsLogging", "log", "{\"value\":\"hello\"}").getBoolean("success"));
        // Robolectric's WebView has no service-worker controller: the failure is recorded and the app runs on.
        TestApp.crashlytics("event", "Error configuring ServiceWorker.");
    }

    @Test
    @Config(shadows = ShadowServiceWorkerController.class)
    public void serviceWorkerRequestsGoToTheLocalServer() throws Exception {
        // The shadow controller keeps the service worker client the app installs during start, so
        // the test can call it directly.
        TestApp.start();
        // Only getUrl and getMethod matter here; the other methods give the fixed answers of a
        // plain GET for a sub-resource.
        WebResourceResponse response = ShadowServiceWorkerController.client.shouldInterceptRequest(new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://localhost/index.html"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        assertEquals(200, response.getStatusCode());
        assertTrue(new String(response.getData().readAllBytes()).contains("The web app goes here."));
    }

    @Test
    @Config(shadows = ShadowServiceWorkerController.class)
    public void onStartSetsUpTheWebViewAndRecordsALostRenderer() throws Exception {
        MainActivity activity = TestApp.start().get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        // The default poster must be a 1 by 1 bitmap whose one pixel is 0, which is fully
        // transparent.
        Bitmap poster = shadowOf(webView).getWebChromeClient().getDefaultVideoPoster();
        assertEquals(1, poster.getWidth());
        assertEquals(1, poster.getHeight());
        assertEquals(0, poster.getPixel(0, 0));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Byte counts chosen to land on whole megabytes: 3221225472 / 1048576 = 3072, 268435456 /
        // 1048576 = 256 and 4294967296 / 1048576 = 4096, the figures the log is checked for below.
        memory.availMem = 3221225472L;
        memory.threshold = 268435456L;
        memory.totalMem = 4294967296L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // didCrash true is the crash case. Its memory lines and its event are read back from
        // Crashlytics' files by polling.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, rendererGone(true));
        String log = TestApp.crashlytics("userlog", "UAP:memoryInfo.totalMem 4096 MB");
        assertTrue(log, log.contains("UAP:memoryInfo.availMem 3072 MB") && log.contains("UAP:memoryInfo.threshold 256 MB"));
        TestApp.crashlytics("event", "onRenderProcessGone - webView crashed");
        // didCrash false is the case where the system ended the renderer, and it is recorded as a
        // different event.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, rendererGone(false));
        TestApp.crashlytics("event", "onRenderProcessGone - system killed webView");
    }

    private static RenderProcessGoneDetail rendererGone(boolean crashed) {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crashed; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    @Test
    public void menuKeyIsConsumed() {
        MainActivity activity = TestApp.start().get();
        // Menu returns true, meaning consumed. Another key, such as A, returns false.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
