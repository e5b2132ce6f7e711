/*
 * Behaves exactly like DebriefPdfMapXFirst: plot and x go to drawPathMap$ox.
 */
package com.selmerex.signal.data

import android.graphics.RectF

internal class DebriefPdfMapXSecond(private val plot: RectF) : (Float) -> Float {
    override fun invoke(x: Float): Float = DebriefPdf.`drawPathMap$ox`(plot, x)
}
