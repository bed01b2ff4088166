// Stand-in for the Facebook Android SDK's core types (not served here): only the members the app calls.
package com.facebook

import android.content.Intent

/** Results come straight from LoginManager, so there is nothing to forward here. */
class CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    object Factory {
        fun create() = CallbackManager()
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(loginResult: RESULT?)
    fun onCancel()
    fun onError(exception: FacebookException)
}

class FacebookException : RuntimeException()

class AccessToken(val token: String)
