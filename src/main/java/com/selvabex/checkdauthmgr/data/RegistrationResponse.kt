/*
 * Registration reply: code defaults to -1, other fields to empty strings.
 */
package com.selvabex.checkdauthmgr.data

data class RegistrationResponse(
    var code:Int = -1,
    var message:String = "",
    var firstname:String = "",
    var token:String = "",
    var userid:String = ""
)
