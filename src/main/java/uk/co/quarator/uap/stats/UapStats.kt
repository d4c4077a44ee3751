/*
 * Exposes an EchoClient, held in echo, to JavaScript as the "Stats" Capacitor plugin. init must
 * succeed first: it checks four options, asks EchoFactory for a client and stores it. Every other
 * method except getDeviceId rejects while echo is null. Each method checks its own arguments
 * before it checks the client, so a call with missing arguments gets the missing-parameter
 * rejection even before init. Label objects from JavaScript are turned into string maps by
 * parseLabels before they reach the client.
 */
package uk.co.quarator.uap.stats

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import uk.co.quarator.echo.EchoClient

@CapacitorPlugin(name = "Stats")
class UapStats(
    private val echoFactory: EchoFactory = EchoFactory()
) : Plugin() {
    /**
     * Stays null until init succeeds; a later successful init replaces the client.
     */
    var echo: EchoClient? = null

    @PluginMethod
    fun init(call: PluginCall) {
        val appName = call.getString("appName")
        val destination = call.getString("destination")
        val debug = call.getBoolean("debug")
        val echoKey = call.getString("echoKey")

        // All four options are required, and a missing one rejects without touching echo.
        if (appName != null && destination != null && debug != null && echoKey != null) {
            val client = echoFactory.create(
                "$appName-android",
                context,
                destination,
                debug,
                activity,
                echoKey
            )
            when (client) {
                // A null client means the destination string matched no Destination id.
                null -> call.reject("Invalid Stats options provided")
                else -> {
                    echo = client
                    call.resolve()
                }
            }
        } else {
            call.reject("Must provide all Stats options")
        }
    }


    @PluginMethod
    fun getDeviceId(call: PluginCall) {
        // The device id is put unquoted into the JSON text, and if echo is null the template
        // inserts the text null.
        val res = JSObject("{\"deviceId\": ${echo?.deviceId}}")
        call.resolve(res)
    }

    @PluginMethod
    fun setCounterName(call: PluginCall) {
        val counterName = call.getString("counterName")
        val labels = call.getObject("labels")
        when {
            counterName != null && labels != null -> when (val echoClient = echo) {
                null -> call.reject("You must initialise Stats before using it")
                else -> {
                    // The counter name becomes the view event's name, and the parsed labels go
                    // with it.
                    echoClient.viewEvent(counterName, parseLabels(labels))
                    call.resolve()
                }
            }
            else -> call.reject("Required parameters were not supplied")
        }
    }

    @PluginMethod
    fun setProperties(call: PluginCall) {
        val labels = call.getObject("labels")
        when (labels) {
            null -> call.reject("Required parameters were not supplied")
            else -> when (val echoClient = echo) {
                null -> call.reject("You must initialise Stats before using it")
                else -> {
                    echoClient.addProperties(parseLabels(labels))
                    call.resolve()
                }
            }
        }
    }

    @PluginMethod
    fun removeProperties(call: PluginCall) {
        val labelKeys = call.getArray("labelKeys")
        when (labelKeys) {
            null -> call.reject("Required parameters were not supplied")
            else -> when (val echoClient = echo) {
                null -> call.reject("You must initialise Stats before using it")
                else -> {
                    echoClient.removeProperties(parseLabelKeys(labelKeys))
                    call.resolve()
                }
            }
        }
    }

    @PluginMethod
    fun sendUserAction(call: PluginCall) {
        val type = call.getString("type")
        val name = call.getString("name")
        val labels = call.getObject("labels")

        when {
            name != null && type != null && labels != null -> when (val echoClient = echo) {
                null -> call.reject("You must initialise Stats before using it")
                else -> {
                    val labs = parseLabels(labels)
                    // This is set after parsing, so it replaces any is_background value the caller
                    // supplied.
                    labs["is_background"] = "false"
                    echoClient.userActionEvent(type, name, labs)
                    call.resolve()
                }
            }
            else -> call.reject("Required parameters were not supplied")
        }
    }

    @PluginMethod
    fun setReferrerUrl(call: PluginCall) {
        val referrerUrl = call.getString("referrerUrl")
        when (referrerUrl) {
            null -> call.reject("Must provide referrerUrl")
            else -> when (val echoClient = echo) {
                null -> call.reject("You must initialise Stats before using it")
                else -> {
                    // The referrer is stored as a single property through the same addProperties
                    // path that setProperties uses.
                    echoClient.addProperties(hashMapOf("bbc_referrer_url" to referrerUrl))
                    call.resolve()
                }
            }
        }
    }

    companion object {
        /**
         * Every key in the object becomes a map entry, and any value for which getString returns
         * null is stored as an empty string, so the map never holds null.
         */
        fun parseLabels(labels: JSObject): HashMap<String, String> =
            labels.keys()
                .asSequence()
                .map { key -> key to (labels.getString(key) ?: "") }
                .toMap(HashMap())


        /**
         * Putting the keys in a set merges duplicate keys, so each one is passed to
         * removeProperties only once.
         */
        fun parseLabelKeys(labelKeys: JSArray): HashSet<String> =
            labelKeys.toList<String>().toHashSet<String>()


    }
}
