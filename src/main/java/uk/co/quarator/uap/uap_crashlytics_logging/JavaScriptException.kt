/*
 * An exception for errors reported from the web page. It carries the page's message and, through
 * the second constructor, the page's stack frames.
 */
package uk.co.quarator.uap.uap_crashlytics_logging

import com.getcapacitor.JSArray
import org.json.JSONException

/**
 * An error raised in the page, recorded to Crashlytics with the page's message.
 */
class JavaScriptException(message: String) : Exception(message) {

    /**
     * Carries the page's stack instead of the native one: each frame, as the page's stack parser
     * gives it ({functionName, fileName, lineNumber, columnNumber}), becomes one element, in order.
     * A StackTraceElement has no column, so columnNumber is not kept.
     */
    @Throws(JSONException::class)
    constructor(message: String, stacktrace: JSArray) : this(message) {
        // Each element's class name is empty. A frame without functionName, fileName or lineNumber
        // makes getString or getInt throw JSONException.
        stackTrace = Array(stacktrace.length()) { i ->
            val frame = stacktrace.getJSONObject(i)
            StackTraceElement(
                "",
                frame.getString("functionName"),
                frame.getString("fileName"),
                frame.getInt("lineNumber")
            )
        }
    }
}
