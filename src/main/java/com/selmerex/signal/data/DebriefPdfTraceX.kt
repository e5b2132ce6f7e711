/*
 * Behaves exactly like DebriefPdfTileX: plot and x go to DebriefPdf.pageX.
 */
package com.selmerex.signal.data

import android.graphics.RectF

internal class DebriefPdfTraceX(private val plot: RectF) : (Float) -> Float {
    override fun invoke(x: Float): Float = DebriefPdf.pageX(plot, x)
}
