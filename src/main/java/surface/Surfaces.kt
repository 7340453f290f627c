package surface

import futures.CompletionHandle

/** A future that is completed through its [completer]. */
class SettableFuture {
    @JvmField var completer: CompletionHandle? = null
}

/** A surface output whose close future is completed through its [completer]. */
class SurfaceOutput {
    @JvmField var completer: CompletionHandle? = null
}
