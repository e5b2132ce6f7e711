/*
 * Holds fleets, filter state, presets, watchlist, settings and two key sets as one serializable
 * snapshot.
 */
package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a field fills it in rather than
 * failing.
 */
@Serializable
data class PersistedConfig(
    val version: Int = 1,
    val fleets: List<Fleet> = emptyList(),
    val filter: FilterState = FilterState(),
    val presets: List<FilterPreset> = emptyList(),
    val watchlist: List<WatchTarget> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val arrivalKnownKeys: Set<String> = emptySet(),
    val hiddenPresetIds: Set<String> = emptySet(),
)
