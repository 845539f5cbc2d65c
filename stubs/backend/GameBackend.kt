// Stand-in for the game's backend, which is not rebuilt here. Over HTTP on loopback it answers
// UdpApi's GET with the folder's <type>.json as written, or 404 where there is none; over UDP it
// runs a speed server on 127.0.0.1 for each port that the folder's speed_svr_list entries with ip
// 127.0.0.1 name, answering each probe with the datagram it received. Other addresses get no
// server, so they stay silent.
package backend

import app.optional.udp.StrategyResponse
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class GameBackend(private val folder: File) : Closeable {
    private val loopback = InetAddress.getByName("127.0.0.1")
    val strategies = folder.listFiles { file -> file.extension == "json" }.orEmpty()
        .mapNotNull { Gson().fromJson(it.readText(), StrategyResponse::class.java).data }
    private val speedServers = strategies.flatMap { it.speedSvrList }
        .filter { it.ip == "127.0.0.1" }.map { it.port }.distinct()
        .map { DatagramSocket(InetSocketAddress(loopback, it)) }
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"

    init {
        speedServers.forEach { socket ->
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(1024), 1024)
                try {
                    while (true) {
                        socket.receive(packet)
                        socket.send(packet)
                    }
                } catch (e: IOException) {
                    // closed
                }
            }
        }
        http.createContext("/") { exchange ->
            println("backend GET ${exchange.requestURI}")
            val type = exchange.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("type=") }?.removePrefix("type=")
            val file = File(folder, "$type.json")
            val body = if (file.isFile) file.readBytes() else ByteArray(0)
            exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) body.size.toLong() else -1)
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
    }

    override fun close() {
        http.stop(0)
        speedServers.forEach { it.close() }
    }
}
