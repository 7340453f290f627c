package upload

import events.EventRecord
import persistence.LogStore

/** Hands the events of [store] to [writer]. */
class EventPersister(@JvmField val store: LogStore, @JvmField val writer: Writer) {
    /** Writes one record; the caller's uploader implements it. */
    interface Writer {
        fun write(record: EventRecord, attempt: Int, force: Boolean)
    }
}

/** Holds the event [store]. */
class Holder(@JvmField val store: LogStore)
