/*
 * Checks CheckdRequestMgr.getRequest end to end against the TestSupport backends. The test signs
 * in on the auth API, stores that token, trades it for an API token and then reads four URLs. Each
 * answer is reduced to one string: the success flag, the status, the thread the callback ran on
 * and the body's first JSON key.
 */
package com.selvabex.checkdrequestmgr

import android.app.Activity
import android.os.Looper
import com.bratalix.boxinghub.TestSupport
import com.selvabex.checkdconfig.setStoredStringKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Answers come back off the main thread with (success, message, body, status); headers replace the stored auth token. */
@RunWith(RobolectricTestRunner::class)
class CheckdRequestMgrTest {

    @Test
    fun answersCarryBodyAndStatus() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val auth = TestSupport.call("POST", TestSupport.kAuthUrl + "login",
            JSONObject().put("email", "known@example.com").put("password", "secret123")).getString("token")
        // Stored before any request; the last assertion sends no headers yet still expects 200
        // from the auth API.
        a.setStoredStringKey("checkdauthjwt", auth)
        // The auth token is exchanged for a separate API token, and only that one goes into the
        // Bearer header.
        val api = TestSupport.call("POST", TestSupport.kApiUrl + "oddschanger/login", JSONObject().put("token", auth)).getString("token")
        val headers = listOf(Pair("Authorization", "Bearer $api"))

        fun get(url: String, h: List<Pair<String, String>>?): String {
            var got: String? = null
            CheckdRequestMgr.getRequest(a, url, h) { success, _, body, status ->
                val thread = if (Looper.myLooper() == Looper.getMainLooper()) "main" else "background"
                // The first key is enough to tell the answers apart: a prediction body starts with
                // "prediction", error bodies with "message" and the auth user answer with "code".
                got = "$success $status $thread " + JSONObject(body as String).keys().next()
            }
            // getRequest answers asynchronously, so the helper blocks until the callback has set
            // got; only then is got!! non-null.
            TestSupport.waitFor { got != null }
            return got!!
        }
        assertEquals("true 200 background prediction", get(TestSupport.kApiUrl + "prediction/101", headers))
        // Same headers, other id: expected 404 with a message body.
        assertEquals("false 404 background message", get(TestSupport.kApiUrl + "prediction/102", headers))
        assertEquals("false 401 background message", get(TestSupport.kApiUrl + "prediction/101", null))
        assertEquals("true 200 background code", get(TestSupport.kAuthUrl + "user", null))
    }
}
