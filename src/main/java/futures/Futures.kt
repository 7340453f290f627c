package futures

/** The completer of a future, handed to [CompleterAttacher.attach]. */
class CompletionHandle

/** Hands a completer to the object that completes the future and returns the future's label. */
interface CompleterAttacher {
    fun attach(completer: CompletionHandle): Any?
}
