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

    fun isWatched(watchlist: List<WatchTarget>, key: String): Boolean =
        radios(watchlist).any { it.key == key }

    /** A label to start a new bookmark with: the radio's title ([Sighting.listTitle]). */
    fun suggestLabel(device: Sighting, fleetNames: List<String>): String = device.listTitle(fleetNames)

    /** Bookmarks the radio under [labelHint], or removes its bookmark when it has one. */
    fun toggle(watchlist: List<WatchTarget>, key: String, labelHint: String): List<WatchTarget> =
        if (isWatched(watchlist, key)) watchlist.filterNot { it.fleetId == null && it.key == key }
        else watchlist + WatchTarget(key = key, label = labelHint)

    /**
     * Sets the notes of the radio [key]. A radio not yet bookmarked is bookmarked under
     * [labelHint], so a note is never lost.
     */
    fun upsertNotes(watchlist: List<WatchTarget>, key: String, notes: String, labelHint: String): List<WatchTarget> =
        if (isWatched(watchlist, key)) {
            watchlist.map { if (it.fleetId == null && it.key == key) it.copy(notes = notes) else it }
        } else {
            watchlist + WatchTarget(key = key, label = labelHint, notes = notes)
        }
}
