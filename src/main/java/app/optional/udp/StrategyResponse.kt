/*
 * Envelope of status code, message and nullable strategy payload; the JSON keys "status" and "msg"
 * fill code and message.
 */
package app.optional.udp

import com.google.gson.annotations.SerializedName

data class StrategyResponse(
    @SerializedName("status")
    var code: Int = 0,
    @SerializedName("msg")
    var message: String? = "",
    @SerializedName("data")
    var data: StrategyData? = null
)
