package persistence

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.webview.EventFilter
import common.CursorMapper
import events.EventRecord
import metrics.DropReason
import metrics.DroppedEventStats

/**
 * The app's event log in SQLite. Whoever makes it hands in its [clock] (now, in ms) and its
 * [config] (how long events are kept).
 */
class LogStore(
    context: Context,
    @JvmField val clock: Clock,
    @JvmField val config: Config,
) : SQLiteOpenHelper(context, "event_log.db", null, 1) {

    fun interface Clock {
        fun now(): Long
    }

    class Config(@JvmField val retentionMs: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        db.execSQL("INSERT INTO global_log_event_state (last_metrics_upload_ms) VALUES (0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun openDatabase(): SQLiteDatabase = writableDatabase

    /** Adds [count] to the drops kept for [logSource] and [reason], making the row at the first drop. */
    fun recordDropped(count: Int, reason: DropReason, logSource: String) {
        openDatabase().execSQL(
            "INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, ?) " +
                "ON CONFLICT (log_source, reason) DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(logSource, reason.name, count),
        )
    }

    /** Runs [filter] in one transaction and returns what it returns. */
    fun query(filter: EventFilter): List<EventRecord> {
        val db = openDatabase()
        db.beginTransaction()
        try {
            val result = filter.apply(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /** Hands [cursor] to [mapper], returns what the mapper returns, and closes the cursor. */
        @JvmStatic
        fun mapCursor(cursor: Cursor, mapper: CursorMapper): DroppedEventStats {
            try {
                return mapper.apply(cursor)
            } finally {
                cursor.close()
            }
        }
    }
}
