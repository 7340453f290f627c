package app.webview

import android.database.sqlite.SQLiteDatabase
import events.EventRecord

/**
 * A read of the event log that [persistence.LogStore.query] runs in one transaction. Kind 27, the
 * only one used, reads the stored events, in the order stored.
 */
class EventFilter(@JvmField val kind: Int) {
    fun apply(db: SQLiteDatabase): List<EventRecord> {
        val records = ArrayList<EventRecord>()
        db.rawQuery("SELECT _id, transport_name, timestamp_ms, payload FROM events ORDER BY _id", arrayOf<String>()).use { cursor ->
            while (cursor.moveToNext()) {
                records.add(EventRecord(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getBlob(3)))
            }
        }
        return records
    }
}
