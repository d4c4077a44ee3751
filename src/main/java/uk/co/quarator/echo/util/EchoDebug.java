/*
 * Static debug switches gate all error reporting: nothing happens unless DEBUG_ENABLED is true,
 * which enable() and disable() toggle. When setThrowExceptionOnError(true) is in effect, reported
 * errors become thrown exceptions; otherwise they are written to the Android error log under the
 * ECHO tag.
 */
package uk.co.quarator.echo.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import uk.co.quarator.echo.enumerations.EchoDebugLevel;

public final class EchoDebug {
  
  public static boolean DEBUG_ENABLED = false;
  /**
   * Threshold for log(): a message is emitted only when its level's ordinal is at least this
   * one's.
   */
  public static EchoDebugLevel level = EchoDebugLevel.ERROR;

  private static final String ECHO_TAG = "ECHO";
  private static boolean THROW_ON_ERROR = false;

  private EchoDebug() {}

  public static void reportError(String message) {
    if (DEBUG_ENABLED) {
      if (THROW_ON_ERROR){
        throw new RuntimeException(ECHO_TAG + ": " + message);
      } else {
        Log.e(ECHO_TAG, message);
      }
    }
  }

  public static void reportError(RuntimeException e, boolean ignore) {
    if (!DEBUG_ENABLED) {
      return;
    }

    if (THROW_ON_ERROR){
      throw e;
    } else {
      // The stack trace is rendered into a string so the whole trace reaches Log.e as one entry.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      Log.e(ECHO_TAG, sw.toString());
    }
  }

  public static void log(EchoDebugLevel messageLevel, String message, Throwable error) {
    if (!DEBUG_ENABLED) {
      return;
    }

    // This comparison relies on the declaration order of EchoDebugLevel constants.
    if(messageLevel.ordinal() >= level.ordinal()){
      Log.e(ECHO_TAG, message);

      // Only ERROR messages throw; lower levels are just logged even with throwing enabled.
      if (THROW_ON_ERROR && messageLevel == EchoDebugLevel.ERROR) {
        throw new RuntimeException(ECHO_TAG + ": " + message);
      }
    }
  }

  public static void reportArgumentError(String message) {
    if (DEBUG_ENABLED) {
      if (THROW_ON_ERROR){
        throw new IllegalArgumentException(ECHO_TAG + ": " + message);
      } else {
        Log.e(ECHO_TAG, message);
      }
    }
  }

  public static void disable() {
    DEBUG_ENABLED = false;
  }

  public static void enable() {
    DEBUG_ENABLED = true;
  }

  public static void setThrowExceptionOnError(boolean enabled) {
    THROW_ON_ERROR = enabled;
  }
}
