package player

import media.Completion

/** A delivered result. */
class Delivery

/** A progress report. */
class Report

/** A failure. */
class Failure

/** A player state callback. */
class StateCallback

/** Receives the payloads that [app.webview.Dispatcher.consume] hands on. */
interface ResultSink {
    fun deliver(delivery: Delivery)
    fun report(report: Report)
    fun complete(completion: Completion)
    fun fail(failure: Failure)
    fun deliverList(list: List<*>)
}
