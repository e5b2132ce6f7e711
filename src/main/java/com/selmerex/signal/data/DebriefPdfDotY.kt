/*
 * Like DebriefPdfTileY; later edits to the caller's RectF reach every call.
 */
package com.selmerex.signal.data

import android.graphics.RectF

internal class DebriefPdfDotY(private val plot: RectF) : (Float) -> Float {
    override fun invoke(y: Float): Float = DebriefPdf.pageY(plot, y)
}
