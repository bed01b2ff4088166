/*
 * Provider and token, turned into JSON by Gson, which drops null fields.
 */
package com.bratalix.boxinghub.data

import com.google.gson.Gson

data class SocialLoginRequestModel(val provider: String?, val token: String?) {

    fun toJsonStr(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
