/*
 * Envelope of status, message and a nullable UdpServer that Gson fills from the "data" key.
 */
package app.optional.udp

import com.google.gson.annotations.SerializedName

class UdpServerResponse {
    @SerializedName("status")
    var status = 0

    @SerializedName("msg")
    var message: String? = ""

    @SerializedName("data")
    var data: UdpServer? = null
}
