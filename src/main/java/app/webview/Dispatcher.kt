/*
 * Routes several unrelated callback interfaces through one class: the integer kind picks a branch
 * inside each interface method, and target is cast to whatever object that branch works on. The
 * branches attach completers to futures, push values into result sinks or metrics, store and
 * forward encoded samples, and match views against class lists. Others run database transactions
 * over a log store, register web storage instances for incoming channel messages, and turn
 * new-instance channel replies into errors. No state is shared between branches beyond the two
 * constructor fields. A kind paired with a target of another type fails with a ClassCastException
 * at the branch's first cast, so callers must pick a kind that fits both the method they call and
 * the target they pass.
 */
package app.webview

import analytics.EventInfo
import analytics.Metrics
import builders.StatsBuilder
import channels.IncomingHandler
import channels.ReplyListener
import codec.Codec
import common.CameraRepoState
import common.CursorMapper
import errors.ErrorHolder
import formats.SampleConsumer
import futures.CompleterAttacher
import futures.CompletionHandle
import loading.LoadData
import media.Completion
import metrics.DropReason
import persistence.LogStore
import player.Delivery
import player.Failure
import player.Report
import player.ResultSink
import player.StateCallback
import replies.ReplyCallback
import samples.Sample
import samples.StoredSample
import samples.Stream
import stats.CounterUpdate
import stats.ParamsWrapper
import support.ReplyHelpers
import surface.SettableFuture
import surface.SurfaceOutput
import sync.LockedTask
import upload.EventPersister
import upload.Holder
import util.ListenerEvent
import util.ValueConsumer
import views.ViewMatcher
import java.io.IOException
import android.util.Log
import android.view.View
import android.webkit.WebStorage

/**
 * Shared callback implementation: [kind] selects the behaviour and [target] is the object it acts on.
 */
class Dispatcher(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : IncomingHandler,
    ReplyListener,
    CompleterAttacher,
    ViewMatcher,
    ValueConsumer,
    LockedTask,
    ListenerEvent {

    /**
     * Builds kind 29 with loadData as the target; with that kind, consume falls through to its
     * else branch and copies loadData.kind into the Metrics value.
     */
    constructor(
        eventInfo: EventInfo,
        errorHolder: ErrorHolder,
        loadData: LoadData,
        error: IOException,
        flag: Boolean,
    ) : this(
        29 /* kind */,
        loadData
    )

    /**
     * Lets callers pass the target before the kind; only kind and target are stored.
     */
    constructor(eventInfo: EventInfo, target: Any?, kind: Int) : this(
        kind,
        target
    )

    /**
     * Stores the completer on the target and returns a descriptive label string. Kind 9 sets it
     * under the repository lock, kind 18 expects a SettableFuture, and any other kind expects a
     * SurfaceOutput.
     */
    override fun attach(completer: CompletionHandle): Any? {
        return when (kind) {
            9 -> {
                val repository = target as CameraRepoState
                // The deinit completer is written while holding repository.lock, so code that
                // reads it under the same lock sees the assignment.
                synchronized(repository.lock) {
                    repository.deinitCompleter = completer
                }
                "CameraRepository-deinit"
            }
            18 -> {
                val settableFuture = target as SettableFuture
                settableFuture.completer = completer
                "SettableFuture hashCode: " + settableFuture.hashCode()
            }
            else -> {
                val surfaceOutputImpl = target as SurfaceOutput
                surfaceOutputImpl.completer = completer
                "SurfaceOutputImpl close future complete"
            }
        }
    }

    /**
     * Applies the target to value. Kinds 20 to 25 hand the target to a ResultSink through the
     * matching method, kinds 27 and 28 modify a Metrics value, and every other kind copies
     * loadData.kind into the Metrics.
     */
    override fun consume(value: Any?) {
        when (kind) {
            20 -> {
                val delivery = target as Delivery
                (value as ResultSink).deliver(delivery)
            }
            21 -> {
                val report = target as Report
                (value as ResultSink).report(report)
            }
            22 -> {
                val completion = target as Completion
                (value as ResultSink).complete(completion)
            }
            23 -> {
                // Only the result nested inside wrapper.params is delivered, not the wrapper
                // itself.
                val wrapper = target as ParamsWrapper
                (value as ResultSink).deliver(wrapper.params.result)
            }
            24 -> {
                val failure = target as Failure
                (value as ResultSink).fail(failure)
            }
            25 -> {
                val list = target as List<*>
                (value as ResultSink).deliverList(list)
            }
            // Replaces the metrics callback rather than adding a second one, so a later kind-27
            // call overwrites it.
            27 -> {
                val callback = target as StateCallback
                (value as Metrics).callback = callback
            }
            28 -> {
                val update = target as CounterUpdate
                val metrics = value as Metrics
                // Counts accumulate rather than being replaced: a primaryCount of 3 with an update
                // of 2 becomes 5, and the secondary count is added the same way.
                metrics.primaryCount += update.primaryCount
                metrics.secondaryCount += update.secondaryCount
            }
            else -> {
                val loadData = target as LoadData
                val metrics = value as Metrics
                metrics.kind = loadData.kind
            }
        }
    }

    /**
     * Kind 11 encodes and stores every sample, then forwards it only when it arrived at or after
     * the stream's cutoff. Any other kind passes the sample unchanged to a SampleConsumer.
     */
    override fun accept(value: Any?) {
        when (kind) {
            11 -> {
                val stream = target as Stream
                val sample = value as Sample
                // The stored copy keeps the original timestamp but replaces the data with
                // Codec.encode of data and format, so emit receives the encoded form.
                val storedSample = StoredSample(
                    sample.timestamp,
                    Codec.encode(
                        sample.data,
                        sample.format
                    )
                )
                // The sample is added to stream.samples before the cutoff test, so early samples
                // are kept even when they are not emitted.
                stream.samples.add(storedSample)
                val cutoff = stream.cutoff
                // -9223372036854775807 marks an unset cutoff
                if (cutoff == -9223372036854775807L || sample.arrival >= cutoff) {
                    // With a cutoff of 1000, an arrival of 1000 is emitted and 999 is not; an
                    // unset cutoff emits every sample.
                    stream.emit(storedSample)
                }
            }
            else -> {
                val sampleConsumer = target as SampleConsumer
                sampleConsumer.accept(value as Sample)
            }
        }
    }

    /**
     * Returns true at the first class in target that obj is an instance of, so subclasses match
     * too, and an empty array gives false. kind is not consulted here.
     */
    override fun isInstanceOfAny(obj: View): Boolean {
        val classes = target as Array<Class<*>>
        for (cls in classes) {
            if (cls.isInstance(obj)) {
                return true
            }
        }
        return false
    }

    /**
     * Runs one log-store job chosen by kind: 14 reads drop statistics, 15 purges expired events,
     * 16 clears drop records and stamps the upload time, and any other kind rewrites queried
     * events through the persister.
     */
    override fun execute(): Any? {
        return when (kind) {
            14 -> {
                val logStore = target as LogStore
                // The builder and the dropsBySource map are reset here and then passed to
                // CursorMapper together with the store, so the mapping of each row can use them.
                val statsBuilder = StatsBuilder(4, false)
                statsBuilder.hasId = null
                statsBuilder.logSourceDrops = ArrayList<Any?>()
                statsBuilder.extra = null
                statsBuilder.frameId = ""
                val dropsBySource = HashMap<Any?, Any?>()
                val db = logStore.openDatabase()
                // The read runs inside a transaction, and mapCursor's result is returned only
                // after setTransactionSuccessful. If the query or mapping throws, endTransaction
                // in the finally block still runs and the transaction is never marked successful.
                db.beginTransaction()
                try {
                    val result = LogStore.mapCursor(
                        db.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>(),
                        ),
                        CursorMapper(logStore, dropsBySource, statsBuilder, 4)
                    )
                    db.setTransactionSuccessful()
                    result
                } finally {
                    db.endTransaction()
                }
            }
            15 -> {
                val logStore = target as LogStore
                // Events older than now minus retentionMs count as expired. For example, with now
                // at 10000 and retention at 3000, the cutoff is 7000, and rows with timestamp_ms
                // below 7000 are counted and deleted.
                val cutoffMs = logStore.clock.now() - logStore.config.retentionMs
                val db = logStore.openDatabase()
                db.beginTransaction()
                try {
                    // One argument array feeds both the count query and the delete, so both
                    // statements use the same cutoff even though the clock keeps moving.
                    val cutoffArgs = arrayOf(cutoffMs.toString())
                    val cursor =
                        db.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            cutoffArgs,
                        )
                    try {
                        // Each row gives one transport's count of expired events, recorded as a
                        // MESSAGE_TOO_OLD drop. The counting has to happen before the delete,
                        // because afterwards there would be nothing left to count.
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            logStore.recordDropped(
                                count,
                                DropReason.MESSAGE_TOO_OLD,
                                transportName,
                            )
                        }
                    } finally {
                        // The cursor has its own finally block, so it is closed whether the loop
                        // finishes or recordDropped throws.
                        cursor.close()
                    }
                    // The delete uses the same condition inside the same transaction as the count,
                    // so it removes the rows just counted. The number of deleted rows becomes this
                    // branch's result.
                    val deletedCount =
                        db.delete(
                            "events",
                            "timestamp_ms < ?",
                            cutoffArgs,
                        )
                    db.setTransactionSuccessful()
                    deletedCount
                } finally {
                    db.endTransaction()
                }
            }
            16 -> {
                val logStore = (target as Holder).store
                val db = logStore.openDatabase()
                db.beginTransaction()
                try {
                    // Clearing all drop records and stamping last_metrics_upload_ms run in one
                    // transaction, so either both take effect or neither does.
                    db.compileStatement("DELETE FROM log_event_dropped")
                        .execute()
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + logStore.clock.now())
                        .execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                null
            }
            else -> {
                val persister = target as EventPersister
                // Every record matching EventFilter(27) is written again through the persister's
                // writer with arguments 1 and false, in the order the query returns them.
                val eventRecords = persister.store.query(EventFilter(27))
                for (eventRecord in eventRecords) {
                    persister.writer.write(eventRecord, 1, false)
                }
                null
            }
        }
    }

    /**
     * Reads the instance identifier from the first element of the message and registers a new
     * instance under it. It then replies once: a one-element list holding null on success, or a
     * three-element error list if registration throws.
     */
    override fun handle(message: Any?, reply: ReplyCallback) {
        when (kind) {
            3 -> {
                val webResourceApi = target as WebResourceApi
                // The identifier is cast before the try, so a message that is not a list starting
                // with a Long throws here and no reply is sent.
                val identifier = (message as List<Any?>)[0] as Long
                var wrapped: List<Any?>
                try {
                    // Registers the platform's shared WebStorage object, so every identifier
                    // registered through this kind maps to that one instance.
                    webResourceApi.registrar.instanceRegistry.addInstance(
                        identifier,
                        WebStorage.getInstance()
                    )
                    wrapped = listOf(null)
                } catch (e: Throwable) {
                    // A PigeonException contributes its own code, message and details. Any other
                    // throwable is described by its simple class name, its toString, and a string
                    // combining its cause and stack trace.
                    wrapped = if (e is PigeonException) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val webViewApi = target as WebViewApi
                val identifier = (message as List<Any?>)[0] as Long
                var wrapped: List<Any?>
                try {
                    // Unlike kind 3, each call creates a fresh WebStorageCallback bound to
                    // webViewApi.
                    webViewApi.registrar.instanceRegistry.addInstance(
                        identifier,
                        WebStorageCallback(webViewApi)
                    )
                    wrapped = listOf(null)
                } catch (e: Throwable) {
                    wrapped = if (e is PigeonException) {
                        listOf(e.code, e.errorMessage, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Interprets the reply to a new-instance request. A list of more than one element is treated
     * as an error made of code, message and details, and fails the holder's callback under the
     * type name for this kind. A non-list reply is reported as a channel connection failure, and a
     * list of one or zero elements leaves the callback untouched.
     */
    override fun handleNewInstanceReply(result: Any?) {
        when (kind) {
            0 -> {
                val callback = (target as ChannelHolder).callback
                if (result is List<*>) {
                    // For example, ["c", "m", null] has size 3 and becomes a PigeonException with
                    // null details, while [null] has size 1, counts as success and reports
                    // nothing.
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        val error = PigeonException(code, message, details)
                        ReplyHelpers.failWith(error, "WebResourceResponse", callback)
                    }
                } else {
                    // A null or any other non-list reply is reported with code channel-error and a
                    // message naming the pigeon_newInstance channel for this type.
                    ReplyHelpers.failConnection(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceResponse.pigeon_newInstance'.",
                        "",
                        "WebResourceResponse",
                        callback
                    )
                }
            }
            // Same handling as kind 0, reported under WebSettings and its channel name.
            1 -> {
                val callback = (target as ChannelHolder).callback
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        val error = PigeonException(code, message, details)
                        ReplyHelpers.failWith(error, "WebSettings", callback)
                    }
                } else {
                    ReplyHelpers.failConnection(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebSettings.pigeon_newInstance'.",
                        "",
                        "WebSettings",
                        callback
                    )
                }
            }
            // Same handling as kind 0, reported under WebStorage and its channel name.
            2 -> {
                val callback = (target as ChannelHolder).callback
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        val error = PigeonException(code, message, details)
                        ReplyHelpers.failWith(error, "WebStorage", callback)
                    }
                } else {
                    ReplyHelpers.failConnection(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebStorage.pigeon_newInstance'.",
                        "",
                        "WebStorage",
                        callback
                    )
                }
            }
            // Same handling as kind 0, reported under WebView and its channel name.
            4 -> {
                val callback = (target as ChannelHolder).callback
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        val error = PigeonException(code, message, details)
                        ReplyHelpers.failWith(error, "WebView", callback)
                    }
                } else {
                    ReplyHelpers.failConnection(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.",
                        "",
                        "WebView",
                        callback
                    )
                }
            }
            // Same handling as kind 0, reported under WebViewClient and its channel name.
            5 -> {
                val callback = (target as ChannelHolder).callback
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        val error = PigeonException(code, message, details)
                        ReplyHelpers.failWith(error, "WebViewClient", callback)
                    }
                } else {
                    ReplyHelpers.failConnection(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.",
                        "",
                        "WebViewClient",
                        callback
                    )
                }
            }
            // Same handling as kind 0, reported under WebViewPoint and its channel name.
            7 -> {
                val callback = (target as ChannelHolder).callback
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        val error = PigeonException(code, message, details)
                        ReplyHelpers.failWith(error, "WebViewPoint", callback)
                    }
                } else {
                    ReplyHelpers.failConnection(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                        "",
                        "WebViewPoint",
                        callback
                    )
                }
            }
            else -> {
                // Any kind without its own case above reaches this branch and is reported under
                // X509Certificate, with the same list-size and non-list rules as kind 0.
                val callback = (target as ChannelHolder).callback
                if (result is List<*>) {
                    if (result.size > 1) {
                        val code = result[0] as String
                        val message = result[1] as String
                        val details = result[2] as String?
                        val error = PigeonException(code, message, details)
                        ReplyHelpers.failWith(error, "X509Certificate", callback)
                    }
                } else {
                    ReplyHelpers.failConnection(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                        "",
                        "X509Certificate",
                        callback
                    )
                }
            }
        }
    }
}
