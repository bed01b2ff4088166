/*
 * Holds the reply to an update call: code, message and token, each nullable.
 */
package com.selvabex.checkdauthmgr.data

data class UpdateResponse(
    var code: Int?,
    var message: String?,
    var token: String?
)
