package common

import futures.CompletionHandle

/** The camera repository's state: the completer of its deinit future, guarded by [lock]. */
class CameraRepoState {
    @JvmField val lock = Any()
    @JvmField var deinitCompleter: CompletionHandle? = null
}
