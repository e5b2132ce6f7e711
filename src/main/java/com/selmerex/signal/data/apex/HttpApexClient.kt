package com.selmerex.signal.data.apex

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Client HTTP de l'Engine (implémente [ApexClient]) sur `HttpURLConnection` du JDK.
 *
 * Durcissement :
 *  - TLS : défauts du `HttpsURLConnection`, aucun trust manager custom ;
 *  - **aucun suivi de redirection** (`instanceFollowRedirects = false`) — une redirection ne
 *    redirige jamais un appel authentifié ;
 *  - timeouts bornés ([connectTimeoutMs] / [readTimeoutMs]), corps de réponse borné
 *    ([MAX_RESPONSE_BYTES]) ;
 *  - `X-Request-Id` unique par requête ;
 *  - bearer en `Authorization: Bearer`, fourni par l'appelant ;
 *  - aucun header d'auth, corps ou réponse n'est journalisé.
 *
 * Les appels sont suspendus et s'exécutent sur [Dispatchers.IO].
 *
 * @param baseUrl URL de base de l'Engine (le slash final est retiré).
 */
internal class HttpApexClient(
    baseUrl: String,
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 20_000,
) : ApexClient {
    private val baseUrl = baseUrl.trimEnd('/')
    /**
     * Unknown server fields are ignored. Defaults and nulls are always written, so every request
     * body carries every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = true }

    override suspend fun activate(code: String, device: ApexDevice): ApexActivation =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(
                ActivateRequest.serializer(),
                ActivateRequest(code, device.label, device.model, device.android, device.appVersion),
            )
            request("POST", PATH_ACTIVATE, body, token = null, activation = true) { text ->
                json.decodeFromString(ApexActivation.serializer(), text)
            }
        }

    override suspend fun heartbeat(token: String, heartbeat: ApexHeartbeat): ApexConfig =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(ApexHeartbeat.serializer(), heartbeat)
            request("POST", PATH_HEARTBEAT, body, token, activation = false) { text ->
                json.decodeFromString(HeartbeatResponse.serializer(), text).config
            }
        }

    override suspend fun uploadIncident(token: String, payload: ApexIncidentPayload): String =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(ApexIncidentPayload.serializer(), payload)
            request("POST", PATH_INCIDENTS, body, token, activation = false) { text ->
                json.decodeFromString(IncidentResponse.serializer(), text).id
            }
        }

    // Envoi du snapshot Radar ; les échecs remontent en `Result.failure`.
    override suspend fun putRadarSnapshot(token: String, payload: RadarSnapshotPayload): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val body = json.encodeToString(RadarSnapshotPayload.serializer(), payload)
                // The empty parser discards the body, but it is still read under the size bound,
                // so an oversized success body still fails as Malformed.
                request("PUT", PATH_RADAR_SNAPSHOT, body, token, activation = false) { }
                Result.success(Unit)
            } catch (e: ApexError) {
                Result.failure(e)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // Envoi des groupes Radar ; les échecs remontent en `Result.failure`.
    override suspend fun putRadarGroups(token: String, payload: RadarGroupsPayload): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                val body = json.encodeToString(RadarGroupsPayload.serializer(), payload)
                request("PUT", PATH_RADAR_GROUPS, body, token, activation = false) { }
                Result.success(Unit)
            } catch (e: ApexError) {
                Result.failure(e)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    override suspend fun alerts(token: String, after: Long): ApexAlertFeed =
        withContext(Dispatchers.IO) {
            // Requête par curseur : `after` est transmis en paramètre de requête.
            request("GET", "$PATH_ALERTS?after=$after", null, token, activation = false) { text ->
                json.decodeFromString(ApexAlertFeed.serializer(), text)
            }
        }

    override suspend fun control(token: String): ApexControl =
        withContext(Dispatchers.IO) {
            // GET sans corps.
            request("GET", PATH_CONTROL, null, token, activation = false) { text ->
                json.decodeFromString(ApexControl.serializer(), text)
            }
        }

    // Téléchargement de la base des émetteurs connus. Les échecs remontent en `Result.failure`,
    // comme pour l'envoi de snapshot.
    override suspend fun getRadarKnown(token: String): Result<RadarKnownPayload> =
        withContext(Dispatchers.IO) {
            try {
                Result.success(
                    request("GET", PATH_RADAR_KNOWN, null, token, activation = false) { text ->
                        json.decodeFromString(RadarKnownPayload.serializer(), text)
                    },
                )
            } catch (e: ApexError) {
                Result.failure(e)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Exécute une requête et parse le corps via [parse]. Reconvertit toute exception réseau en
     * [ApexError.Network], toute autre exception en [ApexError.Server] et gère les erreurs HTTP.
     * `activation` change le mapping de 400/409 (code de pairing invalide vs requête invalide).
     * Taille bornée, **aucun** suivi de redirection.
     */
    private fun <T> request(
        method: String,
        path: String,
        body: String?,
        token: String?,
        activation: Boolean,
        parse: (String) -> T,
    ): T {
        var connection: HttpURLConnection? = null
        // Stays 0 if the failure happens before a status is received, so such failures map to
        // Server(0).
        var code = 0
        try {
            connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                useCaches = false
                instanceFollowRedirects = false // aucune redirection suivie.
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Request-Id", UUID.randomUUID().toString())
                if (body != null) setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                // Output is enabled only when there is a body, so GET requests never open an
                // output stream.
                doOutput = body != null
            }
            if (body != null) {
                val bytes = body.toByteArray(StandardCharsets.UTF_8)
                // Must be set before outputStream is opened. The length is the UTF-8 byte count,
                // not the character count: "é" is 1 char but 2 bytes.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }

            code = connection.responseCode
            // errorStream can be null for some error statuses; readBounded treats null as an empty
            // body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // The body is drained under the bound before the status is checked, so error bodies
            // are also capped.
            val bounded = readBounded(stream)

            // Status is checked before overflow, so a non-2xx response yields its mapped error
            // even if its body was too large.
            if (code !in 200..299) throw errorFor(code, activation)
            if (bounded.overflowed) throw ApexError.Malformed // corps trop gros : refusé.
            val text = String(bounded.bytes, StandardCharsets.UTF_8)
            return try {
                parse(text)
            } catch (e: Exception) {
                throw ApexError.Malformed
            }
        } catch (e: ApexError) {
            throw e
        } catch (e: IOException) {
            throw ApexError.Network(e)
        } catch (e: Exception) {
            throw ApexError.Server(code)
        } finally {
            // Runs on every path, including parse and mapping errors.
            connection?.disconnect()
        }
    }

    /** Lit le flux au plus [MAX_RESPONSE_BYTES] octets ; signale le dépassement sans tout bufferiser. */
    private fun readBounded(stream: InputStream?): BoundedBody {
        // A missing stream counts as an empty, non-overflowed body.
        if (stream == null) return BoundedBody(ByteArray(0), overflowed = false)
        stream.use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4 * 1024)
            var total = 0
            var overflowed = false
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // Checked before writing, so the chunk that crosses the limit is dropped. At most
                // MAX_RESPONSE_BYTES are kept, and exactly 65,536 bytes is still accepted.
                if (total > MAX_RESPONSE_BYTES) { overflowed = true; break }
                out.write(buffer, 0, read)
            }
            return BoundedBody(out.toByteArray(), overflowed)
        }
    }

    /** Mapping HTTP → [ApexError]. */
    private fun errorFor(code: Int, activation: Boolean): ApexError = when (code) {
        // 400/409 diffèrent selon l'appel : code de pairing invalide (activation) vs requête invalide/conflit.
        400, 409 -> if (activation) ApexError.InvalidCode else ApexError.BadRequest
        // Always BadRequest, even during activation.
        422 -> ApexError.BadRequest
        401 -> ApexError.Unauthorized
        403 -> ApexError.Forbidden
        429 -> ApexError.RateLimited
        // Redirection : refusée ; on ne suit jamais Location.
        in 300..399 -> ApexError.Redirect(code)
        else -> ApexError.Server(code)
    }

    /** Corps de réponse borné + drapeau de dépassement. */
    internal data class BoundedBody(val bytes: ByteArray, val overflowed: Boolean)

    @Serializable
    private data class ActivateRequest(
        val code: String,
        val label: String,
        val model: String,
        val android: String,
        @SerialName("app_version") val appVersion: String,
    )

    @Serializable
    private data class HeartbeatResponse(val config: ApexConfig)

    @Serializable
    private data class IncidentResponse(val id: String)

    private companion object {
        // Borne de taille de la réponse (anti-DoS mémoire).
        const val MAX_RESPONSE_BYTES = 64 * 1024
        const val PATH_ACTIVATE = "/api/v1/activate"
        const val PATH_HEARTBEAT = "/api/v1/heartbeat"
        const val PATH_INCIDENTS = "/api/v1/incidents"
        const val PATH_RADAR_SNAPSHOT = "/api/v1/radar/snapshot"
        const val PATH_RADAR_GROUPS = "/api/v1/radar/groups"
        const val PATH_RADAR_KNOWN = "/api/v1/radar/known"
        const val PATH_ALERTS = "/api/v1/alerts"
        const val PATH_CONTROL = "/api/v1/control"
    }
}
