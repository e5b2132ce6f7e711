package com.selmerex.signal.data.pro

import com.selmerex.signal.pro.LocalRegular
import com.selmerex.signal.pro.PlaceKind

/**
 * Builds groups of devices (fingerprint hashes) that were seen together at the same places, from
 * local regulars and from sightings at DECLARED places.
 *
 * Minimum bar (see [build]):
 *   - at least [MIN_GROUP_MEMBERS] devices
 *   - at least [MIN_SHARED_PLACES] places shared by ALL members, carrying at least
 *     [MIN_SHARED_PLACES] distinct labels
 *   - at least one shared place must be DECLARED
 *
 * Groups whose members are fully contained in a larger group are dropped.
 *
 * A group is flagged when some member has a shared non-DECLARED place with fewer than
 * [MIN_LEARNED_VISITS] visits.
 */
object RadarGroupBuilder {

    const val MAX_GROUPS = 12
    const val MAX_HASHES_PER_GROUP = 24
    const val MAX_PLACES_PER_GROUP = 12

    private const val MIN_SHARED_PLACES = 2
    private const val MIN_GROUP_MEMBERS = 2
    private const val MIN_LEARNED_VISITS = 3

    fun build(
        regulars: List<LocalRegular>,
        sightings: List<PlaceSighting>,
        placeKinds: Map<String, PlaceKind>,
        fingerprints: Map<String, ProFingerprint>,
        placeLabels: Map<String, String>,
    ): List<RadarGroupCandidate> {
        val regularByPair = regulars.associateBy { it.hash to it.placeId }
        val declaredPairs = sightings
            .filter { placeKinds[it.placeId] == PlaceKind.DECLARED }
            .map { it.hash to it.placeId }
        val candidatePairs = regulars.map { it.hash to it.placeId } + declaredPairs
        // Hashes without a fingerprint are dropped here, so every later member has an entry that
        // candidate can read with getValue.
        val placesByHash = candidatePairs
            .filter { it.first in fingerprints }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, placeIds) -> placeIds.toSet() }
        // A hash at a single place forms no place pair, so it cannot join any group.
        val components = placesByHash.filterValues { it.size >= MIN_GROUP_MEMBERS }

        // Collect, for every pair of places, the devices seen at both of them.
        val hashesByPlacePair = mutableMapOf<Pair<String, String>, MutableList<String>>()
        components.forEach { (hash, placeIds) ->
            val sortedPlaces = placeIds.sorted()
            // Sorting keeps the key for two places the same whatever the set order, e.g. always
            // (a, b), never (b, a).
            for (i in sortedPlaces.indices) {
                for (j in i + 1 until sortedPlaces.size) {
                    hashesByPlacePair.getOrPut(sortedPlaces[i] to sortedPlaces[j]) { mutableListOf() }.add(hash)
                }
            }
        }

        val anchorByMembers = mutableMapOf<Set<String>, Set<String>>()
        hashesByPlacePair.values.forEach { members ->
            if (members.size < MIN_GROUP_MEMBERS) return@forEach
            // Every member was seen at both places of this pair, so the intersection always holds
            // at least those two places.
            val anchor = members
                .map { components.getValue(it) }
                .reduce { acc, ids -> acc intersect ids }
            if (anchor.size < MIN_SHARED_PLACES) return@forEach
            val hasDeclaredAnchor = anchor.any {
                placeKindOf(placeKinds, regularByPair, it, members) == PlaceKind.DECLARED
            }
            if (!hasDeclaredAnchor) return@forEach
            val hasTwoLabels = anchor
                .map { placeId -> labelKey(placeId, placeLabels) }
                .toSet()
                .size >= MIN_SHARED_PLACES
            // The same member set always yields the same anchor, so keeping only the first entry
            // loses nothing.
            if (hasTwoLabels) anchorByMembers.getOrPut(members.toSet()) { anchor }
        }

        // The list of contained sets is built before any removal, so removing entries cannot
        // change which sets count as contained.
        anchorByMembers.keys
            .filter { membership ->
                anchorByMembers.keys.any { other -> other.size > membership.size && other.containsAll(membership) }
            }
            .forEach(anchorByMembers::remove)

        // Larger groups pick their key first; later groups prefer a key hash not used yet.
        val claimedKeys = mutableSetOf<String>()
        // Keys are claimed in this size order, the largest MAX_GROUPS are kept, and only then is
        // the result sorted by key.
        return anchorByMembers.entries
            .sortedWith(compareByDescending<Map.Entry<Set<String>, Set<String>>> { it.key.size }.thenBy { it.key.min() })
            .mapNotNull { (members, anchor) ->
                candidate(
                    members.sorted(),
                    anchor,
                    regularByPair,
                    placeKinds,
                    fingerprints,
                    placeLabels,
                    claimedKeys,
                )
            }
            .take(MAX_GROUPS)
            .sortedBy { it.key }
    }

    /**
     * An explicit place kind wins; otherwise the place is DECLARED when any member's regular there
     * has DECLARED origin.
     */
    private fun placeKindOf(
        placeKinds: Map<String, PlaceKind>,
        regularByPair: Map<Pair<String, String>, LocalRegular>,
        placeId: String,
        members: Collection<String>,
    ): PlaceKind = placeKinds[placeId]
        ?: if (members.any { regularByPair[it to placeId]?.origin == PlaceKind.DECLARED }) PlaceKind.DECLARED else PlaceKind.LEARNED

    private fun kindOf(
        placeKinds: Map<String, PlaceKind>,
        members: List<String>,
        regularByPair: Map<Pair<String, String>, LocalRegular>,
        placeId: String,
    ): PlaceKind = placeKinds[placeId]
        ?: if (members.any { regularByPair[it to placeId]?.origin == PlaceKind.DECLARED }) PlaceKind.DECLARED else PlaceKind.LEARNED

    private fun candidate(
        members: List<String>,
        anchor: Set<String>,
        regularByPair: Map<Pair<String, String>, LocalRegular>,
        placeKinds: Map<String, PlaceKind>,
        observed: Map<String, ProFingerprint>,
        placeLabels: Map<String, String>,
        claimedKeys: MutableSet<String>,
    ): RadarGroupCandidate? {
        val places = anchor.sorted().map { placeId ->
            val kind = kindOf(placeKinds, members, regularByPair, placeId)
            // A member with no regular at this place, seen only in a sighting, counts as 0 visits,
            // and the minimum is raised to 1.
            val minimumVisits = members.minOf { hash ->
                regularByPair[hash to placeId]?.visits ?: 0
            }.coerceAtLeast(1)
            RadarGroupPlace(
                placeId,
                placeLabels[placeId] ?: placeId,
                kind.name.lowercase(),
                minimumVisits,
            )
        }
        val declaredCount = places.count { it.kind == PlaceKind.DECLARED.name.lowercase() }
        if (declaredCount == 0) return null

        // Flags the group when some member has fewer than MIN_LEARNED_VISITS visits at a shared
        // place that is not DECLARED; DECLARED places always pass.
        val summarisedAsLearned = members.isNotEmpty() && members.any { hash ->
            anchor.any { placeId ->
                regularByPair[hash to placeId].let { regular ->
                    !isEligible(kindOf(placeKinds, members, regularByPair, placeId), regular)
                }
            }
        }

        val fingerprints = members.map { observed.getValue(it) }
        val sorted = fingerprints.sortedWith(
            compareByDescending<ProFingerprint> { it.strength.ordinal }
                .thenBy { it.firstAt }
                .thenBy { it.hash },
        )
        // Falls back to the top fingerprint when every member already keys another group, so two
        // groups can end up with the same key hash.
        val key = sorted.firstOrNull { it.hash !in claimedKeys } ?: sorted.first()
        claimedKeys += key.hash
        // false sorts before true, so DECLARED places come first and are the ones kept when two
        // places share a trimmed label.
        val groupPlaces = places
            .sortedWith(compareBy<RadarGroupPlace> { it.kind != PlaceKind.DECLARED.name.lowercase() }.thenBy { it.placeId })
            .distinctBy { it.label.trim().ifEmpty { it.placeId } }
            .take(MAX_PLACES_PER_GROUP)

        // Places sharing a label count once; with fewer than two distinct places left the group
        // is no longer place-based.
        if (groupPlaces.size < MIN_SHARED_PLACES) return null

        return RadarGroupCandidate(
            key.hash,
            (listOf(key) + fingerprints.filterNot { it.hash == key.hash }.sortedBy { it.hash }).take(MAX_HASHES_PER_GROUP),
            groupPlaces,
            fingerprints.maxOf { it.lastAt },
            summarisedAsLearned,
        )
    }

    private fun isEligible(kind: PlaceKind, regular: LocalRegular?): Boolean =
        kind == PlaceKind.DECLARED || (regular?.visits ?: 0) >= MIN_LEARNED_VISITS

    private fun labelKey(placeId: String, placeLabels: Map<String, String>) = placeLabels[placeId]?.trim().orEmpty().ifEmpty { placeId }
}
