/*
 * Runs IUdpService end to end against GameBackend on a temporary folder. udpService writes one
 * strategy file, starts the backend, points udp.base_url at it and clears Printed. The test then
 * calls the service and waits on Printed for backend GET lines, monitor lines and sendLog reports,
 * and stop closes the backend afterwards.
 */
package com.bytedance.ttgame.module.udp

import backend.GameBackend
import com.bytedance.ttgame.framework.module.spi.ServiceManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import java.io.File
import java.net.DatagramSocket
import java.net.SocketException
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class UdpServiceTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Opening and closing a socket yields a free UDP port, which both server entries share.
     */
    private val port = DatagramSocket().use { it.localPort }
    private var backend: GameBackend? = null

    /** Serves one strategy as type: an answering server on port, a silent one at 127.0.0.2. */
    private fun udpService(type: String, id: Int, end: String = "4102444800000", waitTime: Int = 100): IUdpService {
        File(folder.root, "$type.json").writeText(
            """{"status":0,"msg":"ok","data":{"speed_svr_list":[
              {"region_id":1,"ip":"127.0.0.1","port":$port},{"region_id":2,"ip":"127.0.0.2","port":$port}],
              "strategy":{"id":$id,"begin_timestamp":"0","end_timestamp":"$end","cmd":"ping",
              "send_interval":20,"send_count":3,"test_interval":60000,"wait_time":$waitTime}}}"""
        )
        // The file must exist first, because GameBackend reads the folder when it is built.
        backend = GameBackend(folder.root).also { System.setProperty("udp.base_url", it.baseUrl) }
        Printed.clear()
        return ServiceManager.get().getService(IUdpService::class.java)
    }

    /**
     * Keyed by ip, so there is one report per server.
     */
    private fun reports(count: Int) = Printed.await("sendLog udp ", count).map { JSONObject(it) }.associateBy { it.getString("ip") }

    @After
    fun stop() {
        backend?.close()
        // Removes the tree a test planted, so it does not see later tests' logs.
        Timber.uprootAll()
    }

    @Test
    fun initReportsEachServerOfTheCommonStrategy() {
        udpService("common", 7).init()
        val reports = reports(2)
        // There is only one GET, with an empty address for the common strategy.
        assertEquals(listOf("/strategy?type=common&address="), Printed.lines("backend GET "))
        assertEquals(2, reports.size)
        val answering = reports.getValue("127.0.0.1")
        assertEquals(listOf(port, 1, 7, ""), listOf("port", "region_id", "strategy_id", "battle_id").map { answering.get(it) })
        assertEquals(0.0, answering.getDouble("lost"), 0.0)
        val average = answering.getDouble("average")
        assertTrue(answering.getLong("min") <= average && average <= answering.getLong("max"))
        // With an average of 20 ms the score is 100 - 2 = 98, and averages of 1000 ms or more give
        // 0.
        assertEquals(100 - minOf(100.0, average / 10), answering.getDouble("score"), 1e-9)
        val silent = reports.getValue("127.0.0.2")
        assertEquals(listOf(port, 2, 7), listOf("port", "region_id", "strategy_id").map { silent.get(it) })
        assertEquals(1.0, silent.getDouble("lost"), 0.0)
        assertEquals(0.0, silent.getDouble("score"), 0.0)
    }

    @Test
    fun startManuallyAsksForTheGameStrategyOnlyWithAddressAndBattleId() {
        val udp = udpService("game", 9)
        // An empty address, then a blank battle id: each call only logs fetchConfig, which is
        // awaited before the next call.
        udp.startManually("", "b42")
        Printed.await("monitor start game fetchConfig", 1)
        udp.startManually("gs1:7000", " ")
        Printed.await("monitor start game fetchConfig", 2)
        udp.startManually("gs1:7000", "b42")
        val reports = reports(2)
        // Only the third call reaches the backend, and the colon is sent URL-encoded as %3A.
        assertEquals(listOf("/strategy?type=game&address=gs1%3A7000"), Printed.lines("backend GET "))
        assertEquals(2, reports.size)
        reports.values.forEach {
            assertEquals("b42", it.getString("battle_id"))
            assertEquals(9, it.getInt("strategy_id"))
        }
    }

    @Test
    fun endManuallyStopsTheManualRunBeforeItReports() {
        val closed = Collections.synchronizedSet(mutableSetOf<String>())
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (t is SocketException) closed.add(message)
            }
        })
        // A waitTime of 500 delays the reports, which leaves time to end the run first.
        val udp = udpService("game", 9, waitTime = 500)
        udp.startManually("gs1:7000", "b42")
        Printed.await("monitor UDP@", 2)
        udp.endManually()
        // One second exceeds 3 × 20 + 500 = 560 ms, so any report would have printed by then.
        Thread.sleep(1_000)
        assertEquals(emptyList<String>(), Printed.lines("sendLog udp "))
        // Each stopped round's socket is closed, which ends its receive loop; a send queued at
        // that moment logs under the same client name.
        assertEquals(2, closed.size)
    }

    @Test
    fun aStrategyWhoseWindowHasEndedSendsNoProbe() {
        // An end timestamp of 1 lies in the past, so the window is already over.
        udpService("common", 7, end = "1").init()
        assertEquals(1, Printed.await("monitor Config is not valid", 1).size)
        assertEquals(emptyList<String>(), Printed.lines("monitor UDP@"))
    }
}
