package com.selvabex.checkdpredictor.activity

import android.os.Bundle
import com.selvabex.checkdpredictor.R

/**
 * Shown after a prediction is added or updated; it tells the user the picks were submitted.
 */
class SubmittedActivity : PredBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submitted)
    }
}
