/*
 * Hosts the app's Capacitor web view, registering five plugins and routing service-worker requests
 * through the bridge's local server. On each start it turns off the WebView cache and installs two
 * clients. The chrome client supplies a one-pixel video poster. The view client, when the render
 * process dies, snapshots system memory and sends it to Crashlytics as log lines plus a non-fatal
 * exception. The menu key is swallowed so it never reaches the activity's default handling.
 */
package uk.co.quarator.cbeebiesgetcreative;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import uk.co.quarator.uap.filedownloader.UapFileDownloader;
import uk.co.quarator.uap.mobilefullscreen.UapMobileFullscreen;
import uk.co.quarator.uap.stats.UapStats;
import uk.co.quarator.uap.uap_airship_notifications.UapAirshipNotifications;
import uk.co.quarator.uap.uap_crashlytics_logging.UapCrashlyticsLogging;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because BridgeActivity builds the bridge
        // there from the plugins registered so far.
        registerPlugin(UapAirshipNotifications.class);
        registerPlugin(UapFileDownloader.class);
        registerPlugin(UapMobileFullscreen.class);
        registerPlugin(UapStats.class);
        registerPlugin(UapCrashlyticsLogging.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the bridge normally exists when service-worker requests
        // arrive; the interceptor still checks for null.
        configureServiceWorker();
    }

    @Override
    public void onStart() {
        // These are captured before super.onStart so the client below can close over them; the one
        // MemoryInfo is refilled by getMemoryInfo each time the renderer goes.
        final WebView webView = getBridge().getWebView();
        final WebSettings webSettings = webView.getSettings();
        final ActivityManager activityManager = (ActivityManager) getBridge().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final MemoryInfo memoryInfo = new MemoryInfo();

        super.onStart();
        // LOAD_NO_CACHE makes the WebView load content from the network rather than its cache, and
        // is set again on every start.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Fresh clients are created on every onStart, replacing whatever clients the previous
        // start set.
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // A newly created ARGB_8888 bitmap has all pixels zero, so videos without a poster
                // show a single transparent pixel instead of the default poster.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        });

        // Memory issue tracking
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The superclass decides whether the loss is handled; the memory logging only adds
                // side effects and returns that result unchanged.
                boolean handled = super.onRenderProcessGone(view, detail);
                activityManager.getMemoryInfo(memoryInfo);
                Log.e("DidWeCrash", ">> Process gone");
                // RenderProcessGoneDetail.didCrash needs API 26, so below that only the Logcat
                // line is written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    generateMemoryStatsLog(memoryInfo, detail.didCrash());
                }
                return handled;
            }
        });
    }

    private void generateMemoryStatsLog(MemoryInfo memoryInfo, Boolean webViewCrashed) {
        // false means the renderer did not crash itself but was ended by the system, for example
        // to reclaim memory.
        String reason = (webViewCrashed) ? "webView crashed" : "system killed webView";
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("The WebView rendering has gone!");
        crashlytics.log("UAP:memoryInfo.availMem " + convertToMB(memoryInfo.availMem) + " MB");
        crashlytics.log("UAP:memoryInfo.lowMemory " + memoryInfo.lowMemory);
        crashlytics.log("UAP:memoryInfo.threshold " + convertToMB(memoryInfo.threshold) + " MB");
        crashlytics.log("UAP:memoryInfo.totalMem " + convertToMB(memoryInfo.totalMem) + " MB");
        // The log lines written just above are attached to this non-fatal report.
        crashlytics.recordException(new Throwable("onRenderProcessGone - " + reason));
    }

    private long convertToMB(long value) {
        // Integer division truncates twice, e.g. 1,610,612,736 bytes gives 1536 MB and 1,048,575
        // bytes gives 0.
        return value / 1024 / 1024;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the menu key as consumed, so it never reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void configureServiceWorker() {
        try {
            // If getting the controller or setting the client throws, the error is recorded and
            // the app carries on with no service-worker interceptor.
            ServiceWorkerController swController = ServiceWorkerController.getInstance();
            swController.setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    // Before the bridge or its local server exists, the default client behaviour
                    // returns null and the WebView loads the request itself.
                    if (bridge == null || bridge.getLocalServer() == null) {
                        return super.shouldInterceptRequest(request);
                    }

                    // Service-worker fetches are answered by the same local server as page
                    // requests, so they see the same app content.
                    return bridge.getLocalServer().shouldInterceptRequest(request);
                }
            });
        } catch (Exception ex) {
            // Record the failure instead of crashing the app
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Error configuring ServiceWorker." + ex.getMessage()));
        }
    }
}
