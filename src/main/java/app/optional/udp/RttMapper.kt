/*
 * Maps a sent entry to its round-trip milliseconds, end minus start.
 */
package app.optional.udp

object RttMapper : (Map.Entry<Int, TimeModel>) -> Long {
    override fun invoke(entry: Map.Entry<Int, TimeModel>): Long {
        return entry.value.end - entry.value.start
    }
}
