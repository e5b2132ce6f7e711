/*
 * Binds one RectF so that each call passes it and x to drawPathMap$ox.
 */
package com.selmerex.signal.data

import android.graphics.RectF

/** Function reference to drawPathMap's ox, bound to [plot]. */
internal class DebriefPdfMapXFirst(private val plot: RectF) : (Float) -> Float {
    override fun invoke(x: Float): Float = DebriefPdf.`drawPathMap$ox`(plot, x)
}
