/*
 * Serializable preset naming a FilterState under an id.
 */
package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/** A saved, named [FilterState]. */
@Serializable
data class FilterPreset(
    val id: String,
    val name: String,
    val filter: FilterState,
) {
    /**
     * Recomputed from id on every read.
     */
    val isBuiltIn: Boolean get() = id in BuiltInPresetIds
}
