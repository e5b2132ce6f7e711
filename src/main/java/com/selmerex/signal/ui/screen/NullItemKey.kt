package com.selmerex.signal.ui.screen

/**
 * Returns null for every argument, whatever is passed in.
 */
object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
