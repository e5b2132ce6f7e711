package com.selmerex.signal

import com.selmerex.signal.domain.Sighting

/**
 * The radios heard that are not yet among the saved known keys
 * ([com.selmerex.signal.domain.PersistedConfig.arrivalKnownKeys]).
 */
data class ArrivalsState(val keys: Set<String> = emptySet()) {
    val count: Int get() = keys.size

    companion object {
        /** The radios of [heard] whose key is not in [known]. */
        fun of(heard: List<Sighting>, known: Set<String>): ArrivalsState =
            ArrivalsState(heard.map { it.key }.toSet() - known)
    }
}
