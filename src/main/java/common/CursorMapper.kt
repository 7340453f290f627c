package common

import android.database.Cursor
import builders.StatsBuilder
import metrics.DropReason
import metrics.DroppedEventStats
import persistence.LogStore

/**
 * Maps the rows of a cursor; [kind] selects how. Kind 4, the only one used, reads the
 * (log_source, reason, events_dropped_count) rows into [map] and builds the dropped-event stats.
 */
class CursorMapper(
    @JvmField val store: LogStore,
    @JvmField val map: HashMap<Any?, Any?>,
    @JvmField val builder: StatsBuilder,
    @JvmField val kind: Int,
) {
    fun apply(cursor: Cursor): DroppedEventStats {
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val counts = map.getOrPut(cursor.getString(0)) { ArrayList<Pair<DropReason, Long>>() }
                as ArrayList<Pair<DropReason, Long>>
            counts.add(Pair(DropReason.valueOf(cursor.getString(1)), cursor.getLong(2)))
        }
        // One entry per log source: the source and its (reason, count) pairs.
        builder.logSourceDrops.addAll(map.entries)
        return builder.build()
    }
}
