package com.selvabex.checkdauthmgr.data

/**
 *
 * This model provides all data required to initialise the library.
 * @property production tells the model if its used in a production environment
 * @property appName name of the application
 * @property brand brand used in authentication
 * @property source source used in authentication
 * @property termsLink link to app terms
 * @property privacyLink link to app privacy policy
 * @property cookiesLink link to app cookies policy
 * @property faqLink link to app FAQ
 * @property twitterCallback twitter callback address
 * @property helpEmailAddress email address to use for support requests
 * @property helpEmailSubject subject line to use for email support
 * @property primaryColour string representation of primary colour for app
 * @property secondaryColour string representation of secondary colour for app
 * @property tertiaryColour string representation of tertiary colour for app
 * @property altTertiaryColour string representation of alternative tertiary colour for app
 * @property altHightlightColour string representation of alternative highlight colour for app
 * @property alternativeHighlightColour string representation of alternative highlight colour for app
 * @property thirdPartyTitle optional third party title
 */

data class AuthInitModel(
    val production: Boolean,
    val appName: String,
    val brand: String,
    val source: String,
    val termsLink: String,
    val privacyLink: String,
    val cookiesLink: String,
    val faqLink: String,
    val twitterCallback: String,
    val helpEmailAddress: String,
    val helpEmailSubject: String,
    val primaryColour: String,
    val secondaryColour: String,
    val tertiaryColour: String,
    val altTertiaryColour: String,
    val altHightlightColour: String,
    val alternativeHighlightColour: String,
    var thirdPartyTitle: String? = null
)
