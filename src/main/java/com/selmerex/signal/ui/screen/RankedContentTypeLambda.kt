/*
 * Adapts a per-Sighting content-type function to an index lambda; indices outside items throw.
 */
package com.selmerex.signal.ui.screen

import com.selmerex.signal.domain.Sighting

internal class RankedContentTypeLambda(
    private val contentType: (Sighting) -> String,
    private val items: List<Sighting>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
