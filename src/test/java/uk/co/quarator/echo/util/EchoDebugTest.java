/*
 * Robolectric tests of EchoDebug's static switches. When disabled, nothing reaches the ECHO tag.
 * When enabled, messages at or above the threshold level are logged, and error reports throw once
 * throwing on error is set. reset restores the shared static state after each test.
 */
package uk.co.quarator.echo.util;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgetcreative.TestApp;
import uk.co.quarator.echo.enumerations.EchoDebugLevel;

@RunWith(RobolectricTestRunner.class)
public class EchoDebugTest {

    @After
    public void reset() {
        EchoDebug.disable();
        EchoDebug.setThrowExceptionOnError(false);
        // ERROR is the threshold each test starts from.
        EchoDebug.level = EchoDebugLevel.ERROR;
    }

    @Test
    public void offDoesNothing() {
        EchoDebug.setThrowExceptionOnError(true);
        EchoDebug.reportError("e");
        EchoDebug.reportError(new IllegalStateException("e"), false);
        EchoDebug.log(EchoDebugLevel.ERROR, "e", null);
        EchoDebug.reportArgumentError("e");
        assertTrue(TestApp.logs("ECHO").isEmpty());
    }

    @Test
    public void onLogsFromTheThresholdAndThrowsWhenAsked() {
        EchoDebug.enable();
        EchoDebug.reportError("error");
        // INFO is below the ERROR threshold, so "below" is missing from the expected list.
        EchoDebug.log(EchoDebugLevel.INFO, "below", null);
        EchoDebug.log(EchoDebugLevel.ERROR, "at", null);
        EchoDebug.level = EchoDebugLevel.INFO;
        EchoDebug.log(EchoDebugLevel.INFO, "from info", null);
        EchoDebug.reportArgumentError("argument");
        assertEquals(List.of("error", "at", "from info", "argument"), TestApp.logs("ECHO"));

        EchoDebug.setThrowExceptionOnError(true);
        // Throwing applies only to errors; an INFO line is still just logged.
        EchoDebug.log(EchoDebugLevel.INFO, "info does not throw", null);
        assertThrows(RuntimeException.class, () -> EchoDebug.log(EchoDebugLevel.ERROR, "error", null));
        assertThrows(RuntimeException.class, () -> EchoDebug.reportError("error"));
        assertThrows(IllegalArgumentException.class, () -> EchoDebug.reportArgumentError("bad"));
        IllegalStateException cause = new IllegalStateException("own");
        // reportError with an exception rethrows that same instance, which assertSame checks.
        assertSame(cause, assertThrows(IllegalStateException.class, () -> EchoDebug.reportError(cause, false)));
    }
}
