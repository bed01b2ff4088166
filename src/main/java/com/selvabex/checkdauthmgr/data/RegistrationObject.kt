/*
 * Carries sign-up details. When omitted, brand and source take CheckdAuthMgr.authModel values read
 * at construction, platform takes "Android", and opt-ins take a new OptInsObject.
 */
package com.selvabex.checkdauthmgr.data

import com.selvabex.checkdauthmgr.CheckdAuthMgr

data class RegistrationObject (
    val firstname:String = "",
    val lastname:String = "",
    val email:String = "",
    val password:String = "",
    val dob:String = "",
    val brand:String = CheckdAuthMgr.authModel.brand,
    val source:String = CheckdAuthMgr.authModel.source,
    val platform:String = "Android",
    val optins:OptInsObject = OptInsObject()
)
