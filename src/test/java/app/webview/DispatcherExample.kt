package app.webview

import metrics.DroppedEventStats
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.LogStore
import replies.ReplyCallback

/**
 * An example of a caller's part, run by Robolectric and left out of the test run; it asserts
 * nothing. Run it alone with `mvn -B -q test -Dtest=DispatcherExample`.
 */
@RunWith(RobolectricTestRunner::class)
class DispatcherExample {
    @Test
    fun run() {
        // Now is 10,000,000 ms and events are kept for 7,200,000 ms.
        val store = LogStore(RuntimeEnvironment.getApplication(), { 10_000_000L }, LogStore.Config(7_200_000L))
        for ((transport, timestampMs) in listOf("crash" to 1_000_000L, "usage" to 2_000_000L, "usage" to 2_500_000L, "crash" to 9_000_000L)) {
            store.openDatabase().execSQL(
                "INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)",
                arrayOf<Any>(transport, timestampMs),
            )
        }
        println("kind 15 deleted ${Dispatcher(15, store).execute()} events")
        val stats = Dispatcher(14, store).execute() as DroppedEventStats
        println("kind 14 dropped per log source: ${stats.logSourceDrops}")

        val api = WebResourceApi(ApiRegistrar(InstanceRegistry()))
        val reply = object : ReplyCallback {
            // The first line of each element: an error reply's last one holds a stack trace.
            override fun reply(reply: Any?) = println("kind 3 replied ${(reply as List<*>).map { "$it".lines()[0] }}")
        }
        Dispatcher(3, api).handle(listOf(1L), reply)
        Dispatcher(3, api).handle(listOf(1L), reply)
    }
}
