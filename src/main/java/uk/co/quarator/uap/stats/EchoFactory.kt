/*
 * Turns plain plugin options into an EchoClient. The destination string is matched by id to a
 * Destination value, and the remaining options are built into the string config map the client
 * takes. If no Destination id matches, create returns null instead of a client, and the caller
 * treats that as invalid options.
 */
package uk.co.quarator.uap.stats

import android.app.Activity
import android.content.Context
import uk.co.quarator.echo.BBCUser
import uk.co.quarator.echo.EchoClient
import uk.co.quarator.echo.enumerations.ApplicationType
import uk.co.quarator.echo.enumerations.Destination

class EchoFactory {
    fun create(
        appName: String,
        context: Context,
        destination: String,
        debug: Boolean,
        activity: Activity,
        echoKey: String
    ) = toDestinationEnum(destination)?.let {
        EchoClient(
            appName, ApplicationType.MOBILE_APP, "", context,
            toEchoConfig(it, debug, echoKey), emptyUser(), activity.application
        )
    }

    companion object {
        /**
         * Returns null when no Destination id equals the given string.
         */
        fun toDestinationEnum(destination: String) =
            Destination.values().find { it.id == destination }

        /**
         * A user whose flag is false and whose other fields are all null.
         */
        fun emptyUser() = BBCUser(false, null, null, null, null)

        fun toEchoConfig(destination: Destination, debug: Boolean, echoKey: String) =
            hashMapOf<String, String>().apply {
                this["destination"] = destination.toString()
                // Comscore is turned off for every client this factory builds.
                this["comscore.enabled"] = "false"
                if (debug) {
                    // When debug is false, the "debug" key is left out entirely.
                    this["debug"] = "info"
                }
                if (echoKey == "")
                    this["ukom.enabled"] = "false"
            }
    }
}
