/*
 * Sign-in reply: code defaults to -1, while the nullable profile and email have no defaults and
 * must be supplied.
 */
package com.selvabex.checkdauthmgr.data

data class SignInResponse(
    var code:Int = -1,
    var message:String = "",
    var firstname:String = "",
    var token:String = "",
    var profile:SignInProfile?,
    var email:String?,
    var userid:String = "",
    var oauthtoken:String = ""
)
