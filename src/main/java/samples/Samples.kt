package samples

/** A sample: its [data] is text in the character encoding that [format] names. */
class Sample(
    @JvmField val timestamp: Long,
    @JvmField val data: String,
    @JvmField val format: String,
    @JvmField val arrival: Long,
)

/** What a stream keeps of a sample: its timestamp and its encoded data. */
class StoredSample(@JvmField val timestamp: Long, @JvmField val data: ByteArray)

/**
 * Keeps the stored samples in arrival order and hands those it emits on to [output].
 * -9223372036854775807 marks an unset [cutoff].
 */
class Stream(private val output: (StoredSample) -> Unit) {
    @JvmField val samples = ArrayList<StoredSample>()
    @JvmField var cutoff = -9223372036854775807L

    fun emit(storedSample: StoredSample) {
        output(storedSample)
    }
}
