/*
 * Adapts a per-Sighting key function to an index lambda, returning non-null String keys.
 */
package com.selmerex.signal.ui.screen

import com.selmerex.signal.domain.Sighting

internal class RankedKeyLambda(
    private val key: (Sighting) -> String,
    private val items: List<Sighting>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
