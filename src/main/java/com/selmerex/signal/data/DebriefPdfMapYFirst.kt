/*
 * Binds one RectF so that each call passes it and y to drawPathMap$oy.
 */
package com.selmerex.signal.data

import android.graphics.RectF

/** Function reference to drawPathMap's oy, bound to [plot]. */
internal class DebriefPdfMapYFirst(private val plot: RectF) : (Float) -> Float {
    override fun invoke(y: Float): Float = DebriefPdf.`drawPathMap$oy`(plot, y)
}
