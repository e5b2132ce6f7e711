package com.selmerex.signal.data.pro

import com.selmerex.signal.pro.PlaceKind
import com.selmerex.signal.pro.PlaceVisit
import com.selmerex.signal.pro.RadarPlace
import com.selmerex.signal.pro.SignalPlaces
import com.selmerex.signal.radio.ConnectedWifi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Places (Pro). One stable record per spot from first sight — unnamed until named. Tracks the current
 * place and its presence state:
 *
 * - A **learned** place counts the fingerprints live during a visit as regulars when it is left.
 * - A **declared** place snapshots a baseline of its live fingerprints; while it is collecting, the
 *   snapshot is taken again when it is left.
 * - Naming a learned place as declared promotes its regulars.
 */
class PlaceRegistry(
    private val store: ProStore,
    private val clock: () -> Long,
) {
    private var currentPlaceId: String? = null
    private var currentArrivedAt: Long = 0L

    /** The declared place whose baseline snapshot is taken when it is left. */
    private var baselineCollectingPlaceId: String? = null

    private val _pendingName = MutableStateFlow(false)
    /** True after arriving at a place with no state yet, until it is named or left. */
    val pendingName: StateFlow<Boolean> = _pendingName.asStateFlow()

    /** The place currently occupied, or null. */
    private val _currentPlace = MutableStateFlow<RadarPlace?>(null)
    val currentPlace: StateFlow<RadarPlace?> = _currentPlace.asStateFlow()

    /**
     * A dwelt-at spot arrived (GPS). Resolves an existing record by location, else merges into a
     * nearby **declared** spot within a wider radius, or creates an **unnamed** place.
     */
    fun arrive(visit: PlaceVisit, now: Long): PlaceArrival {
        // Lookup order matters: any place within 40 m wins first, and only then a declared place
        // within 80 m, so an arrival 60 m from a declared spot merges into it while one 60 m from
        // a learned spot becomes a new place.
        val placeId = store.findPlaceWithin(visit.lat, visit.lon, PLACE_RADIUS_M)
            ?: store.findDeclaredPlaceWithin(visit.lat, visit.lon, DECLARED_PLACE_RADIUS_M)
            ?: store.upsertPlace(visit.placeKey, visit.lat, visit.lon, now)
        // A place still open (e.g. one opened by connect()) is left and its visit closed first.
        val previous = currentPlaceId
        val previousArrivedAt = currentArrivedAt
        if (previous != null && previous != placeId) {
            leave(previous)
            store.recordVisit(previous, previousArrivedAt, visit.arrivedAt)
        }
        // The whole visit span is recorded up front, unlike connect(), which opens a visit and
        // closes it on leaving.
        store.recordVisit(placeId, visit.arrivedAt, visit.leftAt)
        currentPlaceId = placeId
        // Arrival comes from the visit, not from now, so fingerprints since the real arrival
        // count.
        currentArrivedAt = visit.arrivedAt

        val state = store.placeState(placeId)
        val name = store.placeLabel(placeId).orEmpty()
        val kind = state?.first ?: PlaceKind.LEARNED
        val place = RadarPlace(placeId, name, kind)
        // No stored state means the spot was never named, even if a label exists.
        val pending = state == null
        // A declared place with no regulars of its own yet collects its baseline on this visit.
        baselineCollectingPlaceId =
            if (kind == PlaceKind.DECLARED) {
                // Once the place has any regulars, this visit does not collect a baseline.
                if (store.regulars().none { it.placeId == placeId }) placeId else null
            } else {
                null
            }
        _pendingName.value = pending
        _currentPlace.value = place
        return PlaceArrival(placeId, place, pending)
    }

    /**
     * Join a **network** as a place. Matches by SSID key, else by BSSID signature when at least two
     * BSSIDs are visible, else creates a place for the network. A **hotspot** never becomes a place —
     * it shows as travelling instead. Closes the visit of any other current place at [anchor].
     * Returns the current place (or travelling).
     */
    fun connect(wifi: ConnectedWifi, visibleBssids: Set<String>, anchor: Long): RadarPlace? {
        if (wifi.isHotspot) return travelling(wifi.label, anchor)
        val key = "ssid:${wifi.ssid}"
        val placeId: String
        val known = store.placeIdForKey(key)
        if (known != null) {
            placeId = known
            store.setPlaceLabel(placeId, wifi.ssid)
        } else if (visibleBssids.size >= 2 && SignalPlaces.best(store.placeSignatures(), visibleBssids) != null) {
            placeId = SignalPlaces.best(store.placeSignatures(), visibleBssids)!!
            store.updatePlaceIdentity(placeId, key, wifi.ssid)
        } else {
            placeId = store.upsertPlace(key, 0.0, 0.0, anchor)
            store.setPlaceLabel(placeId, wifi.ssid)
        }
        // Declared is sticky here too: connecting to a declared place's network keeps it declared.
        val kind = if (store.placeState(placeId)?.first == PlaceKind.DECLARED) PlaceKind.DECLARED else PlaceKind.LEARNED
        store.setPlaceState(placeId, kind, anchor)
        // An empty scan keeps the stored signature rather than wiping it.
        if (visibleBssids.isNotEmpty()) {
            store.setPlaceSignature(placeId, visibleBssids)
        }
        val previous = currentPlaceId
        // Captured before leave(), which resets currentPlaceId and currentArrivedAt to null and 0.
        val previousArrivedAt = currentArrivedAt
        if (previous != null && previous != placeId) {
            // leave() runs while previous is still current; otherwise its guard makes it a no-op
            // and no regulars or baseline are recorded.
            leave(previous)
            store.recordVisit(previous, previousArrivedAt, anchor)
        }
        // Reconnecting to the current place keeps the original arrival time and opens no second
        // visit; after leaving a different place this is always true.
        if (currentPlaceId != placeId) {
            currentPlaceId = placeId
            currentArrivedAt = anchor
            store.recordVisit(placeId, anchor, null)
        }
        // A declared place still collecting its baseline keeps collecting until it is left.
        if (baselineCollectingPlaceId != placeId) baselineCollectingPlaceId = null
        _pendingName.value = false
        val place = RadarPlace(placeId, wifi.ssid, kind)
        _currentPlace.value = place
        return place
    }

    /** Phone hotspot hopped onto: close any open place visit and show a travelling marker. */
    fun travelling(label: String, now: Long = clock()): RadarPlace {
        val previous = currentPlaceId
        // Read before leave(), which zeroes currentArrivedAt.
        val previousArrivedAt = currentArrivedAt
        if (previous != null) {
            leave(previous)
            store.recordVisit(previous, previousArrivedAt, now)
        }
        _pendingName.value = false
        // The travel id is never stored as currentPlaceId, so nameCurrent, rebaselineCurrent and
        // leave do nothing while travelling.
        val place = RadarPlace(TRAVEL_PLACE_ID, label, PlaceKind.LEARNED)
        _currentPlace.value = place
        return place
    }

    /** Offline: close any open place visit; no place is current. */
    fun offline(now: Long = clock()) {
        val previous = currentPlaceId
        val previousArrivedAt = currentArrivedAt
        if (previous != null) {
            leave(previous)
            store.recordVisit(previous, previousArrivedAt, now)
        }
        _pendingName.value = false
        _currentPlace.value = null
    }

    /**
     * Leave [placeId] if it is the current place. A **learned** place bumps each fingerprint live since
     * arrival as a regular; a declared place still collecting its baseline snapshots those fingerprints.
     */
    fun leave(placeId: String) {
        // Only the current place can be left, so a stale id cannot clear a newer current place.
        if (placeId != currentPlaceId) return
        val state = store.placeState(placeId)
        val now = clock()
        // An unnamed place has no state, so it matches neither branch and leaving it records no
        // regulars and no baseline.
        if (state?.first == PlaceKind.LEARNED) {
            val live = store.fingerprintsAt(placeId, currentArrivedAt)
            for (hash in live) {
                store.bumpRegular(placeId, hash, now)
            }
        } else if (baselineCollectingPlaceId == placeId) {
            // Clean picture of a declared place → the snapshot future events diff against.
            val snap = store.fingerprintsAt(placeId, currentArrivedAt)
            store.snapshotBaseline(placeId, snap, now)
        }
        baselineCollectingPlaceId = null
        currentPlaceId = null
        currentArrivedAt = 0L
        _pendingName.value = false
        _currentPlace.value = null
    }

    /**
     * Name the current place. [declared] = the user flagged it as the Signal baseline; otherwise it stays
     * a normal learned place. Declaring a learned place promotes its regulars, and a declared place
     * snapshots its baseline right away and keeps collecting until it is left.
     * No-op with no current place.
     */
    fun nameCurrent(
        label: String,
        declared: Boolean,
    ) {
        val placeId = currentPlaceId ?: return
        val prior = store.placeState(placeId)
        // Declared is sticky: a re-name never demotes it.
        val kind = if (declared || prior?.first == PlaceKind.DECLARED) PlaceKind.DECLARED else PlaceKind.LEARNED
        val now = clock()
        store.setPlaceLabel(placeId, label)
        store.setPlaceState(placeId, kind, now)
        if (kind == PlaceKind.DECLARED) {
            // Promotion runs only on the learned-to-declared transition, not on a later re-name.
            if (prior?.first != PlaceKind.DECLARED) {
                // Newly promoted from learned → keep the regulars it already proved.
                store.promoteRegularsToDeclared(placeId)
            }
            // Snapshot whatever is live now; leave() snapshots again while still collecting.
            val live = store.fingerprintsAt(placeId, currentArrivedAt)
            store.snapshotBaseline(placeId, live, now)
            baselineCollectingPlaceId = placeId
        } else {
            baselineCollectingPlaceId = null
        }
        _pendingName.value = false
        _currentPlace.value = RadarPlace(placeId, label, kind)
    }

    /** Re-snapshot the current declared place from what is live right now. */
    fun rebaselineCurrent() {
        val placeId = currentPlaceId ?: return
        val state = store.placeState(placeId)
        if (state?.first != PlaceKind.DECLARED) return
        val now = clock()
        // Uses the same since-arrival window as leave(); the collecting flag is left as it is.
        val live = store.fingerprintsAt(placeId, currentArrivedAt)
        store.snapshotBaseline(placeId, live, now)
    }

    /**
     * Make a restored [placeId] the current place, arrived at [now]. Null when the place is unknown.
     */
    fun restore(
        placeId: String,
        now: Long,
    ): RadarPlace? = setCurrent(placeId, now)

    /**
     * Become [placeId], leaving the current place first. No-op when already there; null when the
     * place is unknown here. Returns the new current place.
     */
    fun adopt(
        placeId: String,
        at: Long,
    ): RadarPlace? {
        // Already current: returns the current value without leaving, so regulars are not counted
        // twice.
        if (currentPlaceId == placeId) return _currentPlace.value
        currentPlaceId?.let { leave(it) }
        return setCurrent(placeId, at)
    }

    /**
     * Set [placeId] as current, arrived [at], without recording a visit. Null when the store has
     * neither a label nor a state for it.
     */
    private fun setCurrent(
        placeId: String,
        at: Long,
    ): RadarPlace? {
        val label = store.placeLabel(placeId)
        val state = store.placeState(placeId)
        // A place with only a label or only a state still counts as known.
        if (label == null && state == null) return null
        currentPlaceId = placeId
        currentArrivedAt = at
        // A restored or adopted place never collects a baseline on leaving, even when declared.
        baselineCollectingPlaceId = null
        _pendingName.value = false
        val place = RadarPlace(placeId, label.orEmpty(), state?.first ?: PlaceKind.LEARNED)
        _currentPlace.value = place
        return place
    }

    /** Forget the current place. */
    internal fun reset() {
        // Unlike leave(), this closes no visit and records no regulars or baseline.
        currentPlaceId = null
        currentArrivedAt = 0L
        baselineCollectingPlaceId = null
        _pendingName.value = false
        _currentPlace.value = null
    }

    private companion object {
        /** Arrivals within this distance of a known place are that place. */
        const val PLACE_RADIUS_M = 40.0

        /** Arrivals within this distance of a declared place merge into it. */
        const val DECLARED_PLACE_RADIUS_M = 80.0

        /** Synthetic place id while travelling on a phone hotspot. */
        const val TRAVEL_PLACE_ID = "travel"
    }
}
