// Stand-in for the XtremePush SDK's push message model (not served here): only the members the app reads.
package ie.imobile.extremepush.api.model

class Message(val data: Map<String, String>, val deeplink: String?)
