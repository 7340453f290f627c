package util

/** Consumes one value. */
interface ValueConsumer {
    fun consume(value: Any?)
}

/** Accepts one event object from a listener. */
interface ListenerEvent {
    fun accept(value: Any?)
}
