package com.bytedance.ttgame.module.udp.api

/**
 * What the host SDK calls: init starts the automatic run with the common strategy, startManually
 * one battle's run with the game strategy, endManually stops that run.
 */
interface IUdpService {
    fun init()

    /**
     * The tests expect no strategy fetch when address is empty or battleId is blank.
     */
    fun startManually(address: String, battleId: String)

    fun endManually()
}
