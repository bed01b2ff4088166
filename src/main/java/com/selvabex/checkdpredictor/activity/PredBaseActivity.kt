/*
 * Base activity for the predictor screens. On creation it hides the action bar, tints the status
 * bar and stores the "fightnightid" intent extra. On start it sets the title inside pred_nav, so a
 * subclass must have set a layout containing pred_nav and titleTextView by then. On pause it
 * dismisses the soft keyboard.
 */
package com.selvabex.checkdpredictor.activity

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.selvabex.checkdpredictor.R

open class PredBaseActivity : AppCompatActivity() {
    var fightnightId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setStatusColour(R.color.primaryColour)
        // getIntExtra returns the default rather than null, so fightnightId is -1, not null, when
        // the extra is missing.
        this.fightnightId = intent.getIntExtra("fightnightid", -1)
    }



    override fun onStart() {
        super.onStart()

        val titleText = findViewById<View>(R.id.pred_nav).findViewById<TextView>(R.id.titleTextView)
        titleText.text = getString(R.string.pred_predictor)
    }

    override fun onPause() {
        super.onPause()

        hideKeyboard()
    }

    // ------------------------------------------
    // NAVBAR SETUP
    // ------------------------------------------

    fun closeBtnPressed(v: View) {
        finish()
    }

    // ------------------------------------------
    // MISC SETUP
    // ------------------------------------------

    private fun setStatusColour(colour: Int) {
        // statusBarColor is only available from Lollipop, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val win = window
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            win.statusBarColor = ContextCompat.getColor(this, colour)
        }
    }

    open fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown explicitly by the user.
        imm?.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
