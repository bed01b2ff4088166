// Stand-in for the Facebook Android SDK's login API (not served here): only the members the app calls.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken)

/**
 * Logging in posts to the main thread: onSuccess with token "fb-<nextEmail>",
 * or onCancel when [nextEmail] is null.
 */
class LoginManager private constructor() {
    /** The account the next log-in stands for; a test or start program sets it. */
    var nextEmail: String? = "fbuser@example.com"
    /** E-mail of the last successful log-in; null after logOut. */
    var loggedInAs: String? = null
        private set
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        this.callback = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>?) {
        val email = nextEmail
        Handler(Looper.getMainLooper()).post {
            val cb = callback ?: return@post
            if (email == null) cb.onCancel() else {
                loggedInAs = email
                cb.onSuccess(LoginResult(AccessToken("fb-$email")))
            }
        }
    }

    fun logOut() {
        loggedInAs = null
    }

    companion object {
        private val instance = LoginManager()
        @JvmStatic fun getInstance() = instance
    }
}
