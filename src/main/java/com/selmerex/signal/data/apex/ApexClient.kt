package com.selmerex.signal.data.apex

/** Port for Apex control-plane traffic. */
interface ApexClient {
    /**
     * Every client must implement activate and heartbeat. The control and alerts defaults make no
     * request: they return all-default toggles, or an empty feed that echoes the requested
     * version, so the cursor never advances.
     */
    suspend fun activate(clientId: String, device: ApexDevice): ApexActivation
    suspend fun heartbeat(token: String, heartbeat: ApexHeartbeat): ApexConfig

    /** Fetches server-owned control toggles; defaults to an all-default [ApexControl]. */
    suspend fun control(token: String): ApexControl = ApexControl()

    /** Polls the alert feed; defaults to an empty feed at the requested version. */
    suspend fun alerts(token: String, after: Long): ApexAlertFeed = ApexAlertFeed(after)

    /** Fetches collector-owned radar reference tables for caching. */
    suspend fun getRadarKnown(token: String): Result<RadarKnownPayload>

    /** Uploads radar normalized group metadata (identifiers/metadata only). */
    suspend fun putRadarGroups(token: String, payload: RadarGroupsPayload): Result<Unit>

    /** Uploads fingerprint-bearing radar snapshots (identifiers/metadata only). */
    suspend fun putRadarSnapshot(token: String, payload: RadarSnapshotPayload): Result<Unit>

    /** Uploads one incident; returns the server's id for it. */
    suspend fun uploadIncident(token: String, payload: ApexIncidentPayload): String
}
