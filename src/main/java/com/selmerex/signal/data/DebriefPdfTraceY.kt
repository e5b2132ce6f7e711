/*
 * Behaves exactly like DebriefPdfTileY: plot and y go to DebriefPdf.pageY.
 */
package com.selmerex.signal.data

import android.graphics.RectF

internal class DebriefPdfTraceY(private val plot: RectF) : (Float) -> Float {
    override fun invoke(y: Float): Float = DebriefPdf.pageY(plot, y)
}
