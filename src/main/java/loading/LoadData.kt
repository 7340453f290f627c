package loading

/** The data of one load, of the given [kind]. */
class LoadData(@JvmField val kind: Int)
