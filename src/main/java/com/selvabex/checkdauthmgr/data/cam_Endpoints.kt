/*
 * Builds the backend endpoint URLs and defines numeric result codes. Each URL is recomputed on
 * every read from the production flag of CheckdAuthMgr.authModel, so changing that flag affects
 * later reads.
 */
package com.selvabex.checkdauthmgr.data

import com.selvabex.checkdauthmgr.CheckdAuthMgr

object cam_Endpoints {
    /**
     * Picks the prod or dev base path; each endpoint appends its own suffix to it.
     */
    private fun CHECKD_BASE_URL(): String {
        return if (CheckdAuthMgr.authModel.production) "https://user-api.sample-backend.example/prod/" else "https://user-api.sample-backend.example/dev/"
    }

    val loginURL: String
        get() = CHECKD_BASE_URL() + "login"

    val registerURL: String
        get() = CHECKD_BASE_URL() + "register"

    val completeRegisterURL: String
        get() = CHECKD_BASE_URL() + "completeRegistration"

    val logoutURL: String
        get() = CHECKD_BASE_URL() + "logout"

    /**
     * forgotPasswordURL and passwordURL resolve to the same address.
     */
    val forgotPasswordURL: String
        get() = CHECKD_BASE_URL() + "password"

    val socialLoginURL: String
        get() = CHECKD_BASE_URL() + "social"

    val twitterLoginURL: String
        get() = CHECKD_BASE_URL() + "twitterLoginToken"

    val userURL: String
        get() = CHECKD_BASE_URL() + "user"

    val passwordURL: String
        get() = CHECKD_BASE_URL() + "password"

    /**
     * Result codes run from 0 for success up to 6 for unauthorized, and each function returns a
     * fixed value.
     */
    internal fun kUPSuccess(): Int {
        return 0
    }

    internal fun kUPErrorGeneral(): Int {
        return 1
    }

    internal fun kUPErrorNotFound(): Int {
        return 2
    }

    internal fun kUPErrorValidation(): Int {
        return 3
    }

    internal fun kUPErrorDuplicateEmail(): Int {
        return 4
    }

    internal fun kUPErrorMissingData(): Int {
        return 5
    }

    internal fun kUPErrorUnauthorized(): Int {
        return 6
    }
}
