package stats

import player.Delivery

/** Wraps the [params] that carry a result. */
class ParamsWrapper(@JvmField val params: Params) {
    class Params(@JvmField val result: Delivery)
}

/** Counts to add to a metrics object. */
class CounterUpdate(@JvmField val primaryCount: Int, @JvmField val secondaryCount: Int)
