package com.bratalix.boxinghub.data

import android.app.Activity
import com.bratalix.boxinghub.config.Prefs
import com.google.gson.JsonObject
import com.selvabex.checkdrequestmgr.CheckdRequestMgr
import org.json.JSONObject

/**
 * Talks to the scorecard API through CheckdRequestMgr. Requests run off the main thread and hand
 * the response text to the handler, which runs on that thread too: callers switch to the UI thread
 * themselves.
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
        CheckdRequestMgr.getRequest(activity, url, authHeaders(activity, false)) { success, message, body, code ->
            handler(success, message(success, message, body, code), code ?: 0, body)
        }
    }

    /**
     * noAuth is true only for the odds-changer login, which runs before the API has issued a token.
     */
    fun postRequest(activity: Activity, noAuth: Boolean, url: String, body: JsonObject?, handler: (Boolean, String?, Any?) -> Unit) {
        CheckdRequestMgr.postRequest(activity, url, JSONObject(body?.toString() ?: "{}"), authHeaders(activity, noAuth)) { success, message, answer, code ->
            handler(success, message(success, message, answer, code), answer)
        }
    }

    private fun authHeaders(activity: Activity, noAuth: Boolean): List<Pair<String, String>> =
        Prefs(activity).jwt?.takeUnless { noAuth }?.let { listOf(Pair("Authorization", "Bearer $it")) } ?: listOf()

    /**
     * Empty on success; else the answer's "message", or the connection's error when no answer came.
     */
    private fun message(success: Boolean, error: String?, body: Any?, code: Int?): String = when {
        success -> ""
        body == null -> error ?: "Request failed"
        else -> runCatching { JSONObject(body as String).optString("message") }.getOrNull()
            .takeUnless { it.isNullOrEmpty() } ?: "Request failed ($code)"
    }
}
