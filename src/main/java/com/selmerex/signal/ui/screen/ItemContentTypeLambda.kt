package com.selmerex.signal.ui.screen

/**
 * Turns a per-item content-type selector into an index-based one; indices must lie within items.
 */
private class ItemContentTypeLambda(
    val contentType: Function1<Any?, Any?>,
    val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType.invoke(items[p1])
}
