/*
 * Holds the log tag and two integer type codes for the UDP code.
 */
package app.optional.udp

object UdpConstants {
    const val TAG = "UdpService"

    const val TYPE_COMMON = 0
    const val TYPE_SPECIAL = 1
}
