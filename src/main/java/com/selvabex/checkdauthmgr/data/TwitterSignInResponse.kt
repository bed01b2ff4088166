/*
 * Holds a Twitter sign-in reply; code defaults to -1, while oauthsecret, profile and email must be
 * given explicitly.
 */
package com.selvabex.checkdauthmgr.data

data class TwitterSignInResponse (
    var code: Int = -1,
    var message: String = "",
    var firstname: String = "",
    var oauthtoken: String = "",
    var oauthsecret: String?,
    var token: String = "",
    var profile: SignInProfile?,
    var email: String?,
    var userid: String = ""
)
