/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.selmerex.signal.ui.screen

private class ItemContentTypeLambda(
    val contentType: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
