/*
 * Like DebriefPdfMapYFirst; later edits to the caller's RectF reach every call.
 */
package com.selmerex.signal.data

import android.graphics.RectF

internal class DebriefPdfMapYThird(private val plot: RectF) : (Float) -> Float {
    override fun invoke(y: Float): Float = DebriefPdf.`drawPathMap$oy`(plot, y)
}
