/*
 * Profile fields are nullable but have no defaults, so callers must pass each, even null.
 */
package com.selvabex.checkdauthmgr.data

data class SignInProfile(
    var firstname: String?,
    var lastname: String?,
    var email: String?,
    var dob: String?,
    var optins:OptInsObject?,
    var favourites:Map<String,String>?
)
