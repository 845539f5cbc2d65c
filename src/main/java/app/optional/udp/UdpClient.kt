/*
 * Probes one speed server over UDP and reports its packet loss and round-trip statistics. send
 * posts a JSON datagram holding cmd and seq and records the send time under that seq in sendTimes.
 * startReceiving loops on the same socket and stamps the reply time for the seq that each reply
 * echoes. endSend closes the socket, marks replies slower than 2000 ms as lost, then calculateRtt
 * derives the loss rate, min, max, mean and standard deviation and passes them to reportLog. The
 * statistics cover only the seqs present in sendTimes when endSend runs.
 */
package app.optional.udp

import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

class UdpClient(
    private val strategy: Strategy,
    private val speedSvr: SpeedServer,
    private val battleId: String = ""
) {
    val socket = DatagramSocket()
    /**
     * A reply longer than 128 bytes is cut to fit, so its JSON no longer parses and parseSeq
     * returns -1.
     */
    private val receiveByte = ByteArray(128)
    /**
     * Keyed by seq, so a reused seq overwrites its earlier timing and is counted once.
     */
    private val sendTimes = ConcurrentHashMap<Int, TimeModel>()

    fun send(address: String, port: Int, cmd: String, seq: Int) {
        val obj = JSONObject().apply {
            put("cmd", cmd)
            put("seq", seq)
        }
        val jsonStr = obj.toString()

        // Each call launches its own IO coroutine, so datagrams may leave in a different order
        // than the calls. Failures such as an unresolvable host are only logged.
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable ->
            Timber.tag(UdpConstants.TAG).e(throwable, getName())
        }) {
            val ip = InetAddress.getByName(address)
            val datagramPacket =
                jsonStr.toByteArray().let { DatagramPacket(it, it.size, ip, port) }
            // The time is recorded before sending so that a fast reply finds its seq. If the send
            // then fails, the entry keeps end 0 and counts as lost.
            sendTimes[seq] = TimeModel(System.currentTimeMillis(), 0)
            socket.send(datagramPacket)
        }
    }

    fun startReceiving() {
        CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, throwable ->
            Timber.tag(UdpConstants.TAG).e(throwable, getName())
        }) {
            val receivePacket = DatagramPacket(receiveByte, receiveByte.size)
            // isActive is checked only between receives. A blocked receive ends when endSend
            // closes the socket, which throws to the handler.
            while (isActive) {
                socket.receive(receivePacket)
                val receiveStr = String(receivePacket.data, receivePacket.offset, receivePacket.length)
                val seq = parseSeq(receiveStr)
                // A reply with no parsable seq, or with a seq never recorded, leaves sendTimes
                // unchanged and is only logged. A duplicate reply overwrites end with the later
                // time.
                if (seq != -1 && sendTimes.containsKey(seq)) {
                    sendTimes[seq]?.end = System.currentTimeMillis()
                } else {
                    Timber.tag(UdpConstants.TAG)
                        .e("seq is -1:${seq == -1},$sendTimes not contains $seq")
                    SdkMonitorManager.logToMonitor("seq is -1:${seq == -1},$sendTimes not contains $seq")
                }
                Timber.tag(UdpConstants.TAG).d("${getName()}:receive<--- $receiveStr")
                SdkMonitorManager.logToMonitor("${getName()}:receive<--- $receiveStr")
            }
            Timber.tag(UdpConstants.TAG).e(UdpConstants.TAG, "${getName()} quit receive thread......")
            SdkMonitorManager.logToMonitor("${getName()} quit receive thread......")
        }
    }

    private fun parseSeq(str: String): Int {
        return try {
            // Non-JSON text throws and yields -1. JSON that has no seq yields the -1 default.
            JSONObject(str).optInt("seq", -1)
        } catch (e: Exception) {
            -1
        }
    }

    fun endSend() {
        Timber.tag(UdpConstants.TAG).i("${getName()} socket close.")
        SdkMonitorManager.logToMonitor("${getName()} socket close.")
        socket.close()
        Timber.tag(UdpConstants.TAG).i(sendTimes.toString())
        // These deltas are taken before the 2-second reset, so an unanswered seq shows as a
        // negative value.
        val list = sendTimes.map {
            it.value.end - it.value.start
        }
        Timber.tag(UdpConstants.TAG).i("${getName()} time delta $list")
        SdkMonitorManager.logToMonitor("${getName()} time delta$list")
        sendTimes.forEach {
            // A reply that arrives more than 2000 ms after its send counts as lost. Zeroing end
            // makes ReplyFilter reject it, so this loop must run before calculateRtt.
            if (it.value.end - it.value.start > 2_000) {
                Timber.tag(UdpConstants.TAG)
                    .e("${getName()} delay ${it.key}:${it.value.start}---${it.value.end} more than 2s")
                SdkMonitorManager.logToMonitor(
                    "${getName()} delay ${it.key}:${it.value.start}---${it.value.end} more than 2s"
                )
                it.value.end = 0
            }
        }
        calculateRtt()
    }

    private fun calculateRtt() {
        val count = sendTimes.size
        if (count == 0) {
            return
        }
        // The sequence reads the live map again on each terminal call, so the loss rate and each
        // statistic iterate sendTimes separately.
        val sequence = sendTimes.asSequence()
        // For example, 10 seqs with 3 still at end 0 give a lostRate of 0.3.
        val lostRate = sequence
            .filterNot(ReplyFilter).count() * 1.0 / count
        val rtts = sequence
            .filter(ReplyFilter)
            .map(RttMapper)
        // With no answered seq, min, max, average and std keep reportLog's default of 0, so the
        // score becomes 100 * (1 - lostRate).
        if (rtts.count() == 0) {
            reportLog(SdkCoreData.getInstance(), lostRate)
            return
        }
        val min = rtts.min()
        val max = rtts.max()
        val average = rtts.average()
        val stdRtt = calculateStdDev(rtts)
        reportLog(SdkCoreData.getInstance(), lostRate, min, max, average, stdRtt)
    }

    /**
     * This is the population standard deviation, divided by count. For example, RTTs of 10, 20 and
     * 30 give avg 20 and sum 200; 200/3 has a root of about 8.16.
     */
    private fun calculateStdDev(sequence: Sequence<Long>): Double {
        val avg = sequence.average()
        var sum = 0.0
        var count = 0
        for (num in sequence) {
            sum += (num - avg).pow(2)
            count++
            if (sum < 0) {
                Timber.tag(UdpConstants.TAG).e("${getName()} sum overflow!!!!!!!")
                SdkMonitorManager.logToMonitor("${getName()} sum overflow!!!!!!!")
                return -1.0
            }
        }
        // This is reached only for an empty sequence, which calculateRtt rules out before the
        // call.
        if (count == 0) {
            return -1.0
        }
        val avgSum = sum / count
        return sqrt(avgSum)
    }

    private fun reportLog(
        data: SdkCoreData,
        lost: Double,
        min: Long? = 0,
        max: Long? = 0,
        average: Double = 0.0,
        stdRtt: Double = 0.0
    ) {
        val obj = JSONObject().apply {
            put("strategy_id", strategy.id)
            put("ip", speedSvr.ip)
            put("port", speedSvr.port)
            put("region_id", speedSvr.regionId)
            put("lost", lost)
            put("min", min)
            put("max", max)
            put("average", average)
            put("std_rtt", stdRtt)
            put("battle_id", battleId)
            // Each 10 ms of average costs one point, capped at 100, and the result is weighted by
            // the delivery rate. For example, 150 ms with lost 0.2 gives (100 - 15) * 0.8 = 68; an
            // average of 1000 ms or more gives 0.
            val score = (100 - kotlin.math.min(100.0, average / 10)) * (1 - lost)
            put("score", score)
        }
        Timber.tag(UdpConstants.TAG).i("${getName()} sendLog:$obj")
        SdkMonitorManager.logToMonitor("${getName()} sendLog:$obj")
        data.sendLog("udp", obj)
    }

    fun getName(): String = "UDP@${hashCode()}"
}
