/*
 * Runs Dispatcher's execute kinds against a real LogStore database under Robolectric, with the
 * clock fixed at 10,000,000 ms and a retention of 7,200,000 ms. The helpers insert event rows
 * directly and read one long column back from a query.
 */
package app.webview

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteException
import metrics.DropReason
import metrics.DroppedEventStats
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.LogStore
import upload.EventPersister
import upload.Holder

@RunWith(RobolectricTestRunner::class)
class EventLogTest {
    private val store = LogStore(RuntimeEnvironment.getApplication(), { 10_000_000L }, LogStore.Config(7_200_000L))

    private fun insert(transport: String, timestampMs: Long) = store.openDatabase()
        .execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(transport, timestampMs))

    /**
     * Reads column 0 of each row until moveToNext returns false; use closes the cursor.
     */
    private fun longs(sql: String): List<Long> = store.openDatabase().rawQuery(sql, null).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getLong(0) else null }.toList()
    }

    @Test
    fun kind14ReturnsTheDroppedCountsPerLogSource() {
        store.recordDropped(2, DropReason.MESSAGE_TOO_OLD, "a")
        // The second call for source a adds to the existing row, giving 2+3=5.
        store.recordDropped(3, DropReason.MESSAGE_TOO_OLD, "a")
        store.recordDropped(1, DropReason.MESSAGE_TOO_OLD, "b")
        val stats = Dispatcher(14, store).execute() as DroppedEventStats
        // Each element of logSourceDrops is a Map.Entry from a log source to its (reason, count)
        // pairs.
        val perSource = stats.logSourceDrops.associate { (it as Map.Entry<*, *>).key to it.value }
        val expected = mapOf("a" to listOf(DropReason.MESSAGE_TOO_OLD to 5L), "b" to listOf(DropReason.MESSAGE_TOO_OLD to 1L))
        assertEquals(expected, perSource)
    }

    @Test
    fun kind15DeletesEventsPastRetentionAndRecordsThemAsDropped() {
        insert("a", 1_000_000)
        insert("a", 2_000_000)
        // The cutoff is 10,000,000 − 7,200,000 = 2,800,000 ms, so the three earlier events are
        // deleted and the event at exactly 2,800,000 stays.
        insert("b", 2_799_999)
        insert("b", 2_800_000)
        insert("a", 9_000_000)
        assertEquals(3, Dispatcher(15, store).execute())
        assertEquals(listOf(2_800_000L, 9_000_000L), longs("SELECT timestamp_ms FROM events ORDER BY _id"))
        // The deleted events are counted per source as MESSAGE_TOO_OLD drops: two for a and one
        // for b.
        assertEquals(listOf(2L, 1L), longs("SELECT events_dropped_count FROM log_event_dropped WHERE reason = 'MESSAGE_TOO_OLD' ORDER BY log_source"))
    }

    @Test
    fun kind16ClearsTheDropsAndStampsTheUpload() {
        store.recordDropped(2, DropReason.MESSAGE_TOO_OLD, "a")
        Dispatcher(16, Holder(store)).execute()
        assertEquals(0, DatabaseUtils.queryNumEntries(store.openDatabase(), "log_event_dropped"))
        // The upload stamp is the clock's now, 10,000,000.
        assertEquals(listOf(10_000_000L), longs("SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test
    fun otherKindsWriteEveryEventInOrder() {
        val written = ArrayList<List<Any>>()
        val persister = EventPersister(store, object : EventPersister.Writer {
            override fun write(record: events.EventRecord, attempt: Int, force: Boolean) {
                written.add(listOf(record.transportName, record.timestampMs, attempt, force))
            }
        })
        Dispatcher(17, persister).execute()
        // An empty table makes no writer calls.
        assertEquals(emptyList<Any>(), written)
        insert("b", 5)
        insert("a", 3)
        Dispatcher(17, persister).execute()
        // Events are written in _id order, not timestamp order, each with attempt 1 and force
        // false.
        assertEquals(listOf(listOf("b", 5L, 1, false), listOf("a", 3L, 1, false)), written)
    }

    @Test
    fun anExceptionRollsTheWholeBranchBack() {
        insert("a", 1)
        // With this table gone, recording the drops fails, and the test expects the deletion to be
        // rolled back so the one event remains.
        store.openDatabase().execSQL("DROP TABLE log_event_dropped")
        assertThrows(SQLiteException::class.java) { Dispatcher(15, store).execute() }
        assertEquals(1, DatabaseUtils.queryNumEntries(store.openDatabase(), "events"))
    }
}
