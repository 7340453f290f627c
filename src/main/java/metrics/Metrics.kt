package metrics

/** Why events were dropped; kept by name in log_event_dropped.reason. */
enum class DropReason {
    MESSAGE_TOO_OLD,
}

/** The dropped-event counts: [logSourceDrops] holds one entry per log source, with its (reason, count) pairs. */
class DroppedEventStats(
    @JvmField val hasId: Any?,
    @JvmField val logSourceDrops: List<Any?>,
    @JvmField val extra: Any?,
    @JvmField val frameId: String,
)
