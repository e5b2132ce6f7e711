/*
 * Binds one RectF so that each call passes it and x to DebriefPdf.pageX.
 */
package com.selmerex.signal.data

import android.graphics.RectF

/** [DebriefPdf.pageX] bound to [plot], placing the map tiles. */
internal class DebriefPdfTileX(private val plot: RectF) : (Float) -> Float {
    override fun invoke(x: Float): Float = DebriefPdf.pageX(plot, x)
}
