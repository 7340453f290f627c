package replies

/** Takes the one reply to a channel message. */
interface ReplyCallback {
    fun reply(reply: Any?)
}
