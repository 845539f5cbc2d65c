package com.bytedance.ttgame.module.udp

/**
 * Base URL of the strategy service, from the system property udp.base_url.
 */
object BaseUrlProvider {
    /**
     * The property is read on each call, so it must be set before the service uses it.
     */
    fun instance(): String = System.getProperty("udp.base_url", "")
}
