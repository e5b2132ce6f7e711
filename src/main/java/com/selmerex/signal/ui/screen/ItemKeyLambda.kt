package com.selmerex.signal.ui.screen

/**
 * Turns a per-item key selector into an index-based one; indices must lie within items.
 */
private class ItemKeyLambda(
    val key: Function1<Any?, Any?>,
    val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = key.invoke(items[p1])
}
