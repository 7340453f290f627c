package formats

import samples.Sample

/** Takes samples as they are produced. */
interface SampleConsumer {
    fun accept(sample: Sample)
}
