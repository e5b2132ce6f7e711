package com.selmerex.signal.ui.screen

/**
 * Shared singleton selector that ignores its argument and always yields null.
 */
private object NullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?) = null
}
