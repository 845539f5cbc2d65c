/*
 * Holds the send and reply times, in milliseconds, for one seq; end 0 means no reply.
 */
package app.optional.udp

data class TimeModel(
    var start: Long,
    var end: Long
)
