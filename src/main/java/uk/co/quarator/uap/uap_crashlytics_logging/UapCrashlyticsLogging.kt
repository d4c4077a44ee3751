/*
 * Exposes Crashlytics to JavaScript as a Capacitor plugin named CrashlyticsLogging. Each method
 * reads its arguments from the PluginCall and checks them. It then hands the work to
 * UapCrashlytics or directly to FirebaseCrashlytics.getInstance(), and resolves or rejects the
 * call. crash, addLogMessage and recordException reject when message is absent, while log and
 * setKey skip missing or empty input but still resolve. Because log and setKey use the singleton
 * directly, an injected UapCrashlytics has no effect on them.
 */
package uk.co.quarator.uap.uap_crashlytics_logging

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.setCustomKeys

@CapacitorPlugin(name = "CrashlyticsLogging")
class UapCrashlyticsLogging(
    private val uapCrashlytics: UapCrashlytics = UapCrashlytics()
) : Plugin() {

    companion object {
        const val ERROR_MESSAGE_MISSING = "message must be provided."
    }

    override fun load() {
        // NO OP implementation of load
    }

    @PluginMethod
    fun log(call: PluginCall) {
        val value = call.getString("value")
        // Null or empty values are dropped silently, and the call resolves either way.
        if (!value.isNullOrEmpty()) {
            FirebaseCrashlytics.getInstance().log(value)
        }
        call.resolve()
    }

    @PluginMethod
    fun crash(call: PluginCall) {
        val message = call.getString("message")
        if (message == null) {
            call.reject(ERROR_MESSAGE_MISSING)
        } else {
            // Resolves first because crash throws, so nothing after it runs.
            call.resolve()
            uapCrashlytics.crash(message)
        }
    }

    @PluginMethod
    fun addLogMessage(call: PluginCall) {
        val message = call.getString("message")
        if (message == null) {
            call.reject(ERROR_MESSAGE_MISSING)
        } else {
            uapCrashlytics.addLogMessage(message)
            call.resolve()
        }
    }

    @PluginMethod
    fun recordException(call: PluginCall) {
        val message = call.getString("message")
        if (message == null) {
            call.reject(ERROR_MESSAGE_MISSING)
        } else {
            // Without a stacktrace the message-only overload is used, and it also writes the
            // message to the log.
            val stack = call.getArray("stacktrace", null)
            if (stack != null) {
                uapCrashlytics.recordException(message, stack)
            } else {
                uapCrashlytics.recordException(message)
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun setKey(call: PluginCall) {
        val key = call.getString("key")
        val value = call.getString("value")
        if (!key.isNullOrEmpty() && !value.isNullOrEmpty()) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKeys {
                key(key, value)
            }
        }
        call.resolve()
    }
}
