/*
 * Key function that ignores its item and always returns null.
 */
package com.selmerex.signal.ui.screen

private object RankedNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
