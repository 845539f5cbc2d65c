/*
 * Drives UdpClient against a loopback socket and checks ReplyFilter on single map entries, reading
 * the client's outcome from the lines Printed captures: the monitor receive line, then the sendLog
 * report written after endSend.
 */
package com.bytedance.ttgame.module.udp

import app.optional.udp.ReplyFilter
import app.optional.udp.SpeedServer
import app.optional.udp.Strategy
import app.optional.udp.TimeModel
import app.optional.udp.UdpClient
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UdpClientTest {
    @Test
    fun aReplyWithoutSeqAnswersNoProbe() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { server ->
            val client = UdpClient(Strategy(id = 3), SpeedServer(1, "127.0.0.1", server.localPort))
            Printed.clear()
            client.startReceiving()
            client.send("127.0.0.1", server.localPort, "ping", 0)
            val packet = DatagramPacket(ByteArray(128), 128)
            server.receive(packet)
            // The packet keeps the client's address from receive, so sending it back returns a
            // reply that has no seq field.
            packet.data = """{"cmd":"ping"}""".toByteArray()
            server.send(packet)
            Printed.await("monitor ${client.getName()}:receive<--- ", 1)
            client.endSend()
            // A lost of 1.0, after the reply was logged, shows that the reply was not matched to
            // the probe.
            assertEquals(1.0, JSONObject(Printed.lines("sendLog udp ").single()).getDouble("lost"), 0.0)
        }
    }

    @Test
    fun aReplyWithinTheProbesMillisecondIsAnswered() {
        // Equal times pass the filter, while a second time of 0 does not.
        assertTrue(ReplyFilter(mapOf(0 to TimeModel(1_000, 1_000)).entries.single()))
        assertFalse(ReplyFilter(mapOf(0 to TimeModel(1_000, 0)).entries.single()))
    }
}
