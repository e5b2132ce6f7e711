/*
 * Does no work: invoking it always returns null and changes nothing.
 */
package com.selmerex.signal.data.apex

internal object SkippedSnapshotSync : () -> Void? {
    override fun invoke(): Void? = null
}
