/*
 * Runs sign-in, registration, Facebook and Twitter login, sign-out, password reset, password
 * change, profile update and account deletion against the endpoints in cam_Endpoints, and tells
 * registered observers when the auth state or profile changes. Most operations show the activity's
 * loading view, check connectivity, build a JSON body (often with brand and source from authModel)
 * and send it through CheckdRequestMgr. The reply then goes through handleResponse, which parses
 * it, dismisses the loading view and hands it to one handler per operation. Each handler switches
 * on the reply's code: authorise stores the JWT and first name, and unauthorise clears the stored
 * keys and signs out of Facebook; both notify observers. authModel must be assigned before any
 * call that reads it.
 */
package com.selvabex.checkdauthmgr

import android.content.Context
import android.content.Intent
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdauthmgr.data.AuthInitModel
import com.selvabex.checkdauthmgr.data.RegistrationResponse
import com.selvabex.checkdauthmgr.data.SignInResponse
import com.selvabex.checkdauthmgr.data.TwitterSignInResponse
import com.selvabex.checkdauthmgr.data.TwitterTokenResponse
import com.selvabex.checkdauthmgr.data.UpdateResponse
import com.selvabex.checkdauthmgr.data.UserProfile
import com.selvabex.checkdauthmgr.data.UserProfileResponse
import com.selvabex.checkdauthmgr.data.cam_Endpoints
import com.selvabex.checkdauthmgr.utils.alertDialog
import com.selvabex.checkdconfig.hasNetworkConnection
import com.selvabex.checkdconfig.removeStoredKey
import com.selvabex.checkdconfig.setStoredStringKey
import com.selvabex.checkdconfig.showToast
import com.selvabex.checkdrequestmgr.CheckdRequestMgr
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson
import org.json.JSONObject

/**
 * A single process-wide instance, so the observer list and authModel are shared by every caller
 * and every cam_AuthActivity that uses it.
 */
object CheckdAuthMgr {

    //region Setup

         interface AuthObserver{
            /**
             * authorise calls this with true and the user id from the server reply. unauthorise
             * calls it with false and null, even when nobody was signed in.
             */
            fun authStatusChanged(signedIn:Boolean, userId: String?)
            /**
             * Has an empty default body, so observers need only override it if they care; it is
             * called only after a successful profile update.
             */
            fun profileUpdated()   { } //default
        }

        /**
         * Holds strong references until removeObs is called. The notify loops iterate this
         * ArrayList directly, so an observer that adds or removes observers from inside its
         * callback changes the list mid-iteration, which the ArrayList iterator reports with
         * ConcurrentModificationException.
         */
        private var authObservers = ArrayList<AuthObserver>()

        fun addObs(obs: AuthObserver){
            // Removing first keeps each observer in the list at most once, so adding the same
            // observer twice still gives one notification per event.
            removeObs(obs)
            authObservers.add(obs)
        }
        fun removeObs(obs: AuthObserver){
            // Removing an observer that was never added leaves the list unchanged.
            authObservers.remove(obs)
        }

    /**
     * Supplies brand, source and twitterCallback for request bodies; reading it before assignment
     * throws UninitializedPropertyAccessException.
     */
    lateinit var authModel: AuthInitModel
    //endregion

    //region Access

        fun authOperation(context: Context){
            val intent = Intent(context, cam_AuthActivity::class.java)
            // With SINGLE_TOP and CLEAR_TOP together, an existing cam_AuthActivity in the task is
            // brought forward, and the activities above it are finished, rather than a second copy
            // being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            context.startActivity(intent)
        }

        fun unauthorise(context: Context){
            // Clears the session JWT, cached first name, cached email and the temporary JWT left
            // by an incomplete-profile sign-in; no server call is made here.
            context.removeStoredKey("checkdauthjwt")
            context.removeStoredKey("checkdauthfirstname")
            context.removeStoredKey("checkdauthemailaddress")
            context.removeStoredKey("checkdauthtempjwt")

            //facebook
            LoginManager.getInstance().logOut()

            // Observers are told after the keys are cleared, so any that read stored values at
            // that point see the signed-out state.
            for(obs in authObservers){
                obs.authStatusChanged(false,null)
            }

        }

    //endregion

    //region Authorization Management

    internal fun getUserProfile(activity: cam_AuthActivity, callback: (code:Int, message:String?, profile:UserProfile?) -> Unit){
        // Offline, this returns before showing the loading view and never calls the callback, so
        // the caller gets no result at all.
        if (!activity.hasNetworkConnection()){ return }

        activity.showLoadingView()

        val url = cam_Endpoints.userURL
        CheckdRequestMgr.getRequest(activity, url) { success, statusCode, responseData, headers ->

            val response = Gson().fromJson(responseData.toString(), UserProfileResponse::class.java)
            // The callback runs only when the response carries a code. A failed request has no
            // body, so no response either. The loading view is dismissed afterwards either way.
            response?.code?.let { callback(it, response.message,response.profile) }

            // Dismissed after the callback, whether or not the callback ran.
            activity.dismissLoadingView()
        }
    }

    /**
     * Caller supplies both the URL and the body, and the result is handled like a linked-account
     * sign-in, by handleCheckdLoginComplete.
     */
    internal fun manualSignIn( activity: cam_AuthActivity, obj: JSONObject, url: String){
        activity.showLoadingView()

        // The loading view was shown before this check, so the offline path must dismiss it
        // itself; the same order recurs in the methods below.
        if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

        CheckdRequestMgr.postRequest(activity, url, obj) { success, statusCode, responseData, headers ->
            handleResponse(activity, success,responseData) { activity, responseData ->
                handleCheckdLoginComplete(activity,responseData)
            }
        }

    }

    /**
     * Identical to completeReg apart from the caller-chosen URL and body; both end in
     * handleCheckdRegistrationComplete.
     */
    internal fun manualReg( activity: cam_AuthActivity, obj: JSONObject, url: String){
        activity.showLoadingView()

        if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

        CheckdRequestMgr.postRequest(activity, url, obj) { success, statusCode, responseData, headers ->
            handleResponse(activity, success,responseData) { activity, responseData ->
                handleCheckdRegistrationComplete(activity,responseData)
            }
        }

    }

    /**
     * Sends the registration completion to the caller's URL, with the same reply handling as
     * manualReg.
     */
    internal fun completeReg( activity: cam_AuthActivity, obj: JSONObject, url: String){
        activity.showLoadingView()

        if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

        CheckdRequestMgr.postRequest(activity, url, obj) { success, statusCode, responseData, headers ->
            handleResponse(activity, success,responseData) { activity, responseData ->
                handleCheckdRegistrationComplete(activity,responseData)
            }
        }

    }

    internal fun signOut(activity: cam_AuthActivity){

        // Shows a confirmation dialog; nothing is sent or cleared until the user answers.
        activity.alertDialog(activity.getString(R.string.cam_sign_out_btn),
            activity.getString(R.string.cam_areyousureyouwanttosignout),
            activity.getString(R.string.cam_yes), null,
            activity.getString(R.string.cam_no), true) {
            // A null result or false (the No button) both abort, so only an explicit true signs
            // out.
            if (it == null){return@alertDialog } else if (!it){return@alertDialog }

            // Send logout request (while the token is still stored, so the request carries it)
            CheckdRequestMgr.postRequest(activity, cam_Endpoints.logoutURL,
                JSONObject()) { _, _, _, _ ->  }

            //Sign out
            unauthorise(activity)

        }
    }

    /**
     * Sends email, brand and source to the forgot-password endpoint; the outcome is shown by
     * handleCheckdForgotPassword.
     */
    internal fun sendPasswordReminder(activity: cam_AuthActivity, email: String){
        activity.showLoadingView()

        if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

        val obj = JSONObject()
        obj.put("email", email)
        obj.put("brand", authModel.brand)
        obj.put("source", authModel.source)

        CheckdRequestMgr.postRequest(activity, cam_Endpoints.forgotPasswordURL, obj) { success, statusCode, responseData, headers ->
            handleResponse(activity, success,responseData) { activity, responseData ->
                handleCheckdForgotPassword(activity,responseData)
            }
        }

    }

    //endregion

    //region Social

        internal fun twitterLogin(activity: cam_AuthActivity) {
            // Step one of the Twitter flow: the server returns an authorisation URL,
            // handleTwitterTokenResponse opens it, and handleTwitterResponse finishes with the
            // returned token and verifier.
            activity.showLoadingView()

            if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

            val obj = JSONObject()
            obj.put("brand", authModel.brand)
            obj.put("source", authModel.source)
            obj.put("provider", "twitter")
            // The callback URL from authModel is passed as oauth_callback.
            obj.put("oauth_callback", authModel.twitterCallback)

            CheckdRequestMgr.postRequest(activity, cam_Endpoints.twitterLoginURL,
                obj) { success, statusCode, responseData, headers ->

                handleResponse(activity, success,responseData) { activity, responseData ->
                    handleTwitterTokenResponse(activity,responseData)}
            }


        }

        /**
         * Sends the Facebook SDK access token to the shared social login endpoint; unlike the
         * other calls there is no connectivity check before the request.
         */
        internal fun facebookLogin(activity: cam_AuthActivity, loginResult: LoginResult) {
            activity.showLoadingView()

            val obj = JSONObject()
            obj.put("token", loginResult.accessToken.token)
            obj.put("brand", authModel.brand)
            obj.put("source", authModel.source)
            obj.put("platform", "Android")
            obj.put("provider", "facebook")

            CheckdRequestMgr.postRequest(activity, cam_Endpoints.socialLoginURL,
                obj) { success, statusCode, responseData, headers ->

                handleResponse(activity, success,responseData) { activity, responseData ->
                    handleFacebookLogin(activity,responseData) }

            }
        }

        /**
         * Step two of the Twitter flow: exchanges the oauth token, plus the verifier when present,
         * for a session.
         */
        internal fun handleTwitterResponse(activity: cam_AuthActivity, token: String,
                                               verifier: String? = null) {
            activity.showLoadingView()

            if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

            val obj = JSONObject()
            obj.put("oauth_token", token)
            obj.put("brand", authModel.brand)
            obj.put("source", authModel.source)
            obj.put("platform", "Android")
            obj.put("provider", "twitter")
            // oauth_verifier is added only when a verifier was given; otherwise the key is absent
            // from the body.
            verifier?.let {obj.put("oauth_verifier", verifier)}

            CheckdRequestMgr.postRequest(activity, cam_Endpoints.socialLoginURL,
                obj) { success, statusCode, responseData, headers ->

                handleResponse(activity, success,responseData) { activity, responseData ->
                    handleTwitterSignInResponse(activity,responseData) }
            }

        }

        /**
         * Signs in to an existing account that clashes with a social login, by sending the social
         * token together with the account password.
         */
        internal fun doLinkAccountSignIn(activity: cam_AuthActivity, token: String, tokenSecret:String? = null,  password: String) {
            activity.showLoadingView()

            if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

            val obj = JSONObject()
            obj.put("token", token)
            obj.put("brand", authModel.brand)
            obj.put("source", authModel.source)
            obj.put("platform", "Android")
            obj.put("password", password)

            // The provider follows from tokenSecret: the Twitter path passes oauthsecret, giving
            // provider "twitter" plus token_secret, while the Facebook path passes null, giving
            // provider "facebook" and no token_secret.
            tokenSecret?.let { obj.put("token_secret",tokenSecret) ; obj.put("provider", "twitter") } ?: obj.put("provider", "facebook")

            CheckdRequestMgr.postRequest(activity, cam_Endpoints.socialLoginURL,
                obj) { success, statusCode, responseData, headers ->

                handleResponse(activity, success,responseData) { activity, responseData ->
                    handleCheckdLoginComplete(activity,responseData) }
            }

        }

        //endregion

    //region Profile Management

    internal fun updatePassword(activity: cam_AuthActivity, oldPassword: String, newPassword: String){
        // Sends old and new passwords with PUT; the reply goes to handleUpdatePasswordResponse.
        activity.showLoadingView()

        if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

        val obj = JSONObject()
        obj.put("oldpassword", oldPassword)
        obj.put("newpassword", newPassword)

        CheckdRequestMgr.putRequest(activity, cam_Endpoints.passwordURL, obj) { success, statusCode, responseData, headers ->
            handleResponse(activity, success,responseData) { activity, responseData ->
                handleUpdatePasswordResponse(activity,responseData)
            }
        }

    }

    internal fun deleteUser(activity: cam_AuthActivity, password: String){
        activity.showLoadingView()

        if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

        // JSONObject.put returns the same object, so this is a body holding just the password.
        val obj = JSONObject().put("password", password)
        CheckdRequestMgr.deleteRequest(activity, cam_Endpoints.userURL, obj) { success, statusCode, responseData, headers ->
            handleResponse(activity, success,responseData) { activity, responseData ->
                handleDeleteUserResponse(activity,responseData)
            }
        }

    }

    /**
     * Handles its own reply instead of using handleResponse, because the success path needs the
     * submitted profile to cache the first name.
     */
    internal fun updateProfile(activity: cam_AuthActivity, profile: UserProfile){
        activity.showLoadingView()

        if (!activity.hasNetworkConnection()){ activity.dismissLoadingView(); return }

        // Gson serialises the profile to a JSON string, which is re-parsed into a JSONObject for
        // the request.
        val obj = JSONObject(Gson().toJson(profile))

        CheckdRequestMgr.putRequest(activity, cam_Endpoints.userURL, obj) { success, statusCode, responseData, headers ->
            activity.dismissLoadingView()

            if (success){
                val objResponse = try {
                    JSONObject(responseData as String)
                } catch (ex: Throwable) {
                    // A body that is not a JSON string shows two toasts and stops; no observer is
                    // notified.
                    ex.printStackTrace()
                    activity.showToast(activity.getString(R.string.cam_somethingwentwrong))
                    activity.showToast(activity.getString(R.string.cam_failedtoupdateprofile))
                    return@putRequest
                }
                val response = Gson().fromJson(objResponse.toString(), UpdateResponse::class.java)

                when (response.code) {
                    cam_Endpoints.kUPErrorUnauthorized() -> {
                        // An unauthorized code clears the local session without showing a toast
                        // here.
                        unauthorise(activity)
                    }
                    cam_Endpoints.kUPSuccess() -> {
                        // The JWT from the reply replaces the stored one, while the first name
                        // comes from the profile that was sent, not from the reply.
                        activity.setStoredStringKey("checkdauthjwt",response.token)
                        activity.setStoredStringKey("checkdauthfirstname",profile.firstname)
                        activity.dismissCurrentFragment()
                        // Only profileUpdated is called; authStatusChanged is not, since the
                        // sign-in state is unchanged.
                        for(obs in authObservers){
                            obs.profileUpdated()
                        }
                        activity.showToast(activity.getString(R.string.cam_profileupdated))
                    }
                    else -> {
                        activity.showToast(activity.getString(R.string.cam_failedtoupdateprofile))
                    }
                }

            }else{
                activity.showToast(activity.getString(R.string.cam_requestfailed))
            }
        }

    }

    /**
     * The userId is passed to observers but not stored; only the JWT and first name are kept.
     */
    private fun authorise(activity: cam_AuthActivity, jwt: String?, firstname: String?,
                          userId: String?){
        activity.setStoredStringKey("checkdauthjwt",jwt)
        activity.setStoredStringKey("checkdauthfirstname",firstname)

        for(obs in authObservers){
            obs.authStatusChanged(true, userId)
        }
    }

    /**
     * On success the body is parsed and the handler is always called, with null if parsing failed.
     * Example: the body "oops" makes JSONObject throw, so "something went wrong" is shown, then
     * the handler's null branch adds its own toast, such as "sign in failed". A non-String body
     * fails the cast and takes the same path.
     */
    private fun handleResponse(activity: cam_AuthActivity, success: Boolean, responseData:Any?, function: (cam_AuthActivity, JSONObject?) -> Unit){
        if (success){
            var objResponse: JSONObject? = null
            try {
                objResponse = JSONObject(responseData as String)
            } catch (ex: Throwable){
                activity.dismissLoadingView()
                ex.printStackTrace()
                activity.showToast(activity.getString(R.string.cam_somethingwentwrong))
            }
            // On the parse-failure path this is a second dismiss, after the one in the catch
            // block.
            activity.dismissLoadingView()
            function(activity,objResponse)

        } else{
            // A failed request never reaches the handler, so only the generic request-failed toast
            // appears.
            activity.dismissLoadingView()
            activity.showToast(activity.getString(R.string.cam_requestfailed))
        }
    }

    //Social
    private fun handleCheckdLoginComplete(activity: cam_AuthActivity, response: JSONObject?){

        // Handles replies from password sign-in and linked-account sign-in.
        response?.let {
            val json = Gson().fromJson(response.toString(), SignInResponse::class.java)

            when (json.code) {
                cam_Endpoints.kUPErrorUnauthorized() -> {
                    activity.showToast(activity.getString(R.string.cam_tokenexpired))
                    unauthorise(activity)
                }
                cam_Endpoints.kUPSuccess() -> {
                    authorise(activity,json.token,json.firstname,json.userid)
                }
                cam_Endpoints.kUPErrorMissingData() -> {
                    // The token goes to the temporary key, not checkdauthjwt, so the user is not
                    // signed in until the profile is completed.
                    activity.setStoredStringKey("checkdauthtempjwt", json.token)
                    activity.completeIncompleteProfile(json.profile)
                }
                else -> {
                    // Uses the server's message when the reply has one, otherwise the generic
                    // error string.
                    val errorMessage = response.optString("message", activity.getString(R.string.cam_somethingwentwrong))
                    activity.showToast(errorMessage)
                }
            }

        } ?: run {
            activity.showToast(activity.getString(R.string.cam_signinfailed))
        }

    }

    /**
     * A duplicate email only shows a toast here; unlike the social handlers there is no account
     * linking.
     */
    private fun handleCheckdRegistrationComplete(activity: cam_AuthActivity, response: JSONObject?){

        response?.let {
            val json = Gson().fromJson(response.toString(), RegistrationResponse::class.java)

            when (json.code) {
                cam_Endpoints.kUPErrorUnauthorized() -> {
                    activity.showToast(activity.getString(R.string.cam_tokenexpired))
                    unauthorise(activity)
                }
                cam_Endpoints.kUPErrorDuplicateEmail() -> {
                    activity.showToast(activity.getString(R.string.cam_emailaddressalreadyinuse))
                }
                cam_Endpoints.kUPSuccess() -> {
                    authorise(activity,json.token,json.firstname,json.userid)
                }
                else -> {
                    val errorMessage = response.optString("message", activity.getString(R.string.cam_somethingwentwrong))
                    activity.showToast(errorMessage)
                }
            }

        } ?: run {
            activity.showToast(activity.getString(R.string.cam_registrationfailed))
        }

    }

    private fun handleCheckdForgotPassword(activity: cam_AuthActivity, response: JSONObject?){
        response?.let {
            // Reads the code directly without Gson; a reply with no code reads as -1.
            val errorCode = it.optInt("code", -1)
            if (errorCode == cam_Endpoints.kUPSuccess()){

                activity.alertDialog(activity.getString(R.string.cam_success),
                    activity.getString(R.string.cam_emailsent), activity.getString(R.string.cam_ok_btn),
                    null, null, false) {
                    // Only a true result dismisses the fragment.
                    if (it == true){ activity.dismissCurrentFragment() }
                }

            } else{
                val errorMessage = response.optString("message", activity.getString(R.string.cam_somethingwentwrong))
                activity.showToast(errorMessage)
            }
        } ?: run {
            activity.showToast(activity.getString(R.string.cam_failedtoresetpassword))
        }
    }

    //facebook
    private fun handleFacebookLogin(activity: cam_AuthActivity, response: JSONObject?){

        response?.let {
            val json = Gson().fromJson(response.toString(), SignInResponse::class.java)

            when (json.code) {
                cam_Endpoints.kUPSuccess() -> {
                    authorise(activity,json.token,json.firstname,json.userid)
                }
                cam_Endpoints.kUPErrorDuplicateEmail() -> {
                    json.email?.let {
                        // Passes null as the secret, which later makes doLinkAccountSignIn send
                        // provider "facebook".
                        activity.accountsNeedLinking(it, json.oauthtoken, null)
                    } ?: run {
                        activity.showToast(activity.getString(R.string.cam_emailaddressalreadyinuse))
                    }
                }
                cam_Endpoints.kUPErrorMissingData() -> {
                    // Same incomplete-profile path as password sign-in: the temporary token is
                    // kept and profile completion is started.
                    activity.setStoredStringKey("checkdauthtempjwt", json.token)
                    activity.completeIncompleteProfile(json.profile)
                }
                else -> {
                    val errorMessage = response.optString("message", activity.getString(R.string.cam_somethingwentwrong))
                    activity.showToast(errorMessage)
                }
            }

        } ?: run {
            activity.showToast(activity.getString(R.string.cam_facebooksigninfailed))
        }

    }

    // Twitter
    private fun handleTwitterTokenResponse(activity: cam_AuthActivity, response: JSONObject?){

        response?.let {
            val json = Gson().fromJson(response.toString(), TwitterTokenResponse::class.java)

            when (json.code) {
                cam_Endpoints.kUPErrorUnauthorized() -> {
                    unauthorise(activity)
                }
                cam_Endpoints.kUPSuccess() -> {

                    json.url?.let {
                        activity.showTwitterLoginScreen(it)

                    } ?: run {
                        // A success code without a URL counts as a failed Twitter sign-in.
                        activity.showToast(activity.getString(R.string.cam_twittersigninfailed))
                    }

                }
                else -> {
                    val errorMessage = response.optString("message", activity.getString(R.string.cam_somethingwentwrong))
                    activity.showToast(errorMessage)
                }
            }

        } ?: run {
            activity.showToast(activity.getString(R.string.cam_twittersigninfailed))
        }

    }

    /**
     * Handles step two of the Twitter flow, with the same code cases as the Facebook handler.
     */
    private fun handleTwitterSignInResponse(activity: cam_AuthActivity, response: JSONObject?){

        response?.let {
            val json = Gson().fromJson(response.toString(), TwitterSignInResponse::class.java)

            when (json.code) {
                cam_Endpoints.kUPSuccess() -> {
                    authorise(activity,json.token,json.firstname,json.userid)
                }
                cam_Endpoints.kUPErrorDuplicateEmail() -> {
                    json.email?.let {
                        // Passes the oauth secret, which later makes doLinkAccountSignIn send
                        // provider "twitter" with token_secret.
                        activity.accountsNeedLinking(it, json.oauthtoken, json.oauthsecret)
                    } ?: run {
                        activity.showToast(activity.getString(R.string.cam_emailaddressalreadyinuse))
                    }
                }
                cam_Endpoints.kUPErrorMissingData() -> {
                    activity.setStoredStringKey("checkdauthtempjwt", json.token)
                    activity.completeIncompleteProfile(json.profile)
                }
                else -> {
                    val errorMessage = response.optString("message", activity.getString(R.string.cam_somethingwentwrong))
                    activity.showToast(errorMessage)
                }
            }

        } ?: run {
            activity.showToast(activity.getString(R.string.cam_twittersigninfailed))
        }

    }

    // Profile
    private fun handleUpdatePasswordResponse(activity: cam_AuthActivity, response: JSONObject?){

        response?.let {
            val json = Gson().fromJson(response.toString(), UpdateResponse::class.java)

            when (json.code) {
                cam_Endpoints.kUPErrorUnauthorized() -> {
                    activity.showToast(activity.getString(R.string.cam_tokenexpired))
                    unauthorise(activity)
                }
                cam_Endpoints.kUPSuccess() -> {
                    activity.dismissCurrentFragment()
                    activity.showToast(activity.getString(R.string.cam_passwordupdatedsuccessfully))
                }

                else -> {
                    val errorMessage = response.optString("message", activity.getString(R.string.cam_somethingwentwrong))
                    activity.showToast(errorMessage)
                }
            }

        } ?: run {
            activity.showToast(activity.getString(R.string.cam_failedtoupdatepassword))
        }

    }

    /**
     * Handles the account deletion reply.
     */
    private fun handleDeleteUserResponse(activity: cam_AuthActivity, response: JSONObject?){

        response?.let {
            val json = Gson().fromJson(response.toString(), UpdateResponse::class.java)

            when (json.code) {
                cam_Endpoints.kUPErrorUnauthorized() -> {
                    activity.showToast(activity.getString(R.string.cam_tokenexpired))
                    unauthorise(activity)
                }
                cam_Endpoints.kUPSuccess() -> {
                    // Set while the success dialog is open and cleared in its callback, just
                    // before the local sign-out.
                    activity.shouldUnauthorise = true
                    activity.alertDialog(activity.getString(R.string.cam_success),
                        activity.getString(R.string.cam_accountsuccessfullydeactivated),
                        activity.getString(R.string.cam_ok_btn), null, null, false){
                        activity.shouldUnauthorise = false
                        unauthorise(activity) }

                }
                // A validation code is shown as a wrong password.
                cam_Endpoints.kUPErrorValidation() -> {
                    activity.showToast(activity.getString(R.string.cam_passwordinvalid))
                }

                else -> { activity.showToast(activity.getString(R.string.cam_deleteaccountfailed)) }
            }

        } ?: run {
            activity.showToast(activity.getString(R.string.cam_deleteaccountfailed))
        }

    }

    //endregion

}
