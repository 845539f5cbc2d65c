/*
 * Runs repeated UDP speed tests against the servers listed in a strategy fetched over HTTP. init
 * and startManually each fetch a strategy on the IO dispatcher. Then, on the main dispatcher, they
 * tick every testInterval milliseconds. On each tick they re-check the strategy's time window and,
 * while it holds, start one UdpClient round per speed server. mJobAuto and mJobManually hold the
 * two loops, so a later call or endManually cancels a loop together with its child rounds.
 */
package com.bytedance.ttgame.module.udp

import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ServiceManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import com.bytedance.ttgame.module.udp.net.UdpApi
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import app.optional.udp.SpeedServer
import app.optional.udp.Strategy
import app.optional.udp.StrategyData
import app.optional.udp.StrategyResponse
import app.optional.udp.UdpClient
import app.optional.udp.UdpConstants
import app.optional.udp.info
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class UdpService : IUdpService {
    var mJobAuto: Job? = null
    var mJobManually: Job? = null
    private val baseUrl by lazy {
        BaseUrlProvider.instance()
    }

    @ExperimentalCoroutinesApi
    @ExperimentalTime
    @ObsoleteCoroutinesApi
    override fun init() {
        // Cancelling a still-active earlier loop keeps two common loops from running at once, so a
        // repeated init restarts with a freshly fetched strategy.
        mJobAuto?.apply {
            if (isActive) {
                cancel()
            }
        }
        // Any uncaught failure is only logged and ends this loop, including the
        // NullPointerException from a missing response body in fetchConfig.
        mJobAuto = CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, throwable ->
            Timber.tag("UdpService").e(throwable)
        }) {
            Timber.tag("UdpService").i("start common fetchConfig")
            SdkMonitorManager.info("start common fetchConfig")
            // A strategy response whose data is null ends the job before any ticking starts.
            val strategyData = fetchConfig(UdpConstants.TYPE_COMMON) ?: return@launch
            Timber.tag("UdpService").d("strategyData:$strategyData")
            SdkMonitorManager.info("strategyData:$strategyData")
            // With an initial delay of 0, the first round starts at once and later rounds follow
            // every testInterval ms; for example, 60000 gives rounds at 0 s, 60 s and 120 s.
            val timerChannel = ticker(strategyData.config.testInterval, 0)
            while (!timerChannel.isClosedForReceive) {
                timerChannel.receive()
                // The window is checked on every tick, so the loop stops at the first tick after
                // endTimestamp; a strategy whose beginTimestamp is still ahead also stops at the
                // first tick rather than waiting.
                if (!validConfig(strategyData.config)) {
                    Timber.tag("UdpService").i("Config is not valid")
                    SdkMonitorManager.info("Config is not valid")
                    timerChannel.cancel()
                    return@launch
                }
                (0 until strategyData.speedSvrList.size).forEach { index ->
                    start(this, strategyData.config, strategyData.speedSvrList[index])
                }
            }
        }
    }

    @ExperimentalCoroutinesApi
    @ObsoleteCoroutinesApi
    override fun startManually(address: String, battleId: String) {
        // Cancelling an already finished or null job does nothing, so no state check is needed
        // here.
        mJobManually?.cancel()
        mJobManually = CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, throwable ->
            Timber.tag("UdpService").e(throwable)
        }) {
            Timber.tag("UdpService").i("start game fetchConfig")
            SdkMonitorManager.info("start game fetchConfig")
            // A blank address or battleId ends the job before any request is made; this case is
            // logged to Timber only.
            if (address.isNullOrBlank() || battleId.isNullOrBlank()) {
                Timber.tag("UdpService").e("address is null or battleId is null")
                return@launch
            }
            // TYPE_SPECIAL is not TYPE_COMMON, so fetchConfig requests the "game" strategy for
            // this address.
            val strategyData = fetchConfig(UdpConstants.TYPE_SPECIAL, address) ?: return@launch
            Timber.tag("UdpService").i("strategyData:$strategyData")
            SdkMonitorManager.info("strategyData:$strategyData")
            val timerChannel = ticker(strategyData.config.testInterval, 0)
            while (!timerChannel.isClosedForReceive) {
                timerChannel.receive()
                if (!validConfig(strategyData.config)) {
                    Timber.tag("UdpService").i("Config is not valid")
                    SdkMonitorManager.info("Config is not valid")
                    timerChannel.cancel()
                    return@launch
                }
                (0 until strategyData.speedSvrList.size).forEach { index ->
                    start(
                        this,
                        strategyData.config,
                        strategyData.speedSvrList[index],
                        battleId
                    )
                }
            }
        }
    }

    /**
     * Only the manual loop is stopped; the loop started by init keeps running.
     */
    override fun endManually() {
        mJobManually?.cancel()
    }

    @ObsoleteCoroutinesApi
    private fun start(
        scope: CoroutineScope,
        config: Strategy,
        speed: SpeedServer,
        battleId: String = ""
    ) {
        // A new client is made per server on every tick, so rounds overlap when a round outlasts
        // testInterval; for example, 10 sends 500 ms apart plus a waitTime of 3000 take about 7.5
        // s.
        val udpClient = UdpClient(config, speed, battleId)
        Timber.tag("UdpService").i("${udpClient.getName()}:startReceive")
        SdkMonitorManager.info("${udpClient.getName()}:startReceive")
        udpClient.startReceiving()
        Timber.tag("UdpService").i("${udpClient.getName()}:startSend")
        SdkMonitorManager.info("${udpClient.getName()}:startSend")
        // Sending runs as a child of the caller's scope, so cancelling mJobAuto or mJobManually
        // also stops any rounds still sending or waiting; such a round closes its socket to end
        // its receive loop.
        scope.launch {
            // The first packet goes out immediately, and packet i goes out at about i ×
            // sendInterval ms.
            val timerChannel = ticker(config.sendInterval.toLong(), 0)
            for (i in 0 until config.sendCount) {
                timerChannel.receive()
                Timber.tag("UdpService").d("${udpClient.getName()}:send---> $i")
                SdkMonitorManager.info("${udpClient.getName()}:send---> $i")
                // A null cmd is sent as an empty payload rather than skipped.
                udpClient.send(speed.ip, speed.port, config.cmd ?: "", i)
            }
            timerChannel.cancel()
            // A ticker's default initial delay equals its period, so this single receive works as
            // a sleep of waitTime ms.
            val sleepTicker = ticker(config.waitTime)
            sleepTicker.receive()
            Timber.tag("UdpService").i("${udpClient.getName()} endSend")
            SdkMonitorManager.info("${udpClient.getName()} endSend")
            // endSend is reached only on normal completion; a cancelled round instead closes the
            // socket in the completion handler.
            udpClient.endSend()
        }.invokeOnCompletion { cause ->
            if (cause != null) udpClient.socket.close()
        }
    }

    /**
     * Both bounds are inclusive and in epoch milliseconds; with begin 1000 and end 2000, both 1000
     * and 2000 count as valid.
     */
    private fun validConfig(config: Strategy): Boolean {
        var ret = false
        if (System.currentTimeMillis() >= config.beginTimestamp.toLong()) {
            if (System.currentTimeMillis() <= config.endTimestamp.toLong()) {
                ret = true
            }
        }
        return ret
    }

    // TYPE_COMMON requests the "common" strategy, any other type the "game" strategy
    private suspend fun fetchConfig(type: Int, address: String = ""): StrategyData? =
        withContext(Dispatchers.IO) {
            // A new Retrofit instance is built for every fetch, using the lazily resolved baseUrl.
            val udpApi = ServiceManager.get().getService(IRetrofitService::class.java)
                .createNewRetrofit(baseUrl)
                .create(UdpApi::class.java)

            val response: StrategyResponse = if (type == UdpConstants.TYPE_COMMON) {
                // execute() is a blocking call, hence the IO context; body()!! throws when
                // Retrofit returns no body, such as for a non-2xx response.
                udpApi.getStrategy("common", address).execute().body()!!
            } else {
                udpApi.getStrategy("game", address).execute().body()!!
            }
            // The response code is only logged, and data is returned whatever the code is.
            SdkMonitorManager.info("getConfig: code is ${response.code},message is ${response.message}")
            return@withContext response.data
        }
}
