/*
 * Keeps a local SQLite record of places, their Wi-Fi access points, device fingerprints,
 * day-bucketed sightings, incidents, an upload outbox, radar people and device assignments, place
 * kinds, per-place regulars and key/value settings. Callers resolve or create a place by key,
 * record visits and sightings against it, and then read cross-place statistics (other places, trip
 * days, first-seen times) back out of the sightings table. Incidents are saved with an ordered
 * list of places and queued in the outbox with a payload string. Upload code marks each outbox row
 * by the exact payload it sent, so a payload that changed in the meantime stays queued. The nested
 * Helper owns the schema and its migrations, and purge and deleteAll clear data in dependency
 * order inside one transaction.
 */
package com.selmerex.signal.data.pro

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import com.selmerex.signal.domain.Geo
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.pro.DetectionMode
import com.selmerex.signal.pro.IdentityStrength
import com.selmerex.signal.pro.IncidentStatus
import com.selmerex.signal.pro.IncidentTier
import com.selmerex.signal.pro.LocalRegular
import com.selmerex.signal.pro.PlaceKind
import com.selmerex.signal.pro.ProIncident
import com.selmerex.signal.pro.StableFingerprint
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Each method asks the single helper for its cached readable or writable database when it is
 * called. Any write that spans several statements runs inside the androidx transaction block,
 * which rolls back if the block throws.
 */
class ProStore(context: Context) {
    /**
     * The helper is built from the application context, so the store keeps no reference to the
     * context it was given.
     */
    private val helper = Helper(context.applicationContext)
    /**
     * Reads a flat JSON object of name-to-int pairs, the inverse of factorsJson. Blank or
     * unparsable text gives an empty map. optInt turns a non-numeric value into 0, so
     * {"a":3,"b":"x"} reads as {a=3, b=0}.
     */
    private fun parseFactors(s: String?): Map<String, Int> {
        if (s.isNullOrBlank()) return emptyMap()
        val obj = runCatching { JSONObject(s) }.getOrNull() ?: return emptyMap()
        val map = mutableMapOf<String, Int>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = obj.optInt(k)
        }
        return map
    }

    /**
     * Duplicate ids are removed before binding, so ["a","a","b"] becomes the placeholder list
     * "?,?". An empty input returns early without running a query. Ids with no place row are
     * simply missing from the result.
     */
    fun placeLabels(ids: Collection<String>): Map<String, String> {
        val distinct = ids.distinct()
        if (distinct.isEmpty()) return emptyMap()
        val out = HashMap<String, String>(distinct.size)
        // One bound placeholder per id.
        val placeholders = distinct.joinToString(",") { "?" }
        helper.readableDatabase.rawQuery(
            "SELECT $COL_ID, $COL_LABEL FROM $TABLE_PLACES WHERE $COL_ID IN ($placeholders)",
            distinct.toTypedArray()
        ).use { c -> while (c.moveToNext()) out[c.getString(0)] = c.getString(1) }
        return out
    }

    fun close() = helper.close()

    /**
     * Reads every place row and keeps the nearest one whose Geo.meters distance is at most
     * maxMeters. Because the test is <=, a later row at the same distance replaces an earlier one.
     * With maxMeters 100 and places at 80 m and 40 m, the 40 m place wins. The result is null when
     * no place is in range.
     */
    fun findPlaceWithin(lat: Double, lon: Double, maxMeters: Double): String? =
        helper.readableDatabase.query(TABLE_PLACES, arrayOf(COL_ID, COL_LAT, COL_LON), null, null, null, null, null).use { c ->
            var best: String? = null; var bestD = maxMeters
            while (c.moveToNext()) {
                val d = Geo.meters(lat, lon, c.getDouble(1), c.getDouble(2))
                if (d <= bestD) { bestD = d; best = c.getString(0) }
            }
            best
        }

    /**
     * Works like findPlaceWithin, but the join limits the candidates to places whose place_state
     * kind is DECLARED.
     */
    fun findDeclaredPlaceWithin(lat: Double, lon: Double, maxMeters: Double): String? =
        helper.readableDatabase.rawQuery(
            "SELECT p.id, p.lat, p.lon FROM $TABLE_PLACES p JOIN $TABLE_PLACE_STATE s ON s.$COL_PLACE_ID = p.id WHERE s.$COL_KIND = ?",
            arrayOf("DECLARED")
        ).use { c ->
            var best: String? = null; var bestD = maxMeters
            while (c.moveToNext()) {
                val d = Geo.meters(lat, lon, c.getDouble(1), c.getDouble(2))
                if (d <= bestD) { bestD = d; best = c.getString(0) }
            }
            best
        }

    /**
     * The key column is only indexed, not unique. When several places share a key, the one with
     * the earliest first_at is treated as the place for that key. A match only moves its last_at
     * forward, and its lat, lon and label stay as they are. A miss inserts a new row under a
     * random UUID, with an empty label and first_at equal to last_at equal to at.
     */
    fun upsertPlace(key: String, lat: Double, lon: Double, at: Long): String {
        val db = helper.writableDatabase
        db.query(TABLE_PLACES, arrayOf(COL_ID), "$COL_KEY=?", arrayOf(key), null, null, "$COL_FIRST_AT ASC", "1").use { c ->
            if (c.moveToFirst()) {
                val id = c.getString(0)
                db.update(TABLE_PLACES, ContentValues().apply { put(COL_LAST_AT, at) }, "$COL_ID=?", arrayOf(id))
                return id
            }
        }
        val id = UUID.randomUUID().toString()
        db.insertOrThrow(TABLE_PLACES, null, ContentValues().apply {
            put(COL_ID, id); put(COL_KEY, key); put(COL_LAT, lat); put(COL_LON, lon); put(COL_LABEL, ""); put(COL_FIRST_AT, at); put(COL_LAST_AT, at)
        })
        return id
    }

    /**
     * Foreign keys are on, so placeId must name an existing place row. OR IGNORE only covers the
     * UNIQUE(place_id, arrived_at) pair and does not cover that check. Repeating an arrival is
     * therefore harmless. A later call with leftAt closes the visit: recordVisit(p,1000,null) then
     * recordVisit(p,1000,5000) leaves one row with left_at 5000. A null leftAt never clears a
     * stored one. The place's last_at is overwritten with leftAt, or arrivedAt when leftAt is
     * null.
     */
    fun recordVisit(placeId: String, arrivedAt: Long, leftAt: Long?) {
        val db = helper.writableDatabase
        db.execSQL("INSERT OR IGNORE INTO $TABLE_VISITS($COL_PLACE_ID, $COL_ARRIVED_AT, $COL_LEFT_AT) VALUES(?, ?, ?)",
            arrayOf(placeId, arrivedAt, leftAt))
        if (leftAt != null) db.execSQL("UPDATE $TABLE_VISITS SET $COL_LEFT_AT=? WHERE $COL_PLACE_ID=? AND $COL_ARRIVED_AT=?",
            arrayOf(leftAt, placeId, arrivedAt))
        db.update(TABLE_PLACES, ContentValues().apply { put(COL_LAST_AT, leftAt ?: arrivedAt) }, "$COL_ID=?", arrayOf(placeId))
    }

    /**
     * The update is tried first, and it touches neither owned, allowlisted nor first_at, so user
     * flags survive every time the device is seen again. Only when no row has this hash is a new
     * row inserted, with both flags at 0 and first_at set to at.
     */
    fun upsertFingerprint(fp: StableFingerprint, at: Long) {
        val db = helper.writableDatabase
        val values = ContentValues().apply { put(COL_STRENGTH, fp.strength.name); put(COL_LABEL, fp.label); put(COL_DEVICE_CLASS, fp.deviceClass?.name); put(COL_LAST_AT, at) }
        if (db.update(TABLE_FINGERPRINTS, values, "${COL_HASH}=?", arrayOf(fp.hash)) > 0) return
        db.insertOrThrow(TABLE_FINGERPRINTS, null, ContentValues().apply {
            put(COL_HASH, fp.hash); put(COL_STRENGTH, fp.strength.name); put(COL_LABEL, fp.label); put(COL_DEVICE_CLASS, fp.deviceClass?.name)
            put(COL_OWNED, 0); put(COL_ALLOWLISTED, 0); put(COL_FIRST_AT, at); put(COL_LAST_AT, at)
        })
    }

    /**
     * Sightings are merged per fingerprint, place and day bucket. The day is at / DAY_MS using
     * integer division, so at = 2*DAY_MS+5 falls in day 2.
     */
    fun recordSighting(fpHash: String, placeId: String, at: Long, peakRssi: Int) {
        val db = helper.writableDatabase
        val day = at / DAY_MS
        val cv = ContentValues().apply { put(COL_FP_HASH, fpHash); put(COL_PLACE_ID, placeId); put(COL_BUCKET_DAY, day); put(COL_FIRST_AT, at); put(COL_LAST_AT, at); put(COL_PEAK_RSSI, peakRssi); put(COL_SAMPLES, 1) }
        // A conflict on UNIQUE(fingerprint_hash, place_id, bucket_day) makes the insert return -1,
        // and the existing bucket is widened instead. For example, a row with first 100, last 200,
        // rssi -70 and samples 3, hit at 150 with rssi -60, becomes first 100, last 200, rssi -60
        // and samples 4.
        if (db.insertWithOnConflict(TABLE_SIGHTINGS, null, cv, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
            db.execSQL("UPDATE $TABLE_SIGHTINGS SET $COL_FIRST_AT=MIN($COL_FIRST_AT,?),$COL_LAST_AT=MAX($COL_LAST_AT,?),$COL_PEAK_RSSI=MAX($COL_PEAK_RSSI,?),$COL_SAMPLES=$COL_SAMPLES+1 WHERE $COL_FP_HASH=? AND $COL_PLACE_ID=? AND $COL_BUCKET_DAY=?",
                arrayOf<Any?>(at, at, peakRssi, fpHash, placeId, day))
        }
    }

    /**
     * Replaces the people list, the device assignments and the suppression list together in one
     * transaction. If any insert throws, the previous contents are kept.
     */
    fun replaceRadarKnown(people: List<Pair<String, String>>, devices: Map<String, String>, suppressedHashes: Set<String>) {
        val db = helper.writableDatabase
        db.transaction {
            delete(TABLE_PERSON_DEVICES, null, null)
            delete(TABLE_PEOPLE, null, null)
            val ids = HashSet<String>()
            for ((id, name) in people) {
                // When an id appears more than once, ids.add fails for the later entries, so the
                // first name given for that id is the one kept.
                if (ids.add(id)) insertOrThrow(TABLE_PEOPLE, null, ContentValues().apply {
                    put(COL_PERSON_ID, id); put(COL_PERSON_NAME, name)
                })
            }
            // Devices pointing at unknown people are skipped.
            for ((hash, personId) in devices) {
                // Imported assignments get assigned_at 0. CONFLICT_REPLACE keys on the hash, so
                // one device maps to at most one person.
                if (ids.contains(personId)) insertWithOnConflict(TABLE_PERSON_DEVICES, null, ContentValues().apply {
                    put(COL_HASH, hash); put(COL_PERSON_ID, personId); put(COL_ASSIGNED_AT, 0L)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            delete(TABLE_RADAR_SUPPRESSIONS, null, null)
            for (hash in suppressedHashes) {
                insertWithOnConflict(TABLE_RADAR_SUPPRESSIONS, null, ContentValues().apply { put(COL_HASH, hash) }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    /**
     * Groups this fingerprint's sightings by place, leaving out excludePlaceId and any row whose
     * last_at is before since. Each group's firstAt is the minimum first_at of its qualifying
     * rows, so it can be earlier than since. Results are ordered by each place's latest last_at,
     * oldest first. The since value is bound as text, and comparing it against the INTEGER last_at
     * column converts it to a number.
     */
    fun otherPlaces(fpHash: String, excludePlaceId: String, since: Long): List<PlaceStat> {
        val out = mutableListOf<PlaceStat>()
        helper.readableDatabase.rawQuery(
            "SELECT $COL_PLACE_ID, MIN($COL_FIRST_AT), MAX($COL_LAST_AT), MAX($COL_PEAK_RSSI) FROM $TABLE_SIGHTINGS WHERE $COL_FP_HASH=? AND $COL_PLACE_ID<>? AND $COL_LAST_AT>=? GROUP BY $COL_PLACE_ID ORDER BY MAX($COL_LAST_AT) ASC",
            arrayOf(fpHash, excludePlaceId, since.toString())).use { c -> while (c.moveToNext()) out += PlaceStat(c.getString(0), c.getLong(1), c.getLong(2), c.getInt(3)) }
        return out
    }

    /**
     * Counts the day buckets, among rows with last_at >= since, in which the fingerprint was seen
     * at two or more distinct places. Day 10 at places A and B plus day 11 at A alone gives 1. An
     * empty result gives 0.
     */
    fun tripDays(fpHash: String, since: Long): Int =
        helper.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM (SELECT $COL_BUCKET_DAY FROM $TABLE_SIGHTINGS WHERE $COL_FP_HASH=? AND $COL_LAST_AT>=? GROUP BY $COL_BUCKET_DAY HAVING COUNT(DISTINCT $COL_PLACE_ID)>=2)",
            arrayOf(fpHash, since.toString())).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * Null when no sighting of this fingerprint at this place has last_at at or after since.
     * [since] is bound as an integer: bound as text, MAX(first_at, ?) always picked the text.
     */
    fun firstSeenAt(fpHash: String, placeId: String, since: Long): Long? =
        helper.readableDatabase.compileStatement(
            "SELECT MIN(MAX($COL_FIRST_AT,?)) FROM $TABLE_SIGHTINGS WHERE $COL_FP_HASH=? AND $COL_PLACE_ID=? AND $COL_LAST_AT>=?",
        ).use { s ->
            s.bindLong(1, since); s.bindString(2, fpHash); s.bindString(3, placeId); s.bindLong(4, since)
            // The aggregate always returns one row. With no match its value is NULL, which
            // simpleQueryForString hands back as null. Each row's first_at is first raised to
            // since: rows with first_at 50 and 300 and since 100 give MIN(100,300) = 100.
            s.simpleQueryForString()?.toLong()
        }

    /**
     * Returns each distinct fingerprint seen at the place with last_at >= since. There is no ORDER
     * BY, so the order is not defined.
     */
    fun fingerprintsAt(placeId: String, since: Long): List<String> {
        val out = mutableListOf<String>()
        helper.readableDatabase.rawQuery(
            "SELECT DISTINCT $COL_FP_HASH FROM $TABLE_SIGHTINGS WHERE $COL_PLACE_ID=? AND $COL_LAST_AT>=?",
            arrayOf(placeId, since.toString())).use { c -> while (c.moveToNext()) out += c.getString(0) }
        return out
    }

    /**
     * Builds the full row for inserting. The update copy leaves out id, first_at and created_at,
     * so an incident that already exists keeps its original first and creation times. When the
     * update changes 0 rows, the full row is inserted.
     */
    fun upsertIncident(incident: ProIncident) {
        val db = helper.writableDatabase
        val cv = ContentValues().apply {
            put(COL_ID, incident.id); put(COL_FP_HASH, incident.fingerprintHash); put(COL_LIVE_KEY, incident.liveKey); put(COL_MODE, incident.mode.name); put(COL_TIER, incident.tier.name)
            put(COL_SCORE, incident.score); put(COL_FACTORS, factorsJson(incident.factors)); put(COL_STATUS, incident.status.name); put(COL_FIRST_AT, incident.firstAt); put(COL_LAST_AT, incident.lastAt)
            put(COL_LAST_ALERT_AT, incident.lastAlertAt); put(COL_SUPPRESSED_UNTIL, incident.suppressedUntil); put(COL_CREATED_AT, incident.createdAt)
            put(COL_ORIGIN_PLACE_ID, incident.originPlaceId); put(COL_ORIGIN_LABEL, incident.originLabel); put(COL_ORIGIN_VISITS, incident.originVisits)
        }
        val update = ContentValues(cv).apply { remove(COL_ID); remove(COL_FIRST_AT); remove(COL_CREATED_AT) }
        db.transaction {
            // The incident row must exist before its place rows, because incident_places
            // references incidents with foreign keys enabled.
            if (update(TABLE_INCIDENTS, update, "$COL_ID=?", arrayOf(incident.id)) == 0) insertOrThrow(TABLE_INCIDENTS, null, cv)
            delete(TABLE_INCIDENT_PLACES, "$COL_INCIDENT_ID=?", arrayOf(incident.id))
            // Place rows are rewritten on every call. distinct() is needed because (incident_id,
            // place_id) is the primary key and insertOrThrow would fail on a repeated place. It
            // also fixes each place's ordinal at its first position: [A,B,A] is stored as A:0,
            // B:1.
            for ((n, pid) in incident.places.distinct().withIndex()) insertOrThrow(TABLE_INCIDENT_PLACES, null, ContentValues().apply {
                put(COL_INCIDENT_ID, incident.id); put(COL_PLACE_ID, pid); put(COL_ORDINAL, n)
            })
        }
    }

    fun incidents(limit: Int): List<ProIncident> = helper.readableDatabase.let { db ->
        val out = mutableListOf<ProIncident>()
        // Newest created_at comes first, and rowid breaks ties. readIncident runs one extra query
        // per row to load that incident's places.
        db.query(TABLE_INCIDENTS, null, null, null, null, null, "$COL_CREATED_AT DESC, rowid DESC", limit.toString()).use { c -> while (c.moveToNext()) out += c.readIncident(db) }
        out
    }

    /**
     * Keeps exactly one outbox row per incident id. created_at is set only on first insert, so
     * purge ages a row by its first enqueue. server_id is never touched here.
     */
    fun enqueueIncident(incident: ProIncident, payload: String, at: Long) {
        val db = helper.writableDatabase
        db.transaction {
            // Runs on the transaction's database, so the read and the following write see the same
            // state.
            val current = readUploadRow(incident.id)
            if (current == null) {
                insertOrThrow(TABLE_OUTBOX, null, ContentValues().apply {
                    put(COL_LOCAL_ID, incident.id)
                    put(COL_PAYLOAD, payload)
                    put(COL_ATTEMPTS, 0)
                    put(COL_NEXT_AT, at)
                    put(COL_UPLOADED, 0)
                    put(COL_CREATED_AT, at)
                })
            } else {
                val values = ContentValues().apply {
                    put(COL_PAYLOAD, payload)
                    put(COL_UPLOADED, 0)
                    put(COL_DEAD, 0)
                    putNull(COL_DEAD_REASON)
                    // The new payload is always stored and the row is un-marked uploaded and dead.
                    // The retry schedule restarts only when the row was uploaded, dead or already
                    // due. A row backing off until 10,000 and enqueued at 5,000 keeps its attempts
                    // and its next_at of 10,000.
                    if (current.uploaded || current.dead || current.nextAt <= at) {
                        put(COL_ATTEMPTS, 0)
                        put(COL_NEXT_AT, at)
                    }
                }
                update(TABLE_OUTBOX, values, "$COL_LOCAL_ID=?", arrayOf(incident.id))
            }
        }
    }

    /**
     * Maps each place id to its stored BSSIDs. Places with no access points stored are absent from
     * the map.
     */
    fun placeSignatures(): Map<String, Set<String>> {
        val out = HashMap<String, MutableSet<String>>()
        helper.readableDatabase.rawQuery("SELECT $COL_PLACE_ID, $COL_BSSID FROM $TABLE_PLACE_APS", null).use { c ->
            while (c.moveToNext()) out.getOrPut(c.getString(0)) { HashSet() }.add(c.getString(1))
        }
        return out
    }

    /**
     * Returns rows that are neither uploaded nor dead and whose next_at has passed. The earliest
     * due come first, then older creations, then rowid, capped at limit (PENDING_BATCH_LIMIT, 20,
     * by default).
     */
    fun pendingUploads(now: Long, limit: Int = PENDING_BATCH_LIMIT): List<UploadRow> {
        val out = mutableListOf<UploadRow>()
        helper.readableDatabase.query(
            TABLE_OUTBOX, OUTBOX_COLUMNS,
            "$COL_UPLOADED=0 AND $COL_DEAD=0 AND $COL_NEXT_AT<=?", arrayOf(now.toString()),
            null, null, "$COL_NEXT_AT ASC, $COL_CREATED_AT ASC, rowid ASC", limit.toString()
        ).use { c -> while (c.moveToNext()) out += c.readUploadRow() }
        return out
    }

    /**
     * Returns the earliest next_at among the pending rows, even if it is already in the past. MIN
     * over no rows is NULL, which becomes null here.
     */
    fun nextPendingAt(): Long? =
        helper.readableDatabase.rawQuery(
            "SELECT MIN($COL_NEXT_AT) FROM $TABLE_OUTBOX WHERE $COL_UPLOADED=0 AND $COL_DEAD=0",
            null
        ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

    /**
     * Acts as a compare-and-set on the payload. Only the exact text that was uploaded can flip the
     * row to uploaded, which also clears its retry and dead state.
     */
    fun markUploaded(localId: String, payload: String, serverId: String): Boolean {
        val db = helper.writableDatabase
        val updated = db.update(TABLE_OUTBOX, ContentValues().apply {
            put(COL_UPLOADED, 1)
            put(COL_SERVER_ID, serverId)
            put(COL_ATTEMPTS, 0)
            put(COL_NEXT_AT, 0)
            put(COL_DEAD, 0)
            putNull(COL_DEAD_REASON)
        }, "$COL_LOCAL_ID=? AND $COL_PAYLOAD=?", arrayOf(localId, payload))
        if (updated > 0) return true
        // The stored payload changed since this upload started: keep the server id,
        // but leave the newer payload queued.
        db.update(TABLE_OUTBOX, ContentValues().apply {
            put(COL_SERVER_ID, serverId)
        }, "$COL_LOCAL_ID=?", arrayOf(localId))
        // Also false when no row has this localId, because then both updates change nothing.
        return false
    }

    /**
     * Attempts and nextAt come from the caller, since no backoff is computed here. The payload
     * guard makes a result for an old payload return false without rescheduling the newer payload.
     */
    fun markUploadFailed(localId: String, payload: String, attempts: Int, nextAt: Long): Boolean =
        helper.writableDatabase.update(TABLE_OUTBOX, ContentValues().apply {
            put(COL_ATTEMPTS, attempts)
            put(COL_NEXT_AT, nextAt)
        }, "$COL_LOCAL_ID=? AND $COL_PAYLOAD=?", arrayOf(localId, payload)) > 0

    /**
     * A dead row drops out of pendingUploads and nextPendingAt until enqueueIncident stores a
     * payload again and clears dead. It returns false when the payload has changed or the row is
     * gone.
     */
    fun markUploadDead(localId: String, payload: String, reason: String): Boolean =
        helper.writableDatabase.update(TABLE_OUTBOX, ContentValues().apply {
            put(COL_DEAD, 1)
            put(COL_DEAD_REASON, reason)
        }, "$COL_LOCAL_ID=? AND $COL_PAYLOAD=?", arrayOf(localId, payload)) > 0

    /**
     * Returns the single outbox row for localId, or null if there is none.
     */
    fun outboxRow(localId: String): UploadRow? = helper.readableDatabase.readUploadRow(localId)

    /**
     * Stored as "1" or "0". isEnabled is true only for exactly "1", so a missing key reads as
     * disabled.
     */
    fun setEnabled(enabled: Boolean) { putMeta(META_ENABLED, if (enabled) "1" else "0") }
    fun isEnabled(): Boolean = meta(META_ENABLED) == "1"
    fun setConsent(version: Int, at: Long) { putMeta(META_CONSENT_VERSION, version.toString()); putMeta(META_CONSENT_AT, at.toString()) }
    /**
     * Returns null unless both the version and the timestamp are present and parse as numbers.
     */
    fun consent(): ProConsent? {
        val version = meta(META_CONSENT_VERSION)?.toIntOrNull() ?: return null
        val at = meta(META_CONSENT_AT)?.toLongOrNull() ?: return null
        return ProConsent(version, at)
    }

    fun setOwned(hash: String, owned: Boolean) {
        // ensureFingerprint creates a placeholder row first, so a flag can be set for a hash that
        // has never been seen. The update then changes only this one column.
        ensureFingerprint(hash); helper.writableDatabase.update(TABLE_FINGERPRINTS, ContentValues().apply { put(COL_OWNED, if (owned) 1 else 0) }, "$COL_HASH=?", arrayOf(hash))
    }
    /**
     * False when there is no fingerprint row for the hash.
     */
    fun isOwned(hash: String): Boolean = flag(hash, COL_OWNED)
    fun setAllowlisted(hash: String, on: Boolean) {
        ensureFingerprint(hash); helper.writableDatabase.update(TABLE_FINGERPRINTS, ContentValues().apply { put(COL_ALLOWLISTED, if (on) 1 else 0) }, "$COL_HASH=?", arrayOf(hash))
    }
    fun isAllowlisted(hash: String): Boolean = flag(hash, COL_ALLOWLISTED)
    /**
     * True as soon as a suppression row exists for the hash, because only presence is checked.
     */
    fun isDashboardSuppressed(hash: String): Boolean = helper.readableDatabase.query(
        TABLE_RADAR_SUPPRESSIONS, arrayOf(COL_HASH), "$COL_HASH=?", arrayOf(hash), null, null, null, "1"
    ).use { it.moveToFirst() }
    /**
     * The checks stop at the first true result, so this runs at most three single-row queries.
     */
    fun isSuppressed(hash: String): Boolean = isOwned(hash) || isAllowlisted(hash) || isDashboardSuppressed(hash)
    /**
     * Returns the latest suppressed_until among this fingerprint's FALSE_ALARM incidents, or null
     * when there are none. The value is not compared with the current time here, so the caller
     * must do that.
     */
    fun falseAlarmUntil(fingerprintHash: String): Long? =
        helper.readableDatabase.rawQuery(
            "SELECT MAX($COL_SUPPRESSED_UNTIL) FROM $TABLE_INCIDENTS WHERE $COL_FP_HASH=? AND $COL_STATUS=? AND $COL_SUPPRESSED_UNTIL IS NOT NULL",
            arrayOf(fingerprintHash, "FALSE_ALARM")
        ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

    /** Replaces the stored BSSID set of one place in a single transaction. */
    fun setPlaceSignature(placeId: String, bssids: Collection<String>) {
        // A blank place id is ignored, leaving any stored set in place.
        if (placeId.isBlank()) return
        // Uppercasing with Locale.ROOT keeps the result the same whatever the device locale is, so
        // " aa:bb " and "AA:BB" both become "AA:BB". Empty entries are dropped, and values that
        // become equal collapse into one.
        val clean = bssids.asSequence()
            .map { it.trim().uppercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        val db = helper.writableDatabase
        db.transaction {
            // The old set is deleted first, so an empty or all-blank input clears the place's
            // signature.
            delete(TABLE_PLACE_APS, "$COL_PLACE_ID=?", arrayOf(placeId))
            // One ContentValues is reused for every row and cleared each time, so no value from
            // the previous row carries over.
            val row = ContentValues()
            for (bssid in clean) {
                row.clear()
                row.put(COL_PLACE_ID, placeId)
                row.put(COL_BSSID, bssid)
                // IGNORE matches the (place_id, bssid) primary key, although distinct() has
                // already removed duplicates.
                insertWithOnConflict(TABLE_PLACE_APS, null, row, SQLiteDatabase.CONFLICT_IGNORE)
            }
        }
    }

    /**
     * Returns values exactly as stored, which is the normalized form written by setPlaceSignature.
     * Unknown places give an empty set.
     */
    fun placeSignature(placeId: String): Set<String> {
        val out = HashSet<String>()
        helper.readableDatabase.rawQuery(
            "SELECT $COL_BSSID FROM $TABLE_PLACE_APS WHERE $COL_PLACE_ID=?",
            arrayOf(placeId)
        ).use { while (it.moveToNext()) out += it.getString(0) }
        return out
    }

    /** The last stored place id, or null. */
    fun lastPlaceId(): String? = meta(META_LAST_PLACE)
    /**
     * A null or blank id removes the key, after which lastPlaceId returns null.
     */
    fun setLastPlaceId(placeId: String?) {
        if (placeId.isNullOrBlank()) helper.writableDatabase.delete(TABLE_META, "$COL_META_KEY=?", arrayOf(META_LAST_PLACE))
        else putMeta(META_LAST_PLACE, placeId)
    }

    /** Finds the oldest place stored under the given key. */
    fun placeIdForKey(key: String): String? = helper.readableDatabase.query(
        TABLE_PLACES, arrayOf(COL_ID), "$COL_KEY=?", arrayOf(key), null, null, "$COL_FIRST_AT ASC", "1"
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /** Rewrites a place's key and label without changing its row id. */
    fun updatePlaceIdentity(placeId: String, key: String, label: String) {
        // A missing placeId changes no row and throws nothing. If another place already uses the
        // new key, placeIdForKey and upsertPlace pick whichever of the two has the earlier
        // first_at.
        helper.writableDatabase.update(TABLE_PLACES, ContentValues().apply {
            put(COL_KEY, key); put(COL_LABEL, label)
        }, "$COL_ID=?", arrayOf(placeId))
    }

    /** Travel SSIDs, stored NUL-separated in a single meta value. */
    fun travelSsids(): Set<String> = meta(META_TRAVEL_SSIDS)?.split('\u0000')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
    fun setTravelSsid(ssid: String, add: Boolean) {
        val value = ssid.trim()
        if (value.isEmpty()) return
        val set = travelSsids().toMutableSet()
        if (add) set += value else set -= value
        if (set.isEmpty()) helper.writableDatabase.delete(TABLE_META, "$COL_META_KEY=?", arrayOf(META_TRAVEL_SSIDS))
        else putMeta(META_TRAVEL_SSIDS, set.joinToString("\u0000"))
    }

    /**
     * Changes only the label. placeLabel turns an empty label into null.
     */
    fun setPlaceLabel(placeId: String, label: String) {
        helper.writableDatabase.update(TABLE_PLACES, ContentValues().apply { put(COL_LABEL, label) }, "$COL_ID=?", arrayOf(placeId))
    }

    /**
     * Returns at most limit fingerprints, in the order queryFingerprints gives.
     */
    fun fingerprints(limit: Int): List<ProFingerprint> = queryFingerprints(limit)

    /**
     * Same as fingerprints, but without a row limit.
     */
    fun allFingerprints(): List<ProFingerprint> = queryFingerprints(null)

    /**
     * Owned rows come first, then allowlisted, then the most recently seen. A null limit adds no
     * LIMIT clause. A strength name that is missing or not recognized reads as S0, and an unknown
     * device class reads as null. Positional reads rely on the projection order above.
     */
    private fun queryFingerprints(limit: Int?): List<ProFingerprint> {
        val out = mutableListOf<ProFingerprint>()
        helper.readableDatabase.query(TABLE_FINGERPRINTS, arrayOf(COL_HASH, COL_STRENGTH, COL_LABEL, COL_DEVICE_CLASS, COL_OWNED, COL_ALLOWLISTED, COL_FIRST_AT, COL_LAST_AT), null, null, null, null, "$COL_OWNED DESC,$COL_ALLOWLISTED DESC,$COL_LAST_AT DESC", limit?.toString()).use { c ->
            while (c.moveToNext()) {
                out += ProFingerprint(
                    hash = c.getString(0),
                    strength = c.getStringOrNull(COL_STRENGTH)?.let { value -> enumOf<IdentityStrength>(value, IdentityStrength.S0) } ?: IdentityStrength.S0,
                    label = c.getString(2),
                    deviceClass = c.getStringOrNull(COL_DEVICE_CLASS)?.let { value -> SignatureClass.values().firstOrNull { it.name == value } },
                    owned = c.getInt(4) != 0,
                    allowlisted = c.getInt(5) != 0,
                    firstAt = c.getLong(6),
                    lastAt = c.getLong(7)
                )
            }
        }
        return out
    }

    /**
     * Returns null both for a missing place and for a place whose label is still the empty
     * default.
     */
    fun placeLabel(placeId: String): String? = helper.readableDatabase.query(TABLE_PLACES, arrayOf(COL_LABEL), "$COL_ID=?", arrayOf(placeId), null, null, null, "1").use { if (it.moveToFirst()) it.getString(0).takeIf { s -> s.isNotEmpty() } else null }

    // --- RADAR known devices and place kinds ---

    fun upsertPerson(id: String, name: String) {
        // REPLACE on the id primary key renames an existing person. person_devices has no foreign
        // key to people, so that person's devices stay assigned.
        helper.writableDatabase.insertWithOnConflict(
            TABLE_PEOPLE,
            null,
            ContentValues().apply { put(COL_PERSON_ID, id); put(COL_PERSON_NAME, name) },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Fails with IllegalArgumentException from require when the person is unknown, and the
     * transaction then rolls back. REPLACE on the hash primary key moves a device that is already
     * assigned to the new person.
     */
    fun assignDevice(hash: String, personId: String, at: Long) {
        val db = helper.writableDatabase
        db.transaction {
            require(personExists(db, personId)) { "Cannot assign device $hash to unknown person $personId" }
            insertWithOnConflict(
                TABLE_PERSON_DEVICES,
                null,
                ContentValues().apply {
                    put(COL_HASH, hash)
                    put(COL_PERSON_ID, personId)
                    put(COL_ASSIGNED_AT, at)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Takes the caller's database so the check runs inside assignDevice's transaction.
     */
    private fun personExists(db: SQLiteDatabase, id: String): Boolean =
        db.query(TABLE_PEOPLE, arrayOf(COL_PERSON_ID), "$COL_PERSON_ID=?", arrayOf(id), null, null, null, "1")
            .use { it.moveToFirst() }

    /**
     * Ordered by name ignoring case, then by id. The LinkedHashMap keeps that order for callers.
     */
    fun knownPeople(): Map<String, String> = LinkedHashMap<String, String>().also { out ->
        helper.readableDatabase.query(
            TABLE_PEOPLE,
            arrayOf(COL_PERSON_ID, COL_PERSON_NAME),
            null,
            null,
            null,
            null,
            "$COL_PERSON_NAME COLLATE NOCASE ASC, $COL_PERSON_ID ASC"
        ).use { c -> while (c.moveToNext()) out[c.getString(0)] = c.getString(1) }
    }

    /**
     * Returns hash-to-person id pairs in ascending hash order.
     */
    fun personDevices(): Map<String, String> = LinkedHashMap<String, String>().also { out ->
        helper.readableDatabase.query(
            TABLE_PERSON_DEVICES,
            arrayOf(COL_HASH, COL_PERSON_ID),
            null,
            null,
            null,
            null,
            "$COL_HASH ASC"
        ).use { c -> while (c.moveToNext()) out[c.getString(0)] = c.getString(1) }
    }

    /**
     * REPLACE on place_id overwrites both the kind and named_at. There is no foreign key to
     * places, so an unknown id is still stored.
     */
    fun setPlaceState(placeId: String, kind: PlaceKind, at: Long) {
        helper.writableDatabase.insertWithOnConflict(
            TABLE_PLACE_STATE,
            null,
            ContentValues().apply {
                put(COL_PLACE_ID, placeId)
                put(COL_KIND, kind.name)
                put(COL_NAMED_AT, at)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Returns null when the place has no state row. A stored kind name that is not recognized
     * reads as LEARNED.
     */
    fun placeState(placeId: String): Pair<PlaceKind, Long>? =
        helper.readableDatabase.query(
            TABLE_PLACE_STATE,
            arrayOf(COL_KIND, COL_NAMED_AT),
            "$COL_PLACE_ID=?",
            arrayOf(placeId),
            null,
            null,
            null,
            "1"
        ).use { c ->
            if (!c.moveToFirst()) null else Pair(
                c.getStringOrNull(COL_KIND)?.let { enumOf<PlaceKind>(it, PlaceKind.LEARNED) }
                    ?: PlaceKind.LEARNED,
                c.getLong(1)
            )
        }

    /**
     * Adds each distinct hash as a DECLARED regular with 1 visit. CONFLICT_IGNORE leaves existing
     * regulars alone. Given an existing (P, h1, 5 visits, LEARNED), snapshotting [h1, h2] keeps h1
     * unchanged and adds h2 as DECLARED with 1 visit.
     */
    fun snapshotBaseline(placeId: String, hashes: Collection<String>, at: Long) {
        if (hashes.isEmpty()) return
        val db = helper.writableDatabase
        db.transaction {
            for (hash in hashes.distinct()) {
                insertWithOnConflict(
                    TABLE_PLACE_REGULARS,
                    null,
                    ContentValues().apply {
                        put(COL_PLACE_ID, placeId)
                        put(COL_HASH, hash)
                        put(COL_VISITS, 1)
                        put(COL_ORIGIN, "DECLARED")
                        put(COL_FIRST_AT, at)
                        put(COL_LAST_AT, at)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
            }
        }
    }

    /**
     * Marks every regular of the place as DECLARED and keeps their visit counts.
     */
    fun promoteRegularsToDeclared(placeId: String) {
        helper.writableDatabase.update(
            TABLE_PLACE_REGULARS,
            ContentValues().apply { put(COL_ORIGIN, "DECLARED") },
            "$COL_PLACE_ID=?",
            arrayOf(placeId)
        )
    }

    /**
     * Increments an existing pair and keeps its origin. Otherwise it inserts a LEARNED row with 1
     * visit.
     */
    fun bumpRegular(placeId: String, hash: String, at: Long) {
        val db = helper.writableDatabase
        db.transaction {
            if (incrementRegular(db, placeId, hash, at) == 0) {
                val inserted = insertWithOnConflict(
                    TABLE_PLACE_REGULARS,
                    null,
                    ContentValues().apply {
                        put(COL_PLACE_ID, placeId)
                        put(COL_HASH, hash)
                        put(COL_VISITS, 1)
                        put(COL_ORIGIN, "LEARNED")
                        put(COL_FIRST_AT, at)
                        put(COL_LAST_AT, at)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                // When the insert is ignored because the pair now exists, the increment is retried
                // so this visit is still counted.
                if (inserted == -1L) incrementRegular(db, placeId, hash, at)
            }
        }
    }

    /**
     * The primary key is (place_id, hash), so this returns 0 or 1 rows changed. last_at is set to
     * at without comparing it with the stored value.
     */
    private fun incrementRegular(
        db: SQLiteDatabase,
        placeId: String,
        fingerprintHash: String,
        at: Long
    ): Int =
        db.compileStatement(
            "UPDATE $TABLE_PLACE_REGULARS SET $COL_VISITS=$COL_VISITS+1, $COL_LAST_AT=? WHERE $COL_PLACE_ID=? AND $COL_HASH=?"
        ).use { statement ->
            statement.bindLong(1, at)
            statement.bindString(2, placeId)
            statement.bindString(3, fingerprintHash)
            statement.executeUpdateDelete()
        }

    /**
     * Ordered by place and then hash. An origin that is missing or not recognized reads as
     * LEARNED.
     */
    fun regulars(): List<LocalRegular> = ArrayList<LocalRegular>().also { out ->
        helper.readableDatabase.query(
            TABLE_PLACE_REGULARS,
            arrayOf(COL_PLACE_ID, COL_HASH, COL_VISITS, COL_ORIGIN),
            null,
            null,
            null,
            null,
            "$COL_PLACE_ID ASC, $COL_HASH ASC"
        ).use { c ->
            while (c.moveToNext()) out += LocalRegular(
                placeId = c.getString(0),
                hash = c.getString(1),
                visits = c.getInt(2),
                origin = c.getStringOrNull(COL_ORIGIN)
                    ?.let { enumOf<PlaceKind>(it, PlaceKind.LEARNED) }
                    ?: PlaceKind.LEARNED
            )
        }
    }

    /**
     * Has no effect when the pair is absent. A later bumpRegular recreates it as LEARNED with 1
     * visit.
     */
    fun removeRegular(placeId: String, hash: String) {
        helper.writableDatabase.delete(
            TABLE_PLACE_REGULARS,
            "$COL_PLACE_ID=? AND $COL_HASH=?",
            arrayOf(placeId, hash)
        )
    }

    /**
     * Counts rows, meaning one per fingerprint, place and day, not the merged samples.
     */
    fun sightingCount(): Int = count(TABLE_SIGHTINGS)

    /**
     * Returns one aggregate per fingerprint and place over rows with last_at >= since. firstAt can
     * be earlier than since.
     */
    fun placeSightings(since: Long): List<PlaceSighting> = ArrayList<PlaceSighting>().also { out ->
        helper.readableDatabase.rawQuery(
            "SELECT $COL_FP_HASH, $COL_PLACE_ID, MIN($COL_FIRST_AT), MAX($COL_LAST_AT) " +
                "FROM $TABLE_SIGHTINGS WHERE $COL_LAST_AT>=? GROUP BY $COL_FP_HASH, $COL_PLACE_ID",
            arrayOf(since.toString())
        ).use { c ->
            while (c.moveToNext()) out += PlaceSighting(
                hash = c.getString(0),
                placeId = c.getString(1),
                firstAt = c.getLong(2),
                lastAt = c.getLong(3)
            )
        }
    }

    /**
     * Maps each place id to its kind in ascending id order, reading unrecognized kinds as LEARNED.
     */
    fun placeKinds(): Map<String, PlaceKind> = LinkedHashMap<String, PlaceKind>().also { out ->
        helper.readableDatabase.query(
            TABLE_PLACE_STATE,
            arrayOf(COL_PLACE_ID, COL_KIND),
            null,
            null,
            null,
            null,
            "$COL_PLACE_ID ASC"
        ).use { c ->
            while (c.moveToNext()) out[c.getString(0)] =
                c.getStringOrNull(COL_KIND)?.let { enumOf<PlaceKind>(it, PlaceKind.LEARNED) }
                    ?: PlaceKind.LEARNED
        }
    }

    /**
     * Counts every fingerprint row, including placeholders made by ensureFingerprint.
     */
    fun fingerprintCount(): Int = count(TABLE_FINGERPRINTS)

    /**
     * Deletes everything older than the cutoff in one transaction. Facts are removed first, then
     * places left without facts, then rows that pointed at those places. A visit counts by its end
     * time: with before = 1000, a visit that arrived at 900 and left at 1100 is kept.
     */
    fun purge(before: Long) {
        val db = helper.writableDatabase
        db.transaction {
            delete(TABLE_SIGHTINGS, "$COL_LAST_AT < ?", arrayOf(before.toString()))
            db.execSQL("DELETE FROM $TABLE_VISITS WHERE COALESCE($COL_LEFT_AT,$COL_ARRIVED_AT)<?", arrayOf<Any?>(before))
            // Child place rows go before their incidents. The ON DELETE CASCADE on incident_places
            // would also remove them.
            delete(TABLE_INCIDENT_PLACES, "$COL_INCIDENT_ID IN (SELECT $COL_ID FROM $TABLE_INCIDENTS WHERE $COL_LAST_AT<?)", arrayOf(before.toString()))
            delete(TABLE_INCIDENTS, "$COL_LAST_AT < ?", arrayOf(before.toString()))
            // Outbox rows are aged by created_at alone, whether or not they were uploaded.
            db.execSQL("DELETE FROM $TABLE_OUTBOX WHERE $COL_CREATED_AT<?", arrayOf<Any?>(before))
            // A place survives only while some visit or sighting still refers to it. This relies
            // on the two deletes above having already run.
            db.execSQL("DELETE FROM $TABLE_PLACES WHERE " +
                "NOT EXISTS (SELECT 1 FROM $TABLE_VISITS v WHERE v.$COL_PLACE_ID=$TABLE_PLACES.$COL_ID) AND " +
                "NOT EXISTS (SELECT 1 FROM $TABLE_SIGHTINGS s WHERE s.$COL_PLACE_ID=$TABLE_PLACES.$COL_ID)")
            // Regulars, place state and access points have no foreign key to places, so their
            // orphans are removed here by hand.
            db.execSQL("DELETE FROM $TABLE_PLACE_REGULARS " +
                "WHERE $COL_PLACE_ID NOT IN (SELECT $COL_ID FROM $TABLE_PLACES)")
            db.execSQL("DELETE FROM $TABLE_PLACE_STATE " +
                "WHERE $COL_PLACE_ID NOT IN (SELECT $COL_ID FROM $TABLE_PLACES)")
            // Wi-Fi signatures go with their place, so a later match cannot revive a deleted id.
            db.execSQL("DELETE FROM $TABLE_PLACE_APS " +
                "WHERE $COL_PLACE_ID NOT IN (SELECT $COL_ID FROM $TABLE_PLACES)")
            // Owned and allowlisted fingerprints are always kept. Others are deleted once no
            // sighting or incident refers to them.
            db.execSQL("DELETE FROM $TABLE_FINGERPRINTS WHERE $COL_OWNED=0 AND $COL_ALLOWLISTED=0 AND " +
                "NOT EXISTS (SELECT 1 FROM $TABLE_SIGHTINGS s WHERE s.$COL_FP_HASH=$TABLE_FINGERPRINTS.$COL_HASH) AND " +
                "NOT EXISTS (SELECT 1 FROM $TABLE_INCIDENTS i WHERE i.$COL_FP_HASH=$TABLE_FINGERPRINTS.$COL_HASH)")
            // Written with the transaction's database, so the purge mark commits or rolls back
            // together with the deletions.
            putMeta(META_LAST_PURGE, before.toString(), this)
        }
    }

    /**
     * Empties every table, meta included, in one transaction. Afterwards isEnabled is false and
     * consent is null. Child tables such as incident_places, sightings and visits are cleared
     * before the incidents and places they reference.
     */
    fun deleteAll() {
        val db = helper.writableDatabase
        db.transaction {
            delete(TABLE_OUTBOX, null, null); delete(TABLE_RADAR_SUPPRESSIONS, null, null); delete(TABLE_PLACE_REGULARS, null, null); delete(TABLE_PLACE_STATE, null, null);
            delete(TABLE_PERSON_DEVICES, null, null); delete(TABLE_PEOPLE, null, null);
            delete(TABLE_INCIDENT_PLACES, null, null); delete(TABLE_INCIDENTS, null, null); delete(TABLE_SIGHTINGS, null, null)
            delete(TABLE_VISITS, null, null); delete(TABLE_PLACE_APS, null, null); delete(TABLE_PLACES, null, null); delete(TABLE_FINGERPRINTS, null, null)
            delete(TABLE_META, null, null)
        }
    }

    /**
     * The helper hands back the same cached database object. Store methods called from the block
     * on this thread therefore join this transaction, and a throw rolls all of them back.
     */
    fun transact(block: () -> Unit) { val db = helper.writableDatabase; db.transaction { block() } }

    /**
     * Written as an extension on SQLiteDatabase so enqueueIncident can read through its
     * transaction's receiver.
     */
    private fun SQLiteDatabase.readUploadRow(localId: String): UploadRow? =
        query(
            TABLE_OUTBOX, OUTBOX_COLUMNS,
            "$COL_LOCAL_ID=?", arrayOf(localId), null, null, null, "1"
        ).use { if (it.moveToFirst()) it.readUploadRow() else null }

    /**
     * Reads columns by name, so the cursor must include every column listed in OUTBOX_COLUMNS.
     * getColumnIndexOrThrow fails on a projection that lacks one.
     */
    private fun Cursor.readUploadRow() = UploadRow(
        localId = getString(getColumnIndexOrThrow(COL_LOCAL_ID)),
        payload = getString(getColumnIndexOrThrow(COL_PAYLOAD)),
        attempts = getInt(getColumnIndexOrThrow(COL_ATTEMPTS)),
        nextAt = getLong(getColumnIndexOrThrow(COL_NEXT_AT)),
        uploaded = getInt(getColumnIndexOrThrow(COL_UPLOADED)) != 0,
        serverId = getStringOrNull(COL_SERVER_ID),
        dead = getInt(getColumnIndexOrThrow(COL_DEAD)) != 0,
        deadReason = getStringOrNull(COL_DEAD_REASON)
    )

    /**
     * A mode, tier or status that is missing or not recognized reads as CROSS_PLACE, OBSERVE or
     * OPEN. Places come from a separate query on the same database.
     */
    private fun Cursor.readIncident(db: SQLiteDatabase) = ProIncident(
        id = getString(getColumnIndexOrThrow(COL_ID)),
        fingerprintHash = getStringOrNull(COL_FP_HASH),
        liveKey = getStringOrNull(COL_LIVE_KEY),
        mode = getStringOrNull(COL_MODE)?.let { enumOf<DetectionMode>(it, DetectionMode.CROSS_PLACE) } ?: DetectionMode.CROSS_PLACE,
        tier = getStringOrNull(COL_TIER)?.let { enumOf<IncidentTier>(it, IncidentTier.OBSERVE) } ?: IncidentTier.OBSERVE,
        score = getInt(getColumnIndexOrThrow(COL_SCORE)),
        factors = parseFactors(getStringOrNull(COL_FACTORS)),
        status = getStringOrNull(COL_STATUS)?.let { enumOf<IncidentStatus>(it, IncidentStatus.OPEN) } ?: IncidentStatus.OPEN,
        firstAt = getLong(getColumnIndexOrThrow(COL_FIRST_AT)),
        lastAt = getLong(getColumnIndexOrThrow(COL_LAST_AT)),
        lastAlertAt = getLong(getColumnIndexOrThrow(COL_LAST_ALERT_AT)),
        suppressedUntil = getLongOrNull(COL_SUPPRESSED_UNTIL),
        places = incidentPlaces(db, getString(getColumnIndexOrThrow(COL_ID))),
        createdAt = getLong(getColumnIndexOrThrow(COL_CREATED_AT)),
        originPlaceId = getStringOrNull(COL_ORIGIN_PLACE_ID),
        originLabel = getStringOrNull(COL_ORIGIN_LABEL),
        originVisits = getInt(getColumnIndexOrThrow(COL_ORIGIN_VISITS))
    )

    /**
     * Ordering by ordinal gives back the list order that upsertIncident wrote.
     */
    private fun incidentPlaces(db: SQLiteDatabase, id: String): List<String> = ArrayList<String>().also { out ->
        db.query(TABLE_INCIDENT_PLACES,arrayOf(COL_PLACE_ID),"$COL_INCIDENT_ID=?",arrayOf(id),null,null,"$COL_ORDINAL ASC").use { c->while(c.moveToNext()) out += c.getString(0) }
    }

    /**
     * Builds the text that parseFactors reads back: {a=3} becomes {"a":3}.
     */
    private fun factorsJson(f: Map<String, Int>): String = JSONObject().also { o -> for((k,v) in f) o.put(k,v) }.toString()

    /**
     * Inserts a placeholder row (strength S0, empty label, times 0). CONFLICT_IGNORE leaves an
     * existing row untouched.
     */
    private fun ensureFingerprint(hash: String) { helper.writableDatabase.insertWithOnConflict(TABLE_FINGERPRINTS,null,ContentValues().apply { put(COL_HASH,hash); put(COL_STRENGTH,"S0"); put(COL_LABEL,""); put(COL_OWNED,0); put(COL_ALLOWLISTED,0); put(COL_FIRST_AT,0L); put(COL_LAST_AT,0L) },SQLiteDatabase.CONFLICT_IGNORE) }
    /**
     * Returns false when the row is missing, and otherwise whether the integer flag is non-zero.
     */
    private fun flag(hash: String, column: String) = helper.readableDatabase.query(TABLE_FINGERPRINTS,arrayOf(column),"$COL_HASH=?",arrayOf(hash),null,null,null,"1").use { it.moveToFirst() && it.getInt(0) != 0 }
    private fun count(table: String) = helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM $table",null).use { if(it.moveToFirst()) it.getInt(0) else 0 }
    /**
     * Returns null when the key is missing.
     */
    private fun meta(key: String): String? = helper.readableDatabase.query(TABLE_META,arrayOf(COL_META_VALUE),"$COL_META_KEY=?",arrayOf(key),null,null,null,"1").use { if(it.moveToFirst()) it.getString(0) else null }
    /**
     * REPLACE on the key overwrites any earlier value. purge passes its transaction's database.
     */
    private fun putMeta(key: String, value: String, db: SQLiteDatabase = helper.writableDatabase) { db.insertWithOnConflict(TABLE_META,null,ContentValues().apply { put(COL_META_KEY,key); put(COL_META_VALUE,value) },SQLiteDatabase.CONFLICT_REPLACE) }
    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the column is not in the
     * projection. Only a SQL NULL gives null.
     */
    private fun Cursor.getStringOrNull(col: String): String? { val i=getColumnIndexOrThrow(col); return if(isNull(i)) null else getString(i) }
    private fun Cursor.getLongOrNull(col: String): Long? { val i=getColumnIndexOrThrow(col); return if(isNull(i)) null else getLong(i) }
    /**
     * A null name, or a name that enumValueOf rejects with IllegalArgumentException, falls back to
     * default.
     */
    private inline fun <reified T: Enum<T>> enumOf(name: String?, default: T): T = name?.let { runCatching { enumValueOf<T>(it) }.getOrNull() } ?: default

    /**
     * Creates, upgrades and opens the database at DB_VERSION, and sets up each connection.
     */
    internal class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        init {
            // Write-ahead logging lets reads go on while a write is in progress.
            setWriteAheadLoggingEnabled(true)
        }

        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            // Foreign key enforcement is per connection, and the REFERENCES checks and ON DELETE
            // CASCADE rules depend on it.
            db.setForeignKeyConstraintsEnabled(true)
            db.rawQuery("PRAGMA busy_timeout = $BUSY_TIMEOUT_MS", null).use { it.moveToFirst() }
        }

        /**
         * Builds the full current schema. IF NOT EXISTS lets onUpgrade call this again safely
         * after dropping tables.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PLACES ($COL_ID TEXT PRIMARY KEY, $COL_KEY TEXT NOT NULL, $COL_LAT REAL NOT NULL, $COL_LON REAL NOT NULL, $COL_LABEL TEXT NOT NULL DEFAULT '', $COL_FIRST_AT INTEGER NOT NULL, $COL_LAST_AT INTEGER NOT NULL)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pro_places_key ON $TABLE_PLACES($COL_KEY)")
            createPlaceAps(db)
            // recordVisit depends on UNIQUE(place_id, arrived_at) to make repeated arrivals
            // idempotent.
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_VISITS ($COL_VISIT_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COL_PLACE_ID TEXT NOT NULL REFERENCES $TABLE_PLACES($COL_ID) ON DELETE CASCADE, $COL_ARRIVED_AT INTEGER NOT NULL, $COL_LEFT_AT INTEGER, UNIQUE($COL_PLACE_ID,$COL_ARRIVED_AT))")
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_FINGERPRINTS ($COL_HASH TEXT PRIMARY KEY, $COL_STRENGTH TEXT NOT NULL, $COL_LABEL TEXT NOT NULL, $COL_DEVICE_CLASS TEXT, $COL_OWNED INTEGER NOT NULL DEFAULT 0, $COL_ALLOWLISTED INTEGER NOT NULL DEFAULT 0, $COL_FIRST_AT INTEGER NOT NULL, $COL_LAST_AT INTEGER NOT NULL)")
            // recordSighting's merge depends on UNIQUE(fingerprint_hash, place_id, bucket_day).
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_SIGHTINGS ($COL_SIGHTING_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COL_FP_HASH TEXT NOT NULL, $COL_PLACE_ID TEXT NOT NULL REFERENCES $TABLE_PLACES($COL_ID) ON DELETE CASCADE, $COL_BUCKET_DAY INTEGER NOT NULL, $COL_FIRST_AT INTEGER NOT NULL, $COL_LAST_AT INTEGER NOT NULL, $COL_PEAK_RSSI INTEGER NOT NULL, $COL_SAMPLES INTEGER NOT NULL, UNIQUE($COL_FP_HASH,$COL_PLACE_ID,$COL_BUCKET_DAY))")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pro_sightings_fp_place ON $TABLE_SIGHTINGS($COL_FP_HASH,$COL_PLACE_ID,$COL_FIRST_AT)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pro_sightings_fp_day_place ON $TABLE_SIGHTINGS($COL_FP_HASH,$COL_BUCKET_DAY,$COL_PLACE_ID)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pro_sightings_place ON $TABLE_SIGHTINGS($COL_PLACE_ID,$COL_LAST_AT)")
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_INCIDENTS ($COL_ID TEXT PRIMARY KEY, $COL_FP_HASH TEXT, $COL_LIVE_KEY TEXT, $COL_MODE TEXT NOT NULL, $COL_TIER TEXT NOT NULL, $COL_SCORE INTEGER NOT NULL, $COL_FACTORS TEXT NOT NULL, $COL_STATUS TEXT NOT NULL, $COL_FIRST_AT INTEGER NOT NULL, $COL_LAST_AT INTEGER NOT NULL, $COL_LAST_ALERT_AT INTEGER NOT NULL, $COL_SUPPRESSED_UNTIL INTEGER, $COL_CREATED_AT INTEGER NOT NULL, $COL_ORIGIN_PLACE_ID TEXT, $COL_ORIGIN_LABEL TEXT, $COL_ORIGIN_VISITS INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pro_incidents_fp ON $TABLE_INCIDENTS($COL_FP_HASH,$COL_STATUS,$COL_CREATED_AT)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pro_incidents_live ON $TABLE_INCIDENTS($COL_LIVE_KEY,$COL_STATUS,$COL_CREATED_AT)")
            // The primary key allows each place only once per incident, which is why
            // upsertIncident applies distinct().
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_INCIDENT_PLACES ($COL_INCIDENT_ID TEXT NOT NULL REFERENCES $TABLE_INCIDENTS($COL_ID) ON DELETE CASCADE, $COL_PLACE_ID TEXT NOT NULL, $COL_ORDINAL INTEGER NOT NULL DEFAULT 0, PRIMARY KEY($COL_INCIDENT_ID,$COL_PLACE_ID))")
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_META ($COL_META_KEY TEXT PRIMARY KEY, $COL_META_VALUE TEXT NOT NULL)")
            createOutbox(db)
            createRadarTables(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Versions before 2 drop the listed tables and rebuild, so their data is lost.
            if (oldVersion < 2) {
                db.execSQL("DROP TABLE IF EXISTS $TABLE_RADAR_SUPPRESSIONS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_PLACE_REGULARS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_PLACE_STATE")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_PERSON_DEVICES")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_PEOPLE")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_INCIDENT_PLACES")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_INCIDENTS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_SIGHTINGS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_VISITS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_FINGERPRINTS")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_PLACES")
                db.execSQL("DROP TABLE IF EXISTS $TABLE_META")
                onCreate(db)
                return
            }
            // A new outbox already has the dead columns. The else-if skips the ALTER step, which
            // would fail on a duplicate column.
            if (oldVersion < 3) {
                createOutbox(db)
            } else if (oldVersion < 4) {
                addOutboxDeadColumns(db)
            }
            if (oldVersion < 5) {
                addRadarSchema(db)
            }
            // Runs after the version-5 step too. IF NOT EXISTS makes the repeat harmless.
            if (oldVersion < 6) {
                createRadarTables(db)
            }
            if (oldVersion < 7) {
                createPlaceAps(db)
            }
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            // Recreate any missing radar and place_aps tables on every writable open.
            if (!db.isReadOnly) {
                createRadarTables(db)
                createPlaceAps(db)
            }
        }

        /**
         * The primary key keeps each BSSID once per place. The bssid index serves lookups by
         * access point.
         */
        private fun createPlaceAps(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_PLACE_APS " +
                    "($COL_PLACE_ID TEXT NOT NULL, $COL_BSSID TEXT NOT NULL, " +
                    "PRIMARY KEY($COL_PLACE_ID,$COL_BSSID))"
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pro_place_aps_bssid ON $TABLE_PLACE_APS($COL_BSSID)")
        }

        /**
         * None of these tables has a foreign key, so deleting a place or person cascades nothing
         * into them. purge cleans up place orphans explicitly.
         */
        private fun createRadarTables(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PEOPLE ($COL_PERSON_ID TEXT PRIMARY KEY, $COL_PERSON_NAME TEXT NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PERSON_DEVICES ($COL_HASH TEXT PRIMARY KEY, $COL_PERSON_ID TEXT NOT NULL, $COL_ASSIGNED_AT INTEGER)")
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PLACE_STATE ($COL_PLACE_ID TEXT PRIMARY KEY, $COL_KIND TEXT NOT NULL, $COL_NAMED_AT INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_PLACE_REGULARS ($COL_PLACE_ID TEXT, $COL_HASH TEXT, $COL_VISITS INTEGER NOT NULL, $COL_ORIGIN TEXT NOT NULL, $COL_FIRST_AT INTEGER, $COL_LAST_AT INTEGER, PRIMARY KEY($COL_PLACE_ID,$COL_HASH))")
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_RADAR_SUPPRESSIONS ($COL_HASH TEXT PRIMARY KEY)")
        }

        /**
         * Each column is added only when missing, so the step can run again safely. The NOT NULL
         * column needs its non-null default for SQLite to accept ADD COLUMN.
         */
        private fun addRadarSchema(db: SQLiteDatabase) {
            createRadarTables(db)
            addColumnIfMissing(db, TABLE_INCIDENTS, COL_ORIGIN_PLACE_ID, "TEXT")
            addColumnIfMissing(db, TABLE_INCIDENTS, COL_ORIGIN_LABEL, "TEXT")
            addColumnIfMissing(db, TABLE_INCIDENTS, COL_ORIGIN_VISITS, "INTEGER NOT NULL DEFAULT 0")
            backfillDeclaredPlaces(db)
        }

        /**
         * Places whose label is exactly "Home" or "Office" (case-sensitive) become DECLARED, with
         * named_at taken from last_at. OR IGNORE keeps any state row already present.
         */
        private fun backfillDeclaredPlaces(db: SQLiteDatabase) {
            db.execSQL(
                "INSERT OR IGNORE INTO $TABLE_PLACE_STATE($COL_PLACE_ID,$COL_KIND,$COL_NAMED_AT) " +
                    "SELECT $COL_ID,?,$COL_LAST_AT FROM $TABLE_PLACES WHERE $COL_LABEL IN (?,?)",
                arrayOf(
                    "DECLARED",
                    "Home",
                    "Office"
                )
            )
        }

        private fun addColumnIfMissing(
            db: SQLiteDatabase,
            table: String,
            column: String,
            definition: String
        ) {
            if (hasColumn(db, table, column)) return
            db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
        }

        private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean =
            db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndexOrThrow("name")
                while (cursor.moveToNext()) {
                    if (cursor.getString(nameIndex) == column) return@use true
                }
                false
            }

        /**
         * The (uploaded, next_at) index serves the pending-row queries.
         */
        private fun createOutbox(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS $TABLE_OUTBOX " +
                    "($COL_LOCAL_ID TEXT PRIMARY KEY, $COL_PAYLOAD TEXT NOT NULL, " +
                    "$COL_ATTEMPTS INTEGER NOT NULL DEFAULT 0, $COL_NEXT_AT INTEGER NOT NULL DEFAULT 0, " +
                    "$COL_UPLOADED INTEGER NOT NULL DEFAULT 0, $COL_SERVER_ID TEXT, " +
                    "$COL_DEAD INTEGER NOT NULL DEFAULT 0, $COL_DEAD_REASON TEXT, " +
                    "$COL_CREATED_AT INTEGER NOT NULL)"
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pro_outbox_pending ON $TABLE_OUTBOX($COL_UPLOADED,$COL_NEXT_AT)")
        }

        /**
         * There is no existence check, because it is only reached for version-3 databases.
         */
        private fun addOutboxDeadColumns(db: SQLiteDatabase) {
            db.execSQL("ALTER TABLE $TABLE_OUTBOX ADD COLUMN $COL_DEAD INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_OUTBOX ADD COLUMN $COL_DEAD_REASON TEXT")
        }
    }

    private companion object {
        const val DB_NAME = "pro.db"
        const val DB_VERSION = 7
        const val BUSY_TIMEOUT_MS = 5000
        const val PENDING_BATCH_LIMIT = 20
        /**
         * Equals 24 × 60 × 60 × 1000 ms, the divisor recordSighting uses for day buckets.
         */
        const val DAY_MS = 86_400_000L
        const val TABLE_INCIDENTS = "incidents"
        const val COL_LIVE_KEY = "live_key"; const val COL_FACTORS = "factors"; const val COL_SUPPRESSED_UNTIL = "suppressed_until"
        const val TABLE_PERSON_DEVICES = "person_devices"
        const val COL_ASSIGNED_AT = "assigned_at"
        const val TABLE_PLACE_APS = "place_aps"
        const val TABLE_FINGERPRINTS = "fingerprints"
        const val TABLE_INCIDENT_PLACES = "incident_places"
        const val TABLE_META = "meta"
        const val TABLE_OUTBOX = "upload_outbox"
        const val TABLE_PEOPLE = "people"
        const val TABLE_PLACES = "places"
        const val TABLE_PLACE_REGULARS = "place_regulars"
        const val TABLE_PLACE_STATE = "place_state"
        const val TABLE_RADAR_SUPPRESSIONS = "radar_suppressions"
        const val TABLE_SIGHTINGS = "sightings"
        const val TABLE_VISITS = "place_visits"
        const val COL_ALLOWLISTED = "allowlisted"
        const val COL_ARRIVED_AT = "arrived_at"
        const val COL_ATTEMPTS = "attempts"
        const val COL_BSSID = "bssid"
        const val COL_BUCKET_DAY = "bucket_day"
        const val COL_CREATED_AT = "created_at"
        const val COL_DEAD = "dead"
        const val COL_DEAD_REASON = "dead_reason"
        const val COL_DEVICE_CLASS = "device_class"
        const val COL_FINGERPRINT_HASH = "fingerprint_hash"
        const val COL_FIRST_AT = "first_at"
        const val COL_FP_HASH = "fingerprint_hash"
        const val COL_HASH = "hash"
        const val COL_ID = "id"
        const val COL_INCIDENT_ID = "incident_id"
        const val COL_KEY = "key"
        const val COL_KIND = "kind"
        const val COL_LABEL = "label"
        const val COL_LAST_ALERT_AT = "last_alert_at"
        const val COL_LAST_AT = "last_at"
        const val COL_LAT = "lat"
        const val COL_LEFT_AT = "left_at"
        const val COL_LOCAL_ID = "local_id"
        const val COL_LON = "lon"
        const val COL_META_KEY = "meta_key"
        const val COL_META_VALUE = "meta_value"
        const val COL_MODE = "mode"
        const val COL_NAMED_AT = "named_at"
        const val COL_NEXT_AT = "next_at"
        const val COL_ORDINAL = "ordinal"
        const val COL_ORIGIN = "origin"
        const val COL_ORIGIN_LABEL = "origin_label"
        const val COL_ORIGIN_PLACE_ID = "origin_place_id"
        const val COL_ORIGIN_VISITS = "origin_visits"
        const val COL_OWNED = "owned"
        const val COL_PAYLOAD = "payload"
        const val COL_PEAK_RSSI = "peak_rssi"
        /**
         * People, sightings and visits all use "id" as their own key column name.
         */
        const val COL_PERSON_ID = "id"
        const val COL_PERSON_NAME = "name"
        const val COL_PLACE_ID = "place_id"
        const val COL_SAMPLES = "samples"
        const val COL_SCORE = "score"
        const val COL_SERVER_ID = "server_id"
        const val COL_SIGHTING_ID = "id"
        const val COL_STATUS = "status"
        const val COL_STRENGTH = "strength"
        const val COL_TIER = "tier"
        const val COL_UPLOADED = "uploaded"
        const val COL_VISITS = "visits"
        const val COL_VISIT_ID = "id"
        const val META_CONSENT_AT = "pro_consent_at"
        const val META_CONSENT_VERSION = "pro_consent_version"
        const val META_ENABLED = "pro_enabled"
        const val META_LAST_PLACE = "last_place_id"
        const val META_LAST_PURGE = "last_purge_at"
        const val META_TRAVEL_SSIDS = "travel_ssids"
        /**
         * The shared projection for pendingUploads and readUploadRow. It must include every column
         * that Cursor.readUploadRow reads.
         */
        val OUTBOX_COLUMNS = arrayOf(
            COL_LOCAL_ID, COL_PAYLOAD, COL_ATTEMPTS, COL_NEXT_AT, COL_UPLOADED,
            COL_SERVER_ID, COL_DEAD, COL_DEAD_REASON, COL_CREATED_AT
        )
    }
}
