/*
 * Holds one speed-test server's region, IP and port, which Gson reads from the region_id, ip and
 * port keys.
 */
package app.optional.udp

import com.google.gson.annotations.SerializedName

data class SpeedServer(
    @SerializedName("region_id")
    var regionId: Int = 0,
    @SerializedName("ip")
    var ip: String = "",
    @SerializedName("port")
    var port: Int = 0
) {
    override fun toString(): String = "SpeedSvr(regionId=$regionId, ip=$ip, port=$port)"
}
