package app.optional.udp

/**
 * True only for entries whose reply came after their send time.
 */
object ReplyFilter : (Map.Entry<Int, TimeModel>) -> Boolean {
    override fun invoke(entry: Map.Entry<Int, TimeModel>): Boolean {
        return entry.value.end > entry.value.start
    }
}
