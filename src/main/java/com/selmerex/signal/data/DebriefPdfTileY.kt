/*
 * Binds one RectF so that each call passes it and y to DebriefPdf.pageY.
 */
package com.selmerex.signal.data

import android.graphics.RectF

/** [DebriefPdf.pageY] bound to [plot], placing the map tiles. */
internal class DebriefPdfTileY(private val plot: RectF) : (Float) -> Float {
    override fun invoke(y: Float): Float = DebriefPdf.pageY(plot, y)
}
