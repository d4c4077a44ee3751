/*
 * Tests that the fullscreen plugin keeps the window immersive. After start, the decor view must
 * carry exactly the IMMERSIVE flags and get them back when the system clears them. At Android 8.1
 * and below, the flags stay cleared while the keyboard shows and return once it hides.
 */
package uk.co.quarator.uap.mobilefullscreen;

import static org.junit.Assert.*;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import uk.co.quarator.cbeebiesgetcreative.TestApp;

@RunWith(RobolectricTestRunner.class)
public class UapMobileFullscreenTest {
    /**
     * The exact set of flags expected. The tests compare for equality, so an extra or missing flag
     * fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Robolectric's SDK level when the test starts, put back after each test because the second
     * test overwrites it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void staysFullscreenWhenTheSystemClearsIt() {
        Window window = TestApp.start().get().getWindow();
        View decor = window.getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        assertNotEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decor.setSystemUiVisibility(0);
        // Dispatching the change is how the system reports that it cleared the flags.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void belowAndroidPFullscreenReturnsWhenTheKeyboardHides() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        View decor = TestApp.start().get().getWindow().getDecorView();
        // The height at start is the layout with no keyboard.
        int height = decor.getHeight();
        decor.setSystemUiVisibility(0);
        // The keyboard shows: the window's visible frame ends 800 px above the root view's bottom.
        decor.layout(0, 0, decor.getWidth(), height + 800);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // While the root extends past the visible frame, the flags stay cleared.
        assertEquals(0, decor.getSystemUiVisibility());
        decor.layout(0, 0, decor.getWidth(), height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Back at the start height, the layout listener restores every flag.
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
