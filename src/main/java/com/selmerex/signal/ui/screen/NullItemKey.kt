/*
 * A function object that returns null for any argument and ignores its input.
 */
package com.selmerex.signal.ui.screen

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
