package sync

/** A task whose work runs to completion or not at all, and returns its result. */
interface LockedTask {
    fun execute(): Any?
}
