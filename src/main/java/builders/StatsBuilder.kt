package builders

import metrics.DroppedEventStats

/** Builds a [DroppedEventStats] that holds the values set on it. */
class StatsBuilder(@JvmField val kind: Int, @JvmField val flag: Boolean) {
    @JvmField var hasId: Any? = null
    @JvmField var logSourceDrops = ArrayList<Any?>()
    @JvmField var extra: Any? = null
    @JvmField var frameId = ""

    fun build() = DroppedEventStats(hasId, logSourceDrops, extra, frameId)
}
