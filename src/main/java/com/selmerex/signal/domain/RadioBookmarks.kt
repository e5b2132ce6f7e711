package com.selmerex.signal.domain

/**
 * Helpers over the watchlist ([PersistedConfig.watchlist]): the radios the user bookmarked, with
 * their labels, notes and alert flags, and the bookmarked signatures (entries with a fleetId).
 */
object RadioBookmarks {

    /** Radio entries only; a bookmarked signature has a [WatchTarget.fleetId] instead of a radio. */
    private fun radios(watchlist: List<WatchTarget>): List<WatchTarget> = watchlist.filter { it.fleetId == null }

    /** Device key to the user's label, for the radios that have one. */
    fun labels(watchlist: List<WatchTarget>): Map<String, String> =
        radios(watchlist).filter { it.label.isNotBlank() }.associate { it.key to it.label }

    /** Device key to the user's notes, for the radios that have any. */
    fun notes(watchlist: List<WatchTarget>): Map<String, String> =
        radios(watchlist).filter { it.notes.isNotBlank() }.associate { it.key to it.notes }

    /** Keys of the bookmarked radios that alert when they show up. */
    fun alertDeviceKeys(watchlist: List<WatchTarget>): Set<String> =
        radios(watchlist).filter { it.alert }.map { it.key }.toSet()

    /** Ids of the bookmarked signatures. */
    fun watchedFleetIds(watchlist: List<WatchTarget>): Set<String> =
        watchlist.mapNotNull { it.fleetId }.toSet()
}
