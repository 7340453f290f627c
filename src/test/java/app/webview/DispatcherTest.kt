/*
 * Checks each interface that Dispatcher implements, where the kind number given to the constructor
 * picks the behaviour. attach stores a completer on a target and returns a label. consume hands a
 * payload to a ResultSink or updates Metrics. accept either forwards samples or stores them, and
 * isInstanceOfAny tests a view against an array of classes.
 */
package app.webview

import analytics.EventInfo
import analytics.Metrics
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import common.CameraRepoState
import errors.ErrorHolder
import formats.SampleConsumer
import futures.CompletionHandle
import loading.LoadData
import media.Completion
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.Delivery
import player.Failure
import player.Report
import player.ResultSink
import player.StateCallback
import samples.Sample
import samples.StoredSample
import samples.Stream
import stats.CounterUpdate
import stats.ParamsWrapper
import surface.SettableFuture
import surface.SurfaceOutput
import java.io.IOException
import java.nio.charset.UnsupportedCharsetException

@RunWith(RobolectricTestRunner::class)
class DispatcherTest {
    @Test
    fun attachPutsTheCompleterOnTheTargetOfItsKind() {
        val completer = CompletionHandle()
        val repository = CameraRepoState()
        // Kind 9 puts the completer in the repository's deinitCompleter and returns a fixed label.
        assertEquals("CameraRepository-deinit", Dispatcher(9, repository).attach(completer))
        assertSame(completer, repository.deinitCompleter)
        val future = SettableFuture()
        // Kind 18's label embeds the future's hashCode, so it differs for each future.
        assertEquals("SettableFuture hashCode: " + future.hashCode(), Dispatcher(18, future).attach(completer))
        assertSame(completer, future.completer)
        val output = SurfaceOutput()
        assertEquals("SurfaceOutputImpl close future complete", Dispatcher(1, output).attach(completer))
        assertSame(completer, output.completer)
    }

    @Test
    fun consumeHandsEachPayloadToTheMatchingMethodOfTheSink() {
        val calls = ArrayList<Pair<String, Any?>>()
        val sink = object : ResultSink {
            override fun deliver(delivery: Delivery) { calls.add("deliver" to delivery) }
            override fun report(report: Report) { calls.add("report" to report) }
            override fun complete(completion: Completion) { calls.add("complete" to completion) }
            override fun fail(failure: Failure) { calls.add("fail" to failure) }
            override fun deliverList(list: List<*>) { calls.add("deliverList" to list) }
        }
        // Payload i must reach the sink method at index i of names; the fourth is wrapped in
        // ParamsWrapper but must reach deliver unwrapped.
        val payloads = listOf(Delivery(), Report(), Completion(), Delivery(), Failure(), listOf(1, 2))
        Dispatcher(20, payloads[0]).consume(sink)
        Dispatcher(21, payloads[1]).consume(sink)
        Dispatcher(22, payloads[2]).consume(sink)
        Dispatcher(23, ParamsWrapper(ParamsWrapper.Params(payloads[3] as Delivery))).consume(sink)
        Dispatcher(24, payloads[4]).consume(sink)
        Dispatcher(25, payloads[5]).consume(sink)
        val names = listOf("deliver", "report", "complete", "deliver", "fail", "deliverList")
        // These payload classes keep the default equals, so the comparison checks that each method
        // got the very object that was passed.
        assertEquals(names.zip(payloads), calls)
    }

    @Test
    fun consumeUpdatesTheMetrics() {
        val metrics = Metrics()
        val callback = StateCallback()
        Dispatcher(27, callback).consume(metrics)
        assertSame(callback, metrics.callback)
        // Kind 28 adds to both counters: the first update gives 3+2=5, the second gives primary 7
        // and secondary 0+1+1=2.
        metrics.primaryCount = 3
        val update = CounterUpdate(2, 1)
        Dispatcher(28, update).consume(metrics)
        assertEquals(5, metrics.primaryCount)
        Dispatcher(28, update).consume(metrics)
        assertEquals(listOf(7, 2), listOf(metrics.primaryCount, metrics.secondaryCount))
        // The five-argument constructor copies the LoadData's kind, 6, into metrics.kind.
        Dispatcher(EventInfo(), ErrorHolder(), LoadData(6), IOException(), false).consume(metrics)
        assertEquals(6, metrics.kind)
    }

    @Test
    fun acceptForwardsTheSampleUnchanged() {
        val received = ArrayList<Sample>()
        val sample = Sample(1, "a", "UTF-8", 0)
        Dispatcher(12, object : SampleConsumer {
            override fun accept(sample: Sample) { received.add(sample) }
        }).accept(sample)
        assertEquals(listOf(sample), received)
    }

    @Test
    fun acceptStoresTheSampleReEncodedAndEmitsIt() {
        val emitted = ArrayList<StoredSample>()
        val stream = Stream { emitted.add(it) }
        // Kind 11 re-encodes the text in the charset named by the sample's format, here UTF-16LE.
        Dispatcher(11, stream).accept(Sample(42, "hé", "UTF-16LE", 5))
        val stored = stream.samples.single()
        assertEquals(42, stored.timestamp)
        assertArrayEquals("hé".toByteArray(Charsets.UTF_16LE), stored.data)
        assertEquals(listOf(stored), emitted)
    }

    @Test
    fun acceptEmitsOnlyAtOrAfterASetCutoff() {
        val emitted = ArrayList<Long>()
        val stream = Stream { emitted.add(it.timestamp) }
        // While the cutoff is unset, a sample that arrives at Long.MIN_VALUE is still emitted;
        // once the cutoff is 100, arrival 99 is stored but not emitted and arrival 100 is, so the
        // cutoff is inclusive.
        Dispatcher(11, stream).accept(Sample(1, "x", "UTF-8", Long.MIN_VALUE))
        stream.cutoff = 100
        Dispatcher(11, stream).accept(Sample(2, "x", "UTF-8", 99))
        Dispatcher(11, stream).accept(Sample(3, "x", "UTF-8", 100))
        // Every sample is stored, whether or not it is emitted.
        assertEquals(listOf(1L, 2L, 3L), stream.samples.map { it.timestamp })
        assertEquals(listOf(1L, 3L), emitted)
        // An unknown charset name throws, and the stream keeps its three samples.
        assertThrows(UnsupportedCharsetException::class.java) {
            Dispatcher(11, stream).accept(Sample(4, "x", "NO-SUCH-CHARSET", 100))
        }
        assertEquals(3, stream.samples.size)
    }

    @Test
    fun isInstanceOfAnyMatchesTheClassesOfAView() {
        val button = Button(RuntimeEnvironment.getApplication())
        // Button extends TextView, so the first array matches, while the ImageView-only array and
        // the empty array do not.
        assertTrue(Dispatcher(0, arrayOf<Class<*>>(ImageView::class.java, TextView::class.java)).isInstanceOfAny(button))
        assertFalse(Dispatcher(0, arrayOf<Class<*>>(ImageView::class.java)).isInstanceOfAny(button))
        assertFalse(Dispatcher(0, arrayOf<Class<*>>()).isInstanceOfAny(button as View))
    }
}
