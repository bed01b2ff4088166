package com.selvabex.checkdrequestmgr

import android.app.Activity
import com.selvabex.checkdconfig.getStoredStringKey
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Sends JSON requests off the main thread and calls back there with (success, message, body,
 * HTTP status code): success means a 2xx answer; the body is handed on for other answers too and
 * is null only when no answer came. Calls without headers are the auth API's and carry the stored
 * auth token (or the temporary one while a profile is being completed).
 */
object CheckdRequestMgr {
    fun getRequest(activity: Activity, url: String, headers: List<Pair<String, String>>? = null, handler: (Boolean, String?, Any?, Int?) -> Unit) =
        send(activity, "GET", url, null, headers, handler)

    fun postRequest(activity: Activity, url: String, body: JSONObject, headers: List<Pair<String, String>>? = null, handler: (Boolean, String?, Any?, Int?) -> Unit) =
        send(activity, "POST", url, body, headers, handler)

    fun putRequest(activity: Activity, url: String, body: JSONObject, headers: List<Pair<String, String>>? = null, handler: (Boolean, String?, Any?, Int?) -> Unit) =
        send(activity, "PUT", url, body, headers, handler)

    fun deleteRequest(activity: Activity, url: String, body: JSONObject, handler: (Boolean, String?, Any?, Int?) -> Unit) =
        send(activity, "DELETE", url, body, null, handler)

    private fun send(activity: Activity, method: String, url: String, body: JSONObject?, headers: List<Pair<String, String>>?,
                     handler: (Boolean, String?, Any?, Int?) -> Unit) {
        val requestHeaders = headers ?: (activity.getStoredStringKey("checkdauthjwt") ?: activity.getStoredStringKey("checkdauthtempjwt"))
            ?.let { listOf(Pair("Authorization", "Bearer $it")) } ?: listOf()
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Accept", "application/json")
                requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
                body?.let {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { stream -> stream.write(it.toString().toByteArray()) }
                }
                val code = connection.responseCode
                val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                val message = connection.responseMessage
                connection.disconnect()
                handler(code in 200..299, message, text, code)
            } catch (ex: Exception) {
                handler(false, ex.localizedMessage, null, null)
            }
        }
    }
}
