/*
 * A Capacitor plugin that fetches a URL over HTTP or HTTPS and saves the body in the app's files
 * directory under the given name. It answers the page with the saved file's absolute path, or
 * rejects with the error message.
 */
package uk.co.quarator.uap.filedownloader

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@CapacitorPlugin(name = "FileDownloader")
class UapFileDownloader : Plugin() {

    @PluginMethod
    fun download(call: PluginCall) {
        val url = call.getString("url")
        val fileName = call.getString("fileName")
        // If either option is missing, the call ends with a rejection and no connection is opened.
        if (url == null || fileName == null) {
            call.reject("url and fileName must be provided.")
            return
        }
        try {
            // Plugin calls run on Capacitor's own thread, so the download may block it.
            val connection = URL(url).openConnection() as? HttpURLConnection
                ?: throw IOException("Only HTTP and HTTPS urls can be downloaded: $url")
            try {
                // Reading responseCode sends the request. Any status outside 200 to 299, such as
                // 404, rejects with the code in the message, and no file is written.
                if (connection.responseCode !in 200..299) {
                    throw IOException("Download failed with HTTP ${connection.responseCode}: $url")
                }
                val file = File(context.filesDir, fileName)
                // An existing file with the same name is overwritten.
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                call.resolve(JSObject().put("path", file.absolutePath))
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            call.reject(e.message, e)
        }
    }
}
