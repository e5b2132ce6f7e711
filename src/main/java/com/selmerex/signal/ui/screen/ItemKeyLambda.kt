/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.selmerex.signal.ui.screen

private class ItemKeyLambda(
    val key: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
