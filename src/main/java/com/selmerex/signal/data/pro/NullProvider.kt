/*
 * A function object that takes no arguments and always returns null.
 */
package com.selmerex.signal.data.pro

internal object NullProvider : () -> Void? {
    override fun invoke(): Void? = null
}
