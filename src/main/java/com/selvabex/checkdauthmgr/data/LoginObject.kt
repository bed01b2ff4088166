/*
 * Holds login credentials; brand and source default to CheckdAuthMgr.authModel values read when
 * each instance is constructed.
 */
package com.selvabex.checkdauthmgr.data

import com.selvabex.checkdauthmgr.CheckdAuthMgr

data class LoginObject(
    val email: String = "",
    val password: String = "",
    val brand: String = CheckdAuthMgr.authModel.brand,
    val source: String = CheckdAuthMgr.authModel.source
)
