/*
 * Gson target for one UDP server's address and port, both unset by default.
 */
package app.optional.udp

import com.google.gson.annotations.SerializedName

class UdpServer {
    @SerializedName("udp_svr_ip")
    var udpSvrIp: String? = null

    @SerializedName("udp_svr_port")
    var port = 0
}
