/*
 * A key function that returns null for every item it is given.
 */
package com.selmerex.signal.ui.screen

private object NullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
