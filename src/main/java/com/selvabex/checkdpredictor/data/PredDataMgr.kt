/*
 * Wraps the prediction service's REST calls, all of which follow one path: check for a network
 * connection, show a loading spinner over the activity's content view, send the request with the
 * shared PredictionMgr headers, then switch to the UI thread to hide the spinner. If a result came
 * back, it is parsed with Gson into the expected data class and passed to the handler with true.
 * Otherwise a toast is shown and the handler gets false with null data. When there is no
 * connection, no spinner is shown and the handler is never called.
 */
package com.selvabex.checkdpredictor.data

import android.app.Activity
import android.widget.Toast
import com.selvabex.checkdconfig.hasNetworkConnection
import com.selvabex.checkdloadingview.CheckdLoadingView
import com.selvabex.checkdpredictor.PredictionMgr
import com.selvabex.checkdpredictor.R
import com.selvabex.checkdrequestmgr.CheckdRequestMgr
import com.google.gson.Gson
import org.json.JSONObject

/**
 * A singleton with no mutable state, so its calls share nothing but the constants below and the
 * headers held by PredictionMgr.
 */
object PredDataMgr {
    private const val kBaseUrl = "https://scorecard-api.example/"
    /**
     * getEndpointUrl always joins base, then this segment, then the endpoint, so every request
     * goes to the base URL followed by prod/.
     */
    private const val kProdExt = "prod/"
    private const val kDevExt  = "dev/"

    /**
     * The %d is filled with the fight night id after the full URL is built, so id 42 gives base +
     * prod/predictors/42; this works only while the base URL holds no other format specifiers.
     */
    private const val kFightsEndpoint = "predictors/%d"
    /**
     * Unlike the fights endpoint, getEntry fills this %d before joining, so id 7 gives base +
     * prod/prediction/7.
     */
    private const val kEntryEndpoint = "prediction/%d"
    /**
     * Has no placeholder, so create (POST) and update (PUT) hit the same path and the submission
     * itself identifies what is saved.
     */
    private const val kPredictionEndpoint = "prediction"

    // return API endpoint url
    private fun getEndpointUrl(endpoint: String) = String.format("%s%s%s", kBaseUrl, kProdExt, endpoint)
    
    ///
    /// API ENDPOINTS
    ///

    // get user predictions entry
    fun getEntry(fightnightId: Int, activity: Activity, handler:(Boolean, ExistingPredictionFight?, Int?)->Unit) {
        // has network connection?
        if (activity.hasNetworkConnection()) {

            // show spinner
            CheckdLoadingView.show(activity, activity.findViewById(android.R.id.content))

            // url to query
            val endpointUrl = getEndpointUrl(String.format(kEntryEndpoint, fightnightId))

            // send request
            CheckdRequestMgr.getRequest(activity, endpointUrl, PredictionMgr.headers)
            { _, _, result, httpSatusCode ->
                
                // run on main thread
                activity.runOnUiThread {
                    // hide spinner
                    CheckdLoadingView.hide()

                    // succeeded?
                    if (result != null) {
                        // parse result
                        val data = Gson().fromJson(result.toString(), ExistingPredictionFight::class.java)
                        // on success callback
                        handler(true, data, httpSatusCode)
                    }
                    else {
                        // on error callback
                        Toast.makeText(activity, activity.getString(R.string.checkdconfig_serverdidntreturnanydata), Toast.LENGTH_LONG).show()
                        // The status code is passed even on failure, and may be null, so the
                        // caller can tell a server error from an empty response; the toast is
                        // already shown before the handler runs.
                        handler(false, null, httpSatusCode)
                    }
                }
            }
        }
    }

    // get fights to predict
    fun getFights(fightnightId: Int, activity: Activity, handler:(Boolean, PredictionFight?, Int?)->Unit) {
        // has network connection?
        if (activity.hasNetworkConnection()) {

            // show spinner
            CheckdLoadingView.show(activity, activity.findViewById(android.R.id.content))

            // send request
            CheckdRequestMgr.getRequest(activity, String.format(getEndpointUrl(kFightsEndpoint), fightnightId), PredictionMgr.headers)
                { _, _, result, httpSatusCode ->
                // run on main thread
                activity.runOnUiThread {
                    // hide spinner
                    CheckdLoadingView.hide()

                    // succeeded?
                    if (result != null) {
                        // parse result
                        val data = Gson().fromJson(result.toString(), PredictionFight::class.java)
                        // on success callback
                        handler(true, data, httpSatusCode)
                    }
                    else {
                        // on error callback
                        Toast.makeText(activity, activity.getString(R.string.checkdconfig_serverdidntreturnanydata), Toast.LENGTH_LONG).show()
                        // Same failure path as getEntry: the toast appears first, then the handler
                        // gets false, null fights and whatever status code the request manager
                        // reported.
                        handler(false, null, httpSatusCode)
                    }
                }
            }
        }
    }

    // create predictions
    fun addPrediction(predictionObj: PredictionSubmission, activity: Activity, handler:(Boolean, PredictionSubmissionResponse?, Int?)->Unit) {
        // has network connection?
        if (activity.hasNetworkConnection()) {

            // show spinner
            CheckdLoadingView.show(activity, activity.findViewById(android.R.id.content))

            // send request
            CheckdRequestMgr.postRequest(activity, getEndpointUrl(kPredictionEndpoint), JSONObject(Gson().toJson(predictionObj)), PredictionMgr.headers)
                { _, _, result, httpSatusCode ->
                // run on main thread
                activity.runOnUiThread {
                    // hide spinner
                    CheckdLoadingView.hide()

                    // succeeded?
                    if (result != null) {
                        // parse result
                        val data = Gson().fromJson(result.toString(), PredictionSubmissionResponse::class.java)
                        // on success callback
                        handler(true, data, httpSatusCode)
                    }
                    else {
                        // on error callback
                        Toast.makeText(activity, activity.getString(R.string.checkdconfig_serverdidntreturnanydata), Toast.LENGTH_LONG).show()
                        // A failed create gives the same generic message as a failed read, so only
                        // the status code tells the caller what went wrong.
                        handler(false, null, httpSatusCode)
                    }
                }
            }
        }
    }

    // update predictions, using same data structure as adding
    fun updatePrediction(predictionObj: PredictionSubmission, activity: Activity, handler:(Boolean, PredictionSubmissionResponse?, Int?)->Unit) {
        // has network connection?
        if (activity.hasNetworkConnection()) {

            // show spinner
            CheckdLoadingView.show(activity, activity.findViewById(android.R.id.content))

            // send request
            CheckdRequestMgr.putRequest(activity, getEndpointUrl(kPredictionEndpoint), JSONObject(Gson().toJson(predictionObj)), PredictionMgr.headers)
                { _, _, result, httpSatusCode ->
                // run on main thread
                activity.runOnUiThread {
                    // hide spinner
                    CheckdLoadingView.hide()

                    // succeeded?
                    if (result != null) {
                        // parse result
                        val data = Gson().fromJson(result.toString(), PredictionSubmissionResponse::class.java)
                        // on success callback
                        handler(true, data, httpSatusCode)
                    }
                    else {
                        // on error callback
                        Toast.makeText(activity, activity.getString(R.string.checkdconfig_serverdidntreturnanydata), Toast.LENGTH_LONG).show()
                        // An update that returns no data is reported exactly as a failed create,
                        // with false, a null response and the status code.
                        handler(false, null, httpSatusCode)
                    }
                }
            }
        }
    }

}
