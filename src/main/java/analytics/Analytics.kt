package analytics

import player.StateCallback

/** Information about an event. */
class EventInfo

/** The metrics of a load: its state callback, its counters and its load kind. */
class Metrics {
    @JvmField var callback: StateCallback? = null
    @JvmField var primaryCount = 0
    @JvmField var secondaryCount = 0
    @JvmField var kind = 0
}
