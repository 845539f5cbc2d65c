package app.optional.udp

import com.bytedance.ttgame.sdk.module.core.internal.monitor.SdkMonitorManager

/**
 * Writes one line to the SDK's monitor.
 */
fun SdkMonitorManager.info(message: String) = logToMonitor(message)
