package channels

import replies.ReplyCallback

/** Handles a message that arrives on a channel and answers it through [ReplyCallback]. */
interface IncomingHandler {
    fun handle(message: Any?, reply: ReplyCallback)
}

/** Receives the reply to a new-instance message. */
interface ReplyListener {
    fun handleNewInstanceReply(result: Any?)
}
