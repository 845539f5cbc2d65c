package com.bytedance.ttgame.module.udp

import backend.GameBackend
import com.bytedance.ttgame.framework.module.spi.ServiceManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host app's part, started by the README's command: the module runs against the stand-in game
 * backend on the folder udp.folder, with the address udp.address and the battle id udp.battleId.
 */
@RunWith(RobolectricTestRunner::class)
class UdpHostExample {
    @Test
    fun run() {
        GameBackend(File(System.getProperty("udp.folder", "example"))).use { backend ->
            System.setProperty("udp.base_url", backend.baseUrl)
            val udp = ServiceManager.get().getService(IUdpService::class.java)
            udp.init()
            udp.startManually(System.getProperty("udp.address", ""), System.getProperty("udp.battleId", ""))
            // Waits for the longest strategy plus 1 s. For example, 3 sends at 20 ms plus a 100 ms
            // wait make 160 ms, then 1,160 ms with the margin.
            Thread.sleep(backend.strategies.maxOf { it.config.sendCount * it.config.sendInterval + it.config.waitTime } + 1000)
            udp.endManually()
        }
    }
}
