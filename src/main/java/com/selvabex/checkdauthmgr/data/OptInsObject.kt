/*
 * Holds opt-in flags; terms defaults to true, and only tpcontact may be null.
 */
package com.selvabex.checkdauthmgr.data

data class OptInsObject(
    val terms: Boolean = true,
    val appcontact: Boolean = false,
    val facontact: Boolean = false,
    val tpcontact: Boolean? = null

)
