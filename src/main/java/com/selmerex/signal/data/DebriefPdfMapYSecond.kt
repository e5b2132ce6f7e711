/*
 * Behaves exactly like DebriefPdfMapYFirst: plot and y go to drawPathMap$oy.
 */
package com.selmerex.signal.data

import android.graphics.RectF

internal class DebriefPdfMapYSecond(private val plot: RectF) : (Float) -> Float {
    override fun invoke(y: Float): Float = DebriefPdf.`drawPathMap$oy`(plot, y)
}
