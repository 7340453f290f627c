package events

/** One stored event as read from the events table. */
class EventRecord(
    @JvmField val id: Long,
    @JvmField val transportName: String,
    @JvmField val timestampMs: Long,
    @JvmField val payload: ByteArray?,
)
