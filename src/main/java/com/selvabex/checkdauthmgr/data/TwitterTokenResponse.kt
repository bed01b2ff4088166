/*
 * Holds the reply to a Twitter token request; every field may be null.
 */
package com.selvabex.checkdauthmgr.data

data class TwitterTokenResponse(
    var code: Int?,
    var message: String?,
    var url: String?
)
