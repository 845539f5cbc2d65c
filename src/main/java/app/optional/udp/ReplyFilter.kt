package app.optional.udp

/**
 * True only for entries that got a reply; end 0 marks none, even within the send's millisecond.
 */
object ReplyFilter : (Map.Entry<Int, TimeModel>) -> Boolean {
    override fun invoke(entry: Map.Entry<Int, TimeModel>): Boolean {
        return entry.value.end != 0L
    }
}
