/*
 * Like DebriefPdfTileX; later edits to the caller's RectF reach every call.
 */
package com.selmerex.signal.data

import android.graphics.RectF

internal class DebriefPdfDotX(private val plot: RectF) : (Float) -> Float {
    override fun invoke(x: Float): Float = DebriefPdf.pageX(plot, x)
}
