package com.bratalix.boxinghub.data

import android.app.Activity
import com.bratalix.boxinghub.config.Prefs
import com.google.gson.JsonObject
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Talks to the scorecard API. Requests run off the main thread and hand the response text to the
 * handler, which runs on that thread too: callers switch to the UI thread themselves.
 */
object RequestManager {
    enum class Environments(val raw: String) {
        EProduction("prod"),
        EDevelopment("dev")
    }

    val kEnivronment = Environments.EProduction

    private val kBaseUrl = "https://scorecard-api.example/" + kEnivronment.raw + "/"

    enum class Endpoints(private val path: String) {
        ENewsfeedEndpoint("newsfeed"),
        EFavsEndpoint("favourites"),
        EOffersEndpoint("offers"),
        EFightnightsEndpoint("fightnights/%s"),
        EFightCardEndpoint("fightcard/%d"),
        EFightEndpoint("fight/%d"),
        EFightScorecardEndpoint("scorecard/%d"),
        EFightVoteEndpoint("vote/%d"),
        ECredentialsEndpoint("credentials"),
        EOddsChangerLoginEndpoint("oddschanger/login");

        val url: String
            get() = kBaseUrl + path
    }

    val kFighterImagesUri = kBaseUrl + "images/fighters/%d.png"
    val kFightnightImgagesUri = kBaseUrl + "images/fightnights/%d.png"
    val kJudgeImgagesUri = kBaseUrl + "images/judges/%d.png"
    val kChannelUri = kBaseUrl + "images/channels/%s.png"

    fun getRequest(activity: Activity, url: String, handler: (Boolean, String, Int, Any?) -> Unit) {
        val jwt = Prefs(activity).jwt
        thread {
            val response = send("GET", url, null, jwt)
            handler(response.success, response.message, response.code, response.body)
        }
    }

    /**
     * noAuth is true only for the odds-changer login, which runs before the API has issued a token.
     */
    fun postRequest(activity: Activity, noAuth: Boolean, url: String, body: JsonObject?, handler: (Boolean, String?, Any?) -> Unit) {
        val jwt = if (noAuth) null else Prefs(activity).jwt
        thread {
            val response = send("POST", url, body?.toString(), jwt)
            handler(response.success, response.message, response.body)
        }
    }

    private class Response(val success: Boolean, val message: String, val code: Int, val body: String?)

    private fun send(method: String, url: String, body: String?, jwt: String?): Response {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            jwt?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { stream -> stream.write(it.toByteArray()) }
            }
            val code = connection.responseCode
            val success = code in 200..299
            val text = (if (success) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            connection.disconnect()
            val message = if (success) "" else
                runCatching { JSONObject(text ?: "").optString("message") }.getOrNull()
                    .takeUnless { it.isNullOrEmpty() } ?: "Request failed ($code)"
            Response(success, message, code, text)
        } catch (ex: Exception) {
            Response(false, ex.localizedMessage ?: ex.toString(), 0, null)
        }
    }
}
