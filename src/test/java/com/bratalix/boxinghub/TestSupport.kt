package com.bratalix.boxinghub

import android.content.Context
import android.os.Looper
import com.bratalix.boxinghub.config.Prefs
import com.selvabex.checkdconfig.setStoredStringKey
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * Shared by the tests: waits for the app's background requests, and signs in against the stub
 * backend (stubs/start.sh must be running) the way LandingActivity does.
 */
object TestSupport {
    const val kAuthUrl = "https://user-api.sample-backend.example/prod/"
    const val kApiUrl = "https://scorecard-api.example/prod/"

    /** Runs the main looper until cond holds; requests answer on their own threads meanwhile. */
    fun waitFor(timeoutMs: Long = 20000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Sends one JSON request to the stub backend and returns the answer's body. */
    fun call(method: String, url: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }

    /** Registers a new account with a unique e-mail and returns that e-mail (password "secret123"). */
    fun newAccount(prefix: String = "user"): String {
        val email = "$prefix${System.nanoTime()}@example.com"
        val answer = call("POST", kAuthUrl + "register", JSONObject()
            .put("firstname", "Test").put("lastname", "User").put("email", email).put("password", "secret123")
            .put("dob", "1990-01-01").put("terms", true).put("brand", "oc").put("source", "ob"))
        check(answer.optInt("code", -1) == 0) { "register failed: $answer" }
        return email
    }

    /** Signs in: the auth token and first name where the auth module keeps them, the API token and user id in Prefs. */
    fun signIn(context: Context, email: String = "known@example.com", password: String = "secret123") {
        val login = call("POST", kAuthUrl + "login", JSONObject().put("email", email).put("password", password)
            .put("brand", "oc").put("source", "ob"))
        val authToken = login.getString("token")
        context.setStoredStringKey("checkdauthjwt", authToken)
        context.setStoredStringKey("checkdauthfirstname", login.optString("firstname"))
        val api = call("POST", kApiUrl + "oddschanger/login", JSONObject().put("token", authToken))
        Prefs(context).jwt = api.getString("token")
        Prefs(context).userId = api.getInt("userid").toString()
    }
}
