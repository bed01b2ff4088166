/*
 * Keeps one AWS IoT MQTT connection, subscribes to topics on demand and hands each incoming JSON
 * message to every registered observer on the UI thread. subscribeTopic queues a topic in
 * pendingTopics until credentials are fetched through RequestManager and connect reports
 * Connected; the status callback then drains that queue through subscribeToIndividualTopic. Any
 * status other than Connected or Connecting clears both topic lists, and removing the last
 * subscribed topic disconnects. All state sits in the singleton's fields, and only the observer
 * methods are synchronized.
 */
package com.bratalix.boxinghub.data

import android.content.Context
import android.widget.Toast
import com.amazonaws.internal.StaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.bratalix.boxinghub.activities.BaseActivity
import com.bratalix.boxinghub.config.Prefs
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject

object SocketManager {
    /**
     * Update kinds with their wire strings; toString returns the raw value, so an entry prints as
     * its wire string.
     */
    enum class UpdateTypes(val raw: String){
        ERoundStarted("round_started"),
        ERoundEnded("round_ended"),
        EScoreEntered("score_entered"),
        EFightFinished("fight_finished"),
        EFansviewChanged("fans_view_changed")
        ;
        override fun toString(): String {
            return raw
        }
    }

    /**
     * Starts as ConnectionLost so that the first subscribeTopic with credentials starts a connect;
     * it changes only in the connect status callback.
     */
    private var status: AWSIotMqttClientStatus =  AWSIotMqttClientStatus.ConnectionLost
    private var credentials: IotCredentialsModel? = null
    /**
     * Stops a second credentials request while one is running; it is cleared when the callback
     * runs, whether the request succeeded or not.
     */
    private var loadingCredentials: Boolean = false
    private var mqttManager: AWSIotMqttManager? = null
    private val subscribedTopics: MutableList<String> = emptyList<String>().toMutableList()
    private val pendingTopics: MutableList<String> = emptyList<String>().toMutableList()
    /**
     * Keyed by the observer's class canonical name, so two instances of one class share a slot and
     * the later registration replaces the earlier one.
     */
    private val observers: HashMap<String, (topic: String, json: JsonObject) -> Unit> = hashMapOf()

    private fun loadCredentials(activity: BaseActivity) {
        if(!loadingCredentials) {
            loadingCredentials = true
            RequestManager.getRequest(
                activity,
                RequestManager.Endpoints.ECredentialsEndpoint.url
            ) { success, message, statusCode, data ->
                loadingCredentials = false
                if(success) {
                    // Gson returns null for a null string, so a non-String body leaves credentials
                    // null and connect returns without connecting.
                    credentials = Gson().fromJson(data as? String, IotCredentialsModel::class.java)
                    connect(activity)
                }
                else {
                    ThreadUtils.runOnUiThread {
                        try {
                            // fall back to the "message" field of the response body
                            val final_message =  if(message.isNullOrEmpty()){
                                if(data is String) {
                                    // JSONObject throws on a body that is not JSON, and get throws
                                    // when there is no message key; the catch below logs either
                                    // one and shows no toast.
                                    val json_data = JSONObject(data)
                                    json_data.get("message") as? String
                                } else message
                            } else {
                                message
                            }
                            Toast.makeText(
                                activity,
                                final_message,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        catch(error: Throwable) { error.printStackTrace() }
                    }
                }
            }
        }
    }

    @Synchronized
    fun addObserver(any: Any, target: (topic: String, json: JsonObject) -> Unit) {
        removeObserver(any)
        observers[any.javaClass.canonicalName] = target
    }

    @Synchronized
    fun removeObserver(any: Any) {
        observers.remove(any.javaClass.canonicalName)
    }

    @Synchronized
    internal fun postNotification(topic: String, json: JsonObject){
        // Each callback is posted to the UI thread on its own, so observers run after this returns
        // and outside the lock.
        observers.forEach{ set -> run {
            ThreadUtils.runOnUiThread {
                set.value(topic, json)
            }
        }}
    }

    fun subscribeTopic(topic: String, activity: BaseActivity) {
        // A topic that is already subscribed or already waiting is ignored, so repeated calls
        // never subscribe twice.
        if (subscribedTopics.contains(topic))
            return
        if(pendingTopics.contains(topic))
            return

        // With no credentials the topic waits while they load; on a live connection it subscribes
        // at once; otherwise it waits and a connect starts unless one is already in progress.
        if(credentials == null) {
            pendingTopics.add(topic)
            loadCredentials(activity)
        }
        else if(status == AWSIotMqttClientStatus.Connected)
            subscribeToIndividualTopic(topic)
        else {
            pendingTopics.add(topic)
            if(status != AWSIotMqttClientStatus.Connecting  && status != AWSIotMqttClientStatus.Reconnecting)
                connect(activity)
        }
    }

    fun unsubscribeFromTopic(topic: String) {
        // The outer try lets the bookkeeping in finally run even when unsubscribe throws something
        // that is not an Exception.
        try {
            try {
                mqttManager?.unsubscribeTopic(topic)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        finally {
            subscribedTopics.remove(topic)
            pendingTopics.remove(topic)
            // Only subscribed topics keep the connection open; topics that are still pending do
            // not stop the disconnect.
            if(subscribedTopics.isEmpty())
                teardown()
        }
    }

    private fun teardown() {
        try {
            mqttManager?.disconnect()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    internal fun subscribeToAllPendingTopics(){
        pendingTopics.forEach { el ->
            subscribeToIndividualTopic(el)
        }
        // Cleared after the loop, so a topic whose subscribe throws is not retried on the next
        // connect.
        pendingTopics.clear()
    }

    private fun subscribeToIndividualTopic(topic: String) {
        try {
            mqttManager?.subscribeToTopic(
                topic,
                AWSIotMqttQos.QOS0, { _, data: ByteArray ->
                    try {
                        // The payload is decoded as UTF-8 and parsed as a JSON object; a payload
                        // that fails to parse is logged and no observer is told.
                        val dataInString = String(data, Charsets.UTF_8)
                        // notify from deserialize json
                        val json = Gson().fromJson(dataInString, JsonObject::class.java)
                        postNotification(topic, json)
                    }
                    catch(e: Exception) {
                        e.printStackTrace()
                    }
                }
            )
            subscribedTopics.add(topic)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forgets all topics without unsubscribing them; the status callback calls it for every state
     * except Connected and Connecting.
     */
    internal fun reset() {
        pendingTopics.clear()
        subscribedTopics.clear()
    }

    internal fun connect(context: Context) {
        if(credentials == null)
            return
        // All three credential fields must be non-empty, or no connection is tried.
        if(credentials?.accessKey.isNullOrEmpty() || credentials?.secretKey.isNullOrEmpty() || credentials?.endpoint.isNullOrEmpty())
            return

        try {
            // strip prefix from url
            if(credentials?.endpoint?.startsWith("https://") == true)
                // The stored endpoint is rewritten in place without the scheme, so later connects
                // skip this step and the manager gets a bare host.
                credentials?.endpoint = credentials?.endpoint?.removePrefix("https://")
            // The client id is the stored user id, and every call builds a new manager.
            mqttManager = AWSIotMqttManager(Prefs(context).userId, credentials?.endpoint)
            // With auto-reconnect and auto-resubscribe the SDK restores a dropped connection and
            // its subscriptions itself.
            mqttManager?.isAutoReconnect = true
            mqttManager?.setAutoResubscribe(true)
            mqttManager?.connect(StaticCredentialsProvider(
                BasicAWSCredentials(credentials?.accessKey, credentials?.secretKey)))
            { status, throwable ->
                ThreadUtils.runOnUiThread {
                    // Status callbacks run on the UI thread, so status and the topic lists are
                    // changed there.
                    SocketManager.status = status
                    when(status){
                        AWSIotMqttClientStatus.Connected -> {
                            println("SocketManager - Status = $status")
                            subscribeToAllPendingTopics()
                        }
                        AWSIotMqttClientStatus.Connecting -> {
                            println("SocketManager - Status = $status")
                        }
                        else -> {
                            println("SocketManager - Status = $status")
                            // Reconnecting, ConnectionLost and any other state clear both lists,
                            // so topics tracked before the drop can be subscribed again later.
                            reset()
                        }
                    }
                }
            }
        }
        catch(e: Exception){
            println("SocketManager - Connection error.$e")
        }
    }

    /**
     * Runs once, when the object is first accessed.
     */
    init {
        println("SocketManager - SOCKET MANAGER STARTED")
    }
}
