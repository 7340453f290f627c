package app.webview

/** An error with the [code], [errorMessage] and [details] that a channel reply carries. */
class PigeonException(
    @JvmField val code: String,
    @JvmField val errorMessage: String?,
    @JvmField val details: Any?,
) : Throwable(errorMessage)

/** Keeps instances under their identifiers, where their owner finds them. */
class InstanceRegistry {
    private val instances = HashMap<Long, Any>()

    /** Refuses an identifier that is already in use. */
    fun addInstance(identifier: Long, instance: Any) {
        require(identifier !in instances) { "An instance with identifier $identifier is already registered." }
        instances[identifier] = instance
    }

    fun getInstance(identifier: Long): Any? = instances[identifier]
}

/** Holds the registry that an API's handlers add instances to. */
class ApiRegistrar(@JvmField val instanceRegistry: InstanceRegistry)

class WebResourceApi(@JvmField val registrar: ApiRegistrar)

class WebViewApi(@JvmField val registrar: ApiRegistrar)

/** The callback object made for each identifier, holding the [api] that made it. */
class WebStorageCallback(@JvmField val api: WebViewApi)

/** Holds the callback of the code that sent a new-instance message. */
class ChannelHolder(@JvmField val callback: (Result<Unit>) -> Unit)
