/*
 * Shows and edits the signed-in user's profile: the form is filled from CheckdAuthMgr, and a
 * date-of-birth dialog, opt-in switches and account buttons are wired up. userProfile keeps the
 * loaded profile as the baseline, and dobCalendar holds the chosen birth date that both the
 * visible text and the server string are built from. onActivityCreated sets up the third-party
 * switch and then starts the profile request, which fills the fields later on the UI thread.
 * verifyProfileUpdate and getUpdatedUserProfile are public, so outside callers can check the form
 * against the baseline and build the UserProfile to send.
 */
package com.selvabex.checkdauthmgr.fragments

import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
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
import com.selvabex.checkdauthmgr.data.UserProfile
import com.selvabex.checkdauthmgr.data.cam_Endpoints
import com.selvabex.checkdconfig.showToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements OnDateSetListener so that datePickerPressed can pass the fragment itself to
 * DatePickerDialog as the callback.
 */
internal class cam_ProfileFragment : cam_BaseAuthFragment(), DatePickerDialog.OnDateSetListener {

    /**
     * Null until getUserProfile succeeds. While it is null, every comparison in
     * verifyProfileUpdate fails, and getUpdatedUserProfile sends a null country and null
     * favourites.
     */
    private var userProfile: UserProfile? = null
    /**
     * Starts at the current date and time. Only onDateSet and setDOBForViewAndCalendar overwrite
     * it, and getDOBForServer reads only this calendar, never the text field.
     */
    private var dobCalendar = Calendar.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cam_fragment_profile, container, false)
    }

    /**
     * The third-party switch is shown or hidden before the profile request starts. The request
     * answers later, so at this point the fields still hold their layout defaults.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.setupThirdSwitch()
        //Loads the profile and fills in the form once it returns
        this.getUserProfile()
        // Fills the app name into the promotions text through the string resource's format
        // placeholder.
        requireView().findViewById<Switch>(R.id.promotions_switch).text = String.format(Locale.getDefault(), getString(R.string.cam_promo_text), CheckdAuthMgr.authModel.appName)
    }

    /**
     * The picker's month is zero-based. The calendar keeps it as given, and only the displayed
     * text adds one to it.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        dobCalendar[Calendar.YEAR] = year
        dobCalendar[Calendar.MONTH] = month
        dobCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth

        // Day and month are zero-padded to two digits. For example, year 1990, month 2, day 5
        // shows as "05/03/1990", with slashes, while setDOBForViewAndCalendar writes dashes.
        var day = dayOfMonth.toString()
        var m = (month + 1).toString()

        if (day.length < 2) day = "0$day"
        if (m.length < 2) m = "0$m"

        requireView().findViewById<EditText>(R.id.date_picker_edit_text).setText("$day/$m/$year")
    }

    //Returns true only when every field is valid and something differs from the loaded profile
    fun verifyProfileUpdate(): Boolean {
        // Validation runs on trimmed text in the order first name, last name, date of birth,
        // email, and stops at the first failure. The change checks further down compare the
        // untrimmed text, so an added trailing space counts as a change.
        val firstName: String = requireView().findViewById<EditText>(R.id.first_name_edit_text).text.toString()
        if (!(this.validFirstname(firstName.trim()))) {
            return false;
        }

        val lastname: String = requireView().findViewById<EditText>(R.id.last_name_edit_text).text.toString()
        if (!(this.validLastname(lastname.trim()))) {
            return false;
        }

        // Only emptiness is checked here. The date compared below comes from dobCalendar, not from
        // this text.
        val dobString = requireView().findViewById<EditText>(R.id.date_picker_edit_text).text
        if (dobString.trim().isEmpty()) {
            authActivity.showToast("Must enter a date of birth")
            return false;
        }

        val email: String = requireView().findViewById<EditText>(R.id.email_edit_text).text.toString()
        if (!(this.verifyEmailAddress(email.trim()))) {
            return false;
        }

        //Now that all fields have a valid entry we verify if anything has changed

        //First Name verify
        val newFN = requireView().findViewById<EditText>(R.id.first_name_edit_text).text.toString()
        // With no loaded profile, currentFN is null and never equals a String, so the method falls
        // through to return true.
        val currentFN = userProfile?.firstname
        if (newFN == currentFN) {

            //Second Name verify
            val newLN = requireView().findViewById<EditText>(R.id.last_name_edit_text).text.toString()
            val currentLN = userProfile?.lastname
            if (newLN == currentLN) {

                //Email verify
                val newEmail = requireView().findViewById<EditText>(R.id.email_edit_text).text.toString()
                val currentEmail = userProfile?.email
                if (newEmail == currentEmail) {

                    //Dob verify
                    val newDob = getDOBForServer()
                    // Both sides use the yyyy-MM-dd form, because getDOBForServer builds the same
                    // shape that setDOBForViewAndCalendar parses from the server.
                    val currentDob = userProfile?.dob
                    if (newDob == currentDob) {

                        //Brands opt verify
                        val newBrandsOpt = requireView().findViewById<Switch>(R.id.brands_switch).isChecked
                        // isChecked is never null, so a profile whose facontact is null always
                        // counts as changed. The same holds for appcontact just below.
                        val currentBrandsOpt = userProfile?.optins?.facontact
                        if (newBrandsOpt == currentBrandsOpt) {

                            //New promotions opt verify
                            val newPromoOpt = requireView().findViewById<Switch>(R.id.promotions_switch).isChecked
                            val curentPromoOpt = userProfile?.optins?.appcontact
                            if (newPromoOpt == curentPromoOpt) {

                                //Third party opt verify
                                // Like getUpdatedUserProfile, the hidden switch (no third-party
                                // title) counts as null, so an unset tpcontact is no change.
                                val newTPOpt = if (CheckdAuthMgr.authModel.thirdPartyTitle != null) requireView().findViewById<Switch>(R.id.third_party_switch).isChecked else null
                                val curentTPOpt = userProfile?.optins?.tpcontact
                                if (newTPOpt == curentTPOpt) {
                                    // Every field and switch matches the loaded profile, so there
                                    // is nothing to update.
                                    return false
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached as soon as any one comparison differs.
        return true
    }

    /**
     * Builds the update from the trimmed text fields, the dobCalendar date, and the brand from
     * authModel. It copies country and favourites from the loaded profile unchanged. It runs no
     * validation itself. The third-party opt-in stays null when no third-party title is
     * configured, matching the hidden switch.
     */
    fun getUpdatedUserProfile(): UserProfile {
        var thirdParty: Boolean? = null
        if (CheckdAuthMgr.authModel.thirdPartyTitle != null) {
            thirdParty = requireView().findViewById<Switch>(R.id.third_party_switch).isChecked
        }

        val firstName: String = requireView().findViewById<EditText>(R.id.first_name_edit_text).text.toString().trim()
        val lastname: String = requireView().findViewById<EditText>(R.id.last_name_edit_text).text.toString().trim()
        val email: String = requireView().findViewById<EditText>(R.id.email_edit_text).text.toString().trim()
        val dob = getDOBForServer()
        val country = userProfile?.country
        val brand = CheckdAuthMgr.authModel.brand
        val promoOptIn = requireView().findViewById<Switch>(R.id.promotions_switch).isChecked
        val brandOptIn = requireView().findViewById<Switch>(R.id.brands_switch).isChecked

        val optIns = OptInsObject(appcontact = promoOptIn, facontact = brandOptIn, tpcontact = thirdParty)
        val favourites = userProfile?.favourites
        return UserProfile(firstName, lastname, email, dob, country, brand, optIns, favourites)
    }

    private fun datePickerPressed() {
        dismissKeyboard();
        // The dialog opens at the date held in dobCalendar: the loaded birth date, the last pick,
        // or today if neither has happened yet.
        val datePickerDialog = DatePickerDialog(
                authActivity,
                R.style.cam_calendar_dialog_theme,
                this,
                dobCalendar[Calendar.YEAR],
                dobCalendar[Calendar.MONTH],
                dobCalendar[Calendar.DAY_OF_MONTH]
        )

        val maxDateCalendar = Calendar.getInstance();
        // The latest date the picker allows is exactly 18 years before now. For example, if today
        // were 10 June of year Y, no date after 10 June of Y-18 could be chosen.
        maxDateCalendar.add(Calendar.YEAR, -18)
        val picker = datePickerDialog.datePicker;
        picker.maxDate = maxDateCalendar.timeInMillis;
        datePickerDialog.show()
    }

    /**
     * The switch shows only when authModel has a third-party title, and that title becomes its
     * text. GONE also removes its space from the layout.
     */
    private fun setupThirdSwitch() {
        val thirdPartyTitle: String? = CheckdAuthMgr.authModel.thirdPartyTitle
        if (thirdPartyTitle != null) {
            requireView().findViewById<Switch>(R.id.third_party_switch).visibility = View.VISIBLE
            requireView().findViewById<Switch>(R.id.third_party_switch).text = thirdPartyTitle
        } else {
            requireView().findViewById<Switch>(R.id.third_party_switch).visibility = View.GONE
        }
    }

    private fun getUserProfile() {
        // Success is judged by comparing the response code to kUPSuccess. Any other code shows the
        // message as a toast, and the form keeps its empty defaults.
        CheckdAuthMgr.getUserProfile(authActivity, { responseCode, message, profile ->
            if (responseCode == cam_Endpoints.kUPSuccess()) {
                authActivity.runOnUiThread {
                    // The user may have left the screen before the answer came; there is no form to
                    // fill then.
                    if (view == null) { return@runOnUiThread }
                    // The baseline is stored before the fields are filled, so later change checks
                    // compare against exactly what the server returned.
                    this.userProfile = profile
                    requireView().findViewById<EditText>(R.id.first_name_edit_text).setText(profile?.firstname)
                    requireView().findViewById<EditText>(R.id.last_name_edit_text).setText(profile?.lastname)
                    requireView().findViewById<EditText>(R.id.email_edit_text).setText(profile?.email)
                    // An opt-in that is null leaves its switch in the layout's default state,
                    // which verifyProfileUpdate then sees as a change.
                    profile?.optins?.appcontact?.let { requireView().findViewById<Switch>(R.id.promotions_switch).isChecked = it }
                    profile?.optins?.facontact?.let { requireView().findViewById<Switch>(R.id.brands_switch).isChecked = it }
                    profile?.optins?.tpcontact?.let { requireView().findViewById<Switch>(R.id.third_party_switch).isChecked = it }
                    // With no date of birth in the profile, the text stays empty and dobCalendar
                    // keeps today's date.
                    profile?.dob?.let { this.setDOBForViewAndCalendar(it) }
                }
            } else {
                authActivity.showToast(message.toString())
            }
        })
    }

    /**
     * Builds yyyy-MM-dd from the calendar, adding one to the zero-based month and padding month
     * and day. For example, MONTH 0, day 7, year 1985 gives "1985-01-07".
     */
    private fun getDOBForServer(): String {
        val yearString = dobCalendar[Calendar.YEAR].toString()

        var monthInt = dobCalendar[Calendar.MONTH] + 1;
        var monthString = monthInt.toString();

        var dayString = dobCalendar[Calendar.DAY_OF_MONTH].toString()

        if (monthString.length < 2) monthString = "0$monthString"
        if (dayString.length < 2) dayString = "0$dayString"

        return "$yearString-$monthString-$dayString"
    }

    private fun setDOBForViewAndCalendar(date: String) {
        // Both formatters use Locale.ENGLISH, so the digits and layout do not vary with the device
        // locale.
        val serverDateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val localDateFormatter = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        // SimpleDateFormat.parse throws ParseException when the start of the text does not match
        // yyyy-MM-dd. Parsing is lenient by default, so an out-of-range month or day rolls over
        // into the next unit.
        val parsedDate = serverDateFormatter.parse(date);

        if (parsedDate != null) {
            val dobForViewString = localDateFormatter.format(parsedDate)
            requireView().findViewById<EditText>(R.id.date_picker_edit_text).setText(dobForViewString)

            // The fixed positions rely on the dd-MM-yyyy output of localDateFormatter. For
            // example, "05-03-1990" gives day 5, month 3 and year 1990.
            val dayInt = dobForViewString.subSequence(0, 2).toString().toIntOrNull()
            val monthInt = dobForViewString.subSequence(3, 5).toString().toIntOrNull()
            val yearInt = dobForViewString.subSequence(6, 10).toString().toIntOrNull()

            if (dayInt != null && monthInt != null && yearInt != null) {
                // Calendar months are zero-based, so month 3 from the text is stored as 2. The
                // formatter's MM never gives 0.
                val monthForCalendar = if (monthInt != 0) (monthInt - 1) else monthInt

                dobCalendar[Calendar.YEAR] = yearInt
                dobCalendar[Calendar.MONTH] = monthForCalendar
                dobCalendar[Calendar.DAY_OF_MONTH] = dayInt

            } else {
                // Used only if a slice does not parse as a number, and it sets the calendar to 1
                // January 2000.
                dobCalendar[Calendar.YEAR] = 2000
                dobCalendar[Calendar.MONTH] = 0
                dobCalendar[Calendar.DAY_OF_MONTH] = 1
            }
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a colour string it cannot read. Every
     * colour here comes from authModel.
     */
    override fun setColours() {
        super.setColours()

        val authModel = CheckdAuthMgr.authModel

        //Scroll view
        requireView().findViewById<NestedScrollView>(R.id.scroll_view).let { view ->
            DrawableCompat.setTint(view.background, Color.parseColor(authModel.primaryColour))
        }

        //First name
        requireView().findViewById<TextView>(R.id.first_name_label)
                .setTextColor(Color.parseColor(authModel.secondaryColour))
        // Each text field gets the secondary colour for its text and altTertiaryColour for its
        // background. The labels above them use the secondary colour.
        requireView().findViewById<EditText>(R.id.first_name_edit_text).let { editText ->
            editText.setTextColor(Color.parseColor(authModel.secondaryColour))
            DrawableCompat.setTint(editText.background, Color.parseColor(authModel.altTertiaryColour))

        }

        //Second name
        requireView().findViewById<TextView>(R.id.last_name_label)
                .setTextColor(Color.parseColor(authModel.secondaryColour))
        requireView().findViewById<EditText>(R.id.last_name_edit_text).let { editText ->
            editText.setTextColor(Color.parseColor(authModel.secondaryColour))
            DrawableCompat.setTint(editText.background, Color.parseColor(authModel.altTertiaryColour))
        }

        //Date
        requireView().findViewById<TextView>(R.id.date_label)
                .setTextColor(Color.parseColor(authModel.secondaryColour))
        requireView().findViewById<EditText>(R.id.date_picker_edit_text).let { editText ->
            editText.setTextColor(Color.parseColor(authModel.secondaryColour))
            DrawableCompat.setTint(editText.background, Color.parseColor(authModel.altTertiaryColour))
        }

        //Email address
        requireView().findViewById<TextView>(R.id.email_label)
                .setTextColor(Color.parseColor(authModel.secondaryColour))
        requireView().findViewById<EditText>(R.id.email_edit_text).let { editText ->
            editText.setTextColor(Color.parseColor(authModel.secondaryColour))
            DrawableCompat.setTint(editText.background, Color.parseColor(authModel.altTertiaryColour))
        }

        //Password
        requireView().findViewById<TextView>(R.id.password_label)
                .setTextColor(Color.parseColor(authModel.secondaryColour))
        // Only the change-password button's background is tinted, so its text colour comes from
        // the layout.
        requireView().findViewById<Button>(R.id.change_password_btn).let { button ->
            DrawableCompat.setTint(button.background, Color.parseColor(authModel.secondaryColour))
        }

        //Switches
        requireView().findViewById<TextView>(R.id.promotions_label)
                .setTextColor(Color.parseColor(authModel.secondaryColour))

        // The order of states pairs with the order of colours: checked gets
        // alternativeHighlightColour and unchecked gets white. The first matching state wins.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked))
        val colors = intArrayOf(Color.parseColor(authModel.alternativeHighlightColour), Color.WHITE)
        val tintList = ColorStateList(states, colors)
        requireView().findViewById<Switch>(R.id.promotions_switch).let { switch ->
            DrawableCompat.setTintList(switch.thumbDrawable, tintList)
            DrawableCompat.setTintList(switch.trackDrawable, tintList)
        }
        requireView().findViewById<Switch>(R.id.brands_switch).let { switch ->
            DrawableCompat.setTintList(switch.thumbDrawable, tintList)
            DrawableCompat.setTintList(switch.trackDrawable, tintList)
        }
        // The third-party switch is tinted even when setupThirdSwitch has hidden it.
        requireView().findViewById<Switch>(R.id.third_party_switch).let { switch ->
            DrawableCompat.setTintList(switch.thumbDrawable, tintList)
            DrawableCompat.setTintList(switch.trackDrawable, tintList)
        }

        //T&C's
        requireView().findViewById<Button>(R.id.terms_btn)
                .setTextColor(Color.parseColor(authModel.secondaryColour))
        // The terms and privacy buttons change only their text colour and keep their backgrounds
        // from the layout.
        requireView().findViewById<Button>(R.id.privacy_btn)
                .setTextColor(Color.parseColor(authModel.secondaryColour))

        //Delete account
        requireView().findViewById<Button>(R.id.delete_account_btn).let { button ->
            DrawableCompat.setTint(button.background, Color.parseColor(authModel.secondaryColour))
        }

        //Sign out
        requireView().findViewById<Button>(R.id.sign_out_btn).let { button ->
            DrawableCompat.setTint(button.background, Color.parseColor(authModel.secondaryColour))
        }
    }

    /**
     * Sign-out goes straight to CheckdAuthMgr. The date button opens the picker in this fragment,
     * and every other button hands off to a method on authActivity.
     */
    override fun setupOnClickListeners() {
        super.setupOnClickListeners()
        requireView().findViewById<Button>(R.id.date_picker_button).setOnClickListener { this.datePickerPressed() }
        requireView().findViewById<Button>(R.id.change_password_btn).setOnClickListener { this.authActivity.changePasswordButtonPressed() }
        requireView().findViewById<Button>(R.id.terms_btn).setOnClickListener { this.authActivity.termsButtonPressed() }
        requireView().findViewById<Button>(R.id.privacy_btn).setOnClickListener { this.authActivity.privacyButtonPressed() }
        requireView().findViewById<Button>(R.id.delete_account_btn).setOnClickListener { this.authActivity.deleteAccountButtonPressed() }
        requireView().findViewById<Button>(R.id.sign_out_btn).setOnClickListener { CheckdAuthMgr.signOut(authActivity) }
    }

    companion object {

        /**
         * The fragment uses authActivity for dialogs, toasts and the profile request, so instances
         * are created here with it set. The title comes from resources, and the close and update
         * buttons are turned on.
         */
        fun getInstance(authActivity: cam_AuthActivity): cam_ProfileFragment {
            val frag = cam_ProfileFragment()
            frag.authActivity = authActivity
            frag.title = authActivity.getString(R.string.cam_profile_title)
            frag.showsClose = true
            frag.showsUpdateBtn = true
            return frag
        }

    }

}
