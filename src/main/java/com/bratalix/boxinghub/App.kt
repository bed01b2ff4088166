package com.bratalix.boxinghub

import android.app.Application

import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.data.AuthInitModel
import com.selvabex.checkdconfig.getAppVersion
import com.bratalix.boxinghub.data.RequestManager
import com.google.firebase.FirebaseApp

import io.branch.referral.Branch

class App : Application() {

    override fun onCreate() {
        // super.onCreate runs before any library setup.
        super.onCreate()

        FirebaseApp.initializeApp(applicationContext) // firebase

        // Auto-instance mode lets Branch manage its own session tracking.
        Branch.getAutoInstance(this) // branch.io

        // init the auth module
        CheckdAuthMgr.authModel = AuthInitModel(
            environment = RequestManager.kEnivronment == RequestManager.Environments.EProduction,
            appName = getString(R.string.app_name),
            fireBaseFolder = "oc",
            s3Folder = "ob",
            tcLink = "https://content.example/app/links/tc.html",
            ppLink = "https://content.example/app/links/pp.html",
            cpLink = "https://content.example/app/links/cp.html",
            faqLink = "https://content.example/app/links/faq.html",
            universalLink = "boxinghub://",
            feedbackEmail = "feedback@company.example",
            appVersion = applicationContext.getAppVersion(),
            primaryColour = "#222426",
            secondaryColour = "#F9FAFA",
            thirdPartyBackgroundColour = "#151515",
            thirdPartyTextColour = "#9EA2A4",
            thirdPartyActionColour = "#f4ff00",
            passwordHintColour = "#ff9f00",
            thirdPartySwitchText = getString(R.string.third_party_switch_text)
        )
    }
}
