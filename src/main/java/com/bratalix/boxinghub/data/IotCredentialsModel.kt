/*
 * Holds IoT connection credentials decoded by Gson from iot-prefixed keys; only endpoint is
 * mutable, the rest are read-only.
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

data class IotCredentialsModel (
    @SerializedName("iotaccesskey") val accessKey: String?,
    @SerializedName("iotsecretkey") val secretKey: String?,
    @SerializedName("iotendpoint") var endpoint: String?,
    @SerializedName("iotregion") val region: Int?
)
