/*
 * Pairs the speed-server list with one strategy; both get non-null defaults when their JSON keys
 * are absent.
 */
package app.optional.udp

import com.google.gson.annotations.SerializedName

data class StrategyData(
        @SerializedName("speed_svr_list")
        var speedSvrList: List<SpeedServer> = listOf(),
        @SerializedName("strategy")
        var config: Strategy = Strategy()
)
