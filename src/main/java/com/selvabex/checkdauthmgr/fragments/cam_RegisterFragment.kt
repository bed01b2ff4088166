/*
 * Drives a sign-up form that either registers a new account or completes a partly filled profile,
 * depending on whether a SignInProfile was passed to getInstance. onActivityCreated fills in the
 * promo text, the third-party switch, the terms links and any profile values. The date picker and
 * the profile prefill both write the shared dobCalendar, which getDOBForServer later reads. On
 * submit, signUpButtonPressed runs verifyFields, packs the fields into a RegistrationObject,
 * converts it through Gson into a JSONObject and hands it to CheckdAuthMgr with the endpoint for
 * the current mode.
 */
package com.selvabex.checkdauthmgr.fragments

import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.NestedScrollView

import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.R
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdauthmgr.data.OptInsObject
import com.selvabex.checkdauthmgr.data.RegistrationObject
import com.selvabex.checkdauthmgr.data.SignInProfile
import com.selvabex.checkdauthmgr.data.cam_Endpoints
import com.selvabex.checkdconfig.CheckdConfig
import com.selvabex.checkdconfig.removeStoredKey
import com.selvabex.checkdconfig.showToast
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * Acts as its own DatePickerDialog listener, so onDateSet receives the date chosen in the dialog
 * opened by datePickerButtonPressed. Every view lookup uses view!!, so these methods only work
 * while the fragment's view exists.
 */
class cam_RegisterFragment : cam_BaseAuthFragment(), DatePickerDialog.OnDateSetListener {

    //region *** Variables and related methods ***

    private var incompleteProfile: SignInProfile? = null

    /**
     * Holds the picked or prefilled birth date. It seeds the picker's starting date and is the
     * only source of the date sent to the server. It starts as the current time until
     * setupCalendar resets it.
     */
    private var dobCalendar: Calendar = Calendar.getInstance()

    companion object {

        // The mode and the title both follow from the profile: null gives the register title,
        // non-null the complete-profile title. The activity and the profile are stored straight
        // into fields of the new fragment.
        fun getInstance(authActivity: cam_AuthActivity, incompleteProfile: SignInProfile?): cam_RegisterFragment {

            val returnFragment = cam_RegisterFragment()
            returnFragment.authActivity = authActivity
            returnFragment.incompleteProfile = incompleteProfile
            returnFragment.showsBackBtn = true

            if (incompleteProfile == null) {
                returnFragment.title = authActivity.getString(R.string.cam_register_btn)
            } else {
                returnFragment.title = authActivity.getString(R.string.cam_completeprofile)
            }

            return returnFragment
        }
    }

    //endregion

    //region *** Lifecycle methods ***

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cam_fragment_register, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //Set promo text for promotions switch
        val switch = view!!.findViewById<Switch>(R.id.promotions_switch)
        // The cam_promo_text string is used as a format pattern, with the app name from the auth
        // model as its argument, formatted in the device's default locale.
        val promoText = String.format(Locale.getDefault(), getString(R.string.cam_promo_text), CheckdAuthMgr.authModel.appName)
        switch.text = promoText

        // Order matters here: setupCalendar sets the default date before setUpIncompleteProfile
        // may replace it with the profile's stored birth date.
        setupCalendar()
        setupThirdSwitch()
        setupTermLinks()
        setUpIncompleteProfile()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops the value stored under the checkdauthtempjwt key from the activity when this
        // fragment is destroyed, whichever mode the form was in.
        authActivity.removeStoredKey("checkdauthtempjwt")
    }

    //endregion

    //region *** Data and view management ***

    private fun setupCalendar() {
        // The picker starts on 1 January 2000 by default. MONTH is zero-based, so 0 is January.
        dobCalendar.set(Calendar.YEAR, 2000)
        dobCalendar.set(Calendar.MONTH, 0)
        dobCalendar.set(Calendar.DAY_OF_MONTH, 1)
    }

    private fun setupThirdSwitch() {

        val thirdPartyTitle = CheckdAuthMgr.authModel.thirdPartyTitle

        // The switch is shown with the configured title only when a title exists.
        // signUpButtonPressed applies the same null test, so a hidden switch sends no third-party
        // value.
        if (thirdPartyTitle != null) {
            view!!.findViewById<Switch>(R.id.third_party_switch).visibility = View.VISIBLE
            view!!.findViewById<Switch>(R.id.third_party_switch).text = thirdPartyTitle
        } else {
            view!!.findViewById<Switch>(R.id.third_party_switch).visibility = View.GONE
        }
    }

    private fun setupTermLinks() {

        // Keys are link label strings from resources and values are the matching URLs from the
        // auth model. A value may be null, and the map is cast to a non-null map for formatLinks.
        val locs: MutableMap<String, String?> = mutableMapOf()
        locs[getString(R.string.cam_terms_t_and_c_link)] = CheckdAuthMgr.authModel.termsLink
        locs[getString(R.string.cam_terms_privacy_link)] = CheckdAuthMgr.authModel.privacyLink
        locs[getString(R.string.cam_terms_cookies_link)] = CheckdAuthMgr.authModel.cookiesLink

        val termsTextView = view!!.findViewById<TextView>(R.id.terms_details_label)
        // CheckdConfig's formatLinks is applied to the terms text with these labels and URLs.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a span out of that span.
        termsTextView.text = with(CheckdConfig) { SpannableString(getText(R.string.cam_terms_details_text)).formatLinks(locs as Map<String, String>, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        // LinkMovementMethod makes the click spans in the TextView respond to taps.
        termsTextView.movementMethod = LinkMovementMethod.getInstance()
        termsTextView.setLinkTextColor(Color.parseColor(CheckdAuthMgr.authModel.altHightlightColour))
    }

    private fun setUpIncompleteProfile() {

        // Each profile value overwrites its field only when it is non-null, so missing values
        // leave the empty fields from the layout.
        if (incompleteProfile != null) {

            //Set incomplete profile values
            incompleteProfile?.firstname?.let {
                view!!.findViewById<EditText>(R.id.first_name_edit_text).setText(it)
            }
            incompleteProfile?.lastname?.let {
                view!!.findViewById<EditText>(R.id.last_name_edit_text).setText(it)
            }
            incompleteProfile?.email?.let {
                view!!.findViewById<EditText>(R.id.email_edit_text).setText(it)
            }
            incompleteProfile?.dob?.let {
                setDOBForViewAndCalendar(it)
            }
            incompleteProfile?.optins?.let {
                view!!.findViewById<Switch>(R.id.brands_switch).isChecked = it.facontact
                view!!.findViewById<Switch>(R.id.promotions_switch).isChecked = it.appcontact
                // tpcontact is nullable, so when it is absent the third-party switch keeps its
                // layout default.
                it.tpcontact?.let {
                    view!!.findViewById<Switch>(R.id.third_party_switch).isChecked = it
                }
            }

            //Hide password field
            view!!.findViewById<EditText>(R.id.password_edit_text).visibility = View.GONE
            // Completing a profile needs no password, so both the field and its label are hidden.
            // verifyFields skips the password check in the same mode.
            view!!.findViewById<TextView>(R.id.password_label).visibility = View.GONE
        } else {
            //Show password field
            view!!.findViewById<EditText>(R.id.password_edit_text).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.password_label).visibility = View.VISIBLE
        }
    }

    //endregion

    //region *** Button event listeners ***

    private fun verifyFields(): Boolean {

        //Verify first name
        val firstname = view!!.findViewById<EditText>(R.id.first_name_edit_text).text.toString()
        // Checks run in form order and stop at the first failure, so the user gets feedback on one
        // field at a time. Each validator returns false to abort.
        if (!validFirstname(firstname.trim())) { return false }

        //Verify last name
        val lastname = view!!.findViewById<EditText>(R.id.last_name_edit_text).text.toString()
        if (!validLastname(lastname.trim())) { return false }

        //Verify a date of birth was entered
        val date = view!!.findViewById<EditText>(R.id.date_picker_edit_text).text
        // Only the presence of text is checked here. The value actually sent comes from
        // dobCalendar, not from this text.
        if (date.trim().isEmpty()) {
            authActivity.showToast("Must enter a date of birth")
            return false
        }

        //Verify email address
        val emailAddress = view!!.findViewById<EditText>(R.id.email_edit_text).text.toString()
        if (!verifyEmailAddress(emailAddress.trim())) { return false }

        //If incomplete profile is null, we need to check the password
        if (incompleteProfile == null) {
            val password = view!!.findViewById<EditText>(R.id.password_edit_text).text.toString()
            if (!verifyPassword(password.trim())) { return false }
        }

        //Else return true
        return true
    }

    /**
     * Names and email are validated and sent trimmed; the password is sent as typed. The password
     * is read in both modes, even when its field is hidden.
     */
    private fun signUpButtonPressed() {

        //Verify the form fields are correct
        if (verifyFields()) {

            //Check if there's a third party switch
            var thirdPartyValue: Boolean? = null
            // With no third-party title, thirdPartyValue stays null, so tpcontact is sent as null
            // rather than false.
            if (CheckdAuthMgr.authModel.thirdPartyTitle != null) {
                thirdPartyValue = view!!.findViewById<Switch>(R.id.third_party_switch).isChecked
            }

            //Get form values
            val fName = view!!.findViewById<EditText>(R.id.first_name_edit_text).text.toString().trim()
            val lName = view!!.findViewById<EditText>(R.id.last_name_edit_text).text.toString().trim()
            // The date comes from dobCalendar in yyyy-MM-dd form, not from the text shown in the
            // date field.
            val dob = getDOBForServer()
            val email = view!!.findViewById<EditText>(R.id.email_edit_text).text.toString().trim()
            val password = view!!.findViewById<EditText>(R.id.password_edit_text).text.toString()
            val promoSwitch = view!!.findViewById<Switch>(R.id.promotions_switch).isChecked
            val brandSwitch = view!!.findViewById<Switch>(R.id.brands_switch).isChecked
            val optinModel = OptInsObject(appcontact = promoSwitch, facontact = brandSwitch, tpcontact = thirdPartyValue)
            val registerModel = RegistrationObject(fName, lName, email, password, dob, optins = optinModel)

            // Gson serialises the RegistrationObject to a JSON string, which is then parsed into
            // the org.json JSONObject type that the CheckdAuthMgr calls take.
            val json = Gson().toJson(registerModel)
            val jObj = JSONObject(json)

            // The mode chooses the call and the endpoint: manualReg with registerURL for a new
            // account, or completeReg with completeRegisterURL when a profile was passed in.
            if (incompleteProfile == null) {
                CheckdAuthMgr.manualReg(authActivity, jObj, cam_Endpoints.registerURL)
            } else {
                CheckdAuthMgr.completeReg(authActivity, jObj, cam_Endpoints.completeRegisterURL)
            }
        }
    }

    private fun datePickerButtonPressed() {

        dismissKeyboard()

        // The dialog opens at the date currently held in dobCalendar, with this fragment as its
        // listener.
        val dateDialog = DatePickerDialog(authActivity,
                                            R.style.cam_calendar_dialog_theme,
                                            this,
                                            dobCalendar.get(Calendar.YEAR),
                                            dobCalendar.get(Calendar.MONTH),
                                            dobCalendar.get(Calendar.DAY_OF_MONTH))
        // The latest selectable day is exactly 18 years before now. For example, if today is 10
        // June of year Y, days after 10 June of year Y−18 cannot be chosen.
        val eighteenYearsAgoCal = Calendar.getInstance()
        eighteenYearsAgoCal.add(Calendar.YEAR, -18)
        dateDialog.datePicker.maxDate = eighteenYearsAgoCal.timeInMillis

        dateDialog.show()
    }

    //endregion

    //region *** Handling DOB logic ***

    private fun getDOBForServer(): String {
        // Builds yyyy-MM-dd by hand. MONTH is zero-based, so 1 is added, and single digits get a
        // leading zero; for example, year 1990, MONTH 6 and day 5 give "1990-07-05".
        val year = dobCalendar.get(Calendar.YEAR).toString()
        var month = (dobCalendar.get(Calendar.MONTH) + 1).toString()
        var day = dobCalendar.get(Calendar.DAY_OF_MONTH).toString()
        if (month.length < 2) { month = "0$month" }
        if (day.length < 2) { day = "0$day" }

        return "$year-$month-$day"
    }

    private fun setDOBForViewAndCalendar(date: String) {
        // The stored date is parsed as yyyy-MM-dd and redisplayed as dd-MM-yyyy. A string whose
        // start does not match the input pattern makes parse throw ParseException.
        val inputFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val outputFormatter = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        val inputDate = inputFormatter.parse(date)
        if (inputDate != null) {
            val outputDate = outputFormatter.format(inputDate)

            view!!.findViewById<EditText>(R.id.date_picker_edit_text).setText(outputDate)

            // Fixed offsets into the dd-MM-yyyy text pick out the day, month and year. For
            // example, "1990-07-05" becomes "05-07-1990", giving day 5, month 7 and year 1990.
            val day = outputDate.subSequence(0,2).toString().toIntOrNull()
            var month = outputDate.subSequence(3,5).toString().toIntOrNull()
            val year = outputDate.subSequence(6,10).toString().toIntOrNull()

            // If any part fails to parse as an integer, the calendar falls back to the 1 January
            // 2000 default used by setupCalendar, while the field keeps the reformatted text.
            if (day != null && month != null && year != null) {

                // Converts the one-based month to Calendar's zero-based MONTH, so 7 becomes 6 for
                // July.
                if (month != 0) {
                    month -= 1
                }

                dobCalendar.set(Calendar.YEAR, year)
                dobCalendar.set(Calendar.MONTH, month)
                dobCalendar.set(Calendar.DAY_OF_MONTH, day)
            } else {

                //Set calendar to a set default date
                dobCalendar.set(Calendar.YEAR, 2000)
                dobCalendar.set(Calendar.MONTH, 0)
                dobCalendar.set(Calendar.DAY_OF_MONTH, 1)
            }
        }
    }

    /**
     * The picker's month is zero-based and is stored as it is, while the display adds 1 and pads;
     * year 1995, month 2 and day 9 show as "09/03/1995". This field uses slashes, while a profile
     * prefill uses dashes; only dobCalendar is sent.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        //Update calendar value
        dobCalendar.set(Calendar.YEAR, year)
        dobCalendar.set(Calendar.MONTH, month)
        dobCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        //Format to DD/MM/YYYY for user
        var day = dayOfMonth.toString()
        var month = (month + 1).toString()

        if (day.length < 2) { day = "0$day" }
        if (month.length < 2) { month = "0$month" }

        val dateString = "$day/$month/$year"
        this.view!!.findViewById<EditText>(R.id.date_picker_edit_text).setText(dateString)
    }

    //endregion

    //region *** UI Colours methods ***

    override fun setColours() {
        // Base colours are applied first. Every colour string here goes through Color.parseColor,
        // which throws IllegalArgumentException for a value it cannot parse.
        super.setColours()

        val authModel = CheckdAuthMgr.authModel

        //Main layout container
        var drawable = view!!.findViewById<NestedScrollView>(R.id.scroll_view).background
        DrawableCompat.setTint(drawable, Color.parseColor(authModel.primaryColour))

        //First name label and edit text
        view!!.findViewById<TextView>(R.id.your_details_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<TextView>(R.id.first_name_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<EditText>(R.id.first_name_edit_text).setTextColor(Color.parseColor(authModel.secondaryColour))
        // Edit text backgrounds are tinted with altTertiaryColour, while labels and typed text use
        // secondaryColour.
        drawable = view!!.findViewById<EditText>(R.id.first_name_edit_text).background
        DrawableCompat.setTint(drawable, Color.parseColor(authModel.altTertiaryColour))

        //Last name label and edit text
        view!!.findViewById<TextView>(R.id.last_name_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<EditText>(R.id.last_name_edit_text).setTextColor(Color.parseColor(authModel.secondaryColour))
        drawable = view!!.findViewById<EditText>(R.id.last_name_edit_text).background
        DrawableCompat.setTint(drawable, Color.parseColor(authModel.altTertiaryColour))

        //Dob label and edit text
        view!!.findViewById<TextView>(R.id.date_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<EditText>(R.id.date_picker_edit_text).setTextColor(Color.parseColor(authModel.secondaryColour))
        drawable = view!!.findViewById<EditText>(R.id.date_picker_edit_text).background
        DrawableCompat.setTint(drawable, Color.parseColor(authModel.altTertiaryColour))

        //Email label and edit text
        view!!.findViewById<TextView>(R.id.login_details_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<TextView>(R.id.email_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<EditText>(R.id.email_edit_text).setTextColor(Color.parseColor(authModel.secondaryColour))
        drawable = view!!.findViewById<EditText>(R.id.email_edit_text).background
        DrawableCompat.setTint(drawable, Color.parseColor(authModel.altTertiaryColour))

        //Password label and edit text
        view!!.findViewById<TextView>(R.id.password_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<EditText>(R.id.password_edit_text).setTextColor(Color.parseColor(authModel.secondaryColour))
        drawable = view!!.findViewById<EditText>(R.id.password_edit_text).background
        DrawableCompat.setTint(drawable, Color.parseColor(authModel.altTertiaryColour))

        //Promotions & brands label and switch
        view!!.findViewById<TextView>(R.id.important_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<TextView>(R.id.promotions_label).setTextColor(Color.parseColor(authModel.secondaryColour))

        //Switch Colors
        val colorStates = ColorStateList(
            arrayOf( intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked) ),
            intArrayOf( Color.parseColor(authModel.alternativeHighlightColour), Color.WHITE )
        )
        // One ColorStateList serves the thumb and track of all three switches. The checked state
        // gets alternativeHighlightColour, and the unchecked state, matched by the negated
        // state_checked attribute, gets white.
        view!!.findViewById<Switch>(R.id.promotions_switch).let {
            DrawableCompat.setTintList(it.thumbDrawable, colorStates)
            DrawableCompat.setTintList(it.trackDrawable, colorStates)
        }
        view!!.findViewById<Switch>(R.id.brands_switch).let {
            DrawableCompat.setTintList(it.thumbDrawable, colorStates)
            DrawableCompat.setTintList(it.trackDrawable, colorStates)
        }
        view!!.findViewById<Switch>(R.id.third_party_switch).let {
            DrawableCompat.setTintList(it.thumbDrawable, colorStates)
            DrawableCompat.setTintList(it.trackDrawable, colorStates)
        }

        //Term & condition label
        view!!.findViewById<TextView>(R.id.terms_title_label).setTextColor(Color.parseColor(authModel.secondaryColour))
        view!!.findViewById<TextView>(R.id.terms_details_label).setTextColor(Color.parseColor(authModel.secondaryColour))

        //Register btn
        drawable = view!!.findViewById<Button>(R.id.sign_up_btn).background
        DrawableCompat.setTint(drawable, Color.parseColor(authModel.secondaryColour))
    }

    //endregion

    //region *** setupOnClickListeners methods ***

    override fun setupOnClickListeners() {
        // Base listeners are registered first. Then the sign-up button routes to
        // signUpButtonPressed and the date button to datePickerButtonPressed.
        super.setupOnClickListeners()
        view!!.findViewById<Button>(R.id.sign_up_btn).setOnClickListener {  signUpButtonPressed() }
        view!!.findViewById<Button>(R.id.date_picker_button).setOnClickListener { datePickerButtonPressed() }
    }
    //endregion
}
