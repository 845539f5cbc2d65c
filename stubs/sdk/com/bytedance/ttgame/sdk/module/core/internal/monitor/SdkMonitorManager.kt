// Stand-in for the host SDK's monitor, which no registry serves: it prints each line.
package com.bytedance.ttgame.sdk.module.core.internal.monitor

object SdkMonitorManager {
    fun logToMonitor(message: String) = println("monitor $message")
}
