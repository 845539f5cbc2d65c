/*
 * Holds one strategy entry for Gson, mapping snake_case JSON keys onto Kotlin properties. Every
 * parameter has a default, so keys missing from the JSON keep those defaults.
 */
package app.optional.udp

import com.google.gson.annotations.SerializedName

data class Strategy(
        @SerializedName("id")
        var id: Int = 0,
        @SerializedName("name")
        var name: String? = "",
        @SerializedName("begin_timestamp")
        var beginTimestamp: String = "0",
        @SerializedName("end_timestamp")
        var endTimestamp: String = "0",
        @SerializedName("cmd")
        var cmd: String? = "",
        @SerializedName("send_interval")
        var sendInterval: Int = 0,
        @SerializedName("send_count")
        var sendCount: Int = 0,
        @SerializedName("test_interval")
        var testInterval: Long = 0,
        @SerializedName("wait_time")
        var waitTime: Long = 0,
        @SerializedName("random_delay_time")
        var randomDelayTime: Int = 0
)
