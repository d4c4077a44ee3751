/*
 * A Robolectric shadow for tests that name it in @Config. getInstance hands out a controller whose
 * setServiceWorkerClient stores the client in the static field, where the test reads it back.
 */
package uk.co.quarator.cbeebiesgetcreative;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part that Robolectric's WebView lacks: a controller that keeps the client it is given. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Static, so it holds the last client set.
     */
    static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
        };
    }
}
