/*
 * Wraps a FirebaseCrashlytics instance to log messages, record non-fatal exceptions and throw a
 * deliberate crash. A JavaScript stack array is turned into a JavaScriptException, and if that
 * array raises a JSONException a message-only exception is used instead.
 */
package uk.co.quarator.uap.uap_crashlytics_logging

import com.getcapacitor.JSArray
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.json.JSONException

class UapCrashlytics(private val crashlyticsInstance: FirebaseCrashlytics) {
    /**
     * Uses the shared Crashlytics singleton; the primary constructor lets another instance be
     * passed in.
     */
    constructor() : this(FirebaseCrashlytics.getInstance())

    fun crash(message: String) {
        throw RuntimeException(message)
    }

    fun addLogMessage(message: String) {
        crashlyticsInstance.log(message)
        // Asks Crashlytics to upload cached reports after each log line.
        crashlyticsInstance.sendUnsentReports()
    }

    fun recordException(message: String, stacktrace: JSArray) {
        crashlyticsInstance.recordException(getJavaScriptException(message, stacktrace))
    }

    fun recordException(message: String) {
        crashlyticsInstance.log(message)
        // The Throwable is created here, so its recorded stack trace starts in this method rather
        // than at the JavaScript caller.
        crashlyticsInstance.recordException(Throwable(message))
    }

    private fun getJavaScriptException(message: String, stacktrace: JSArray?): JavaScriptException {
        var exception: JavaScriptException
        if (stacktrace == null) {
            exception = JavaScriptException(message)
        } else {
            try {
                exception = JavaScriptException(message, stacktrace)
            } catch (e: JSONException) {
                System.err.println("Stacktrace is not parsable! " + e.message)
                exception = JavaScriptException(message)
            }
        }
        return exception
    }
}
