/*
 * Sets up process-wide services when the application starts: Firebase and Branch first, then a
 * fully filled CheckdAuthMgr.authModel with the app name, links, colours and help details. The
 * production flag is true only when RequestManager.kEnivronment equals its EProduction value, so
 * any other environment configures the auth module as non-production.
 */
package com.bratalix.boxinghub

import android.app.Application

import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.data.AuthInitModel
import com.selvabex.checkdconfig.getAppVersion
import com.bratalix.boxinghub.data.RequestManager
import com.google.firebase.FirebaseApp

import io.branch.referral.Branch

class App : Application() {

    /**
     * Android runs this once per process, before any activity is created, so the auth model is set
     * before any screen can read it.
     */
    override fun onCreate() {
        super.onCreate()

        FirebaseApp.initializeApp(applicationContext) // firebase

        Branch.getAutoInstance(this) // branch.io

        // init the auth module
        CheckdAuthMgr.authModel = AuthInitModel(
            production = RequestManager.kEnivronment == RequestManager.Environments.EProduction,
            appName = getString(R.string.app_name),
            brand = "oc",
            source = "ob",
            termsLink = "https://content.example/app/links/tc.html",
            privacyLink = "https://content.example/app/links/pp.html",
            cookiesLink = "https://content.example/app/links/cp.html",
            faqLink = "https://content.example/app/links/faq.html",
            twitterCallback = "boxinghub://",
            helpEmailAddress = "feedback@company.example",
            helpEmailSubject = applicationContext.getAppVersion(),
            primaryColour = "#222426",
            secondaryColour = "#F9FAFA",
            tertiaryColour = "#151515",
            altTertiaryColour = "#9EA2A4",
            alternativeHighlightColour = "#f4ff00",
            altHightlightColour = "#ff9f00",
            thirdPartyTitle = getString(R.string.third_party_switch_text)
        )
    }
}
