package com.selmerex.signal.pro

import com.selmerex.signal.domain.Geo
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.RssiSample
import com.selmerex.signal.domain.Sighting

/**
 * Tracciamento **live** dei dispositivi che si spostano insieme al telefono.
 *
 * Una traccia per chiave di [Sighting]: la durata conta solo mentre il
 * telefono è in movimento ([Track.movingMs]), un buco di osservazione oltre
 * [maxGapMs] fa ripartire la traccia, e un [LiveCandidate] viene emesso solo
 * se durata, trail GPS del device e quota di campioni forti (≥ [loudDb])
 * superano le soglie.
 */
class CoTravelTracker(
    private val minDurationMs: Long = 300_000L,
    private val minTrailM: Double = 250.0,
    private val loudDb: Int = -75,
    private val minLoudRatio: Double = 0.7,
    /** Gap massimo fra osservazioni consecutive consentito in una traccia.
     *  Un buco più lungo fa ripartire la traccia da quell'osservazione. */
    private val maxGapMs: Long = 90_000L,
    /**
     * Protocollo legacy: la durata è quella di presenza (lastSeen − firstSeen),
     * senza controllo di movimento, di stazionarietà né di affollamento.
     */
    private val legacyAlwaysMoving: Boolean = false,
) {

    class Track(
        var firstSeen: Long,
        var lastSeen: Long,
        var peakRssi: Int = Int.MIN_VALUE,
        var loudSamples: Int = 0,
        var totalSamples: Int = 0,
        var largestGapMs: Long = 0L,        // gap più lungo osservato
        var lastObservationAt: Long? = null, // ultimo istante di osservazione
        var lastEmitAt: Long? = null,       // ultimo emit, per non ri-emettere troppo spesso
        var movingMs: Long = 0L,             // durata accumulata a telefono in movimento
        var sawStationary: Boolean = false,  // la traccia ha vissuto almeno un tratto fermo del telefono
    )

    /** key -> traccia */
    private val tracks = HashMap<String, Track>()
    fun observe(
        device: Sighting,
        phoneTrail: List<GpsSample>,
        fingerprint: StableFingerprint?,
        now: Long,
        excluded: Boolean = false,
        allowStationary: Boolean = false,
    ): LiveCandidate? {
        // Il wi-fi non entra nel live monitor.
        if (device.kind == RadioKind.WIFI) return null
        /**
         * A gone device returns here and keeps its existing track unchanged.
         */
        if (device.gone) return null
        // Device esclusi a monte: niente traccia.
        if (excluded) return null
        /**
         * Pruning runs before the lookup, so this device's own old track can be dropped and then
         * recreated below.
         */
        prune(now)

        // Il movingMs si accumula ad ogni observe con l'intervallo
        // dall'ultima osservazione, limitato a maxGapMs; un gap oltre
        // maxGapMs resetta la traccia senza accumularlo.
        val rssiHistory = device.rssiHistory
        /**
         * In legacy mode moving is always true, so sawStationary is never set by the check below.
         */
        val moving = legacyAlwaysMoving || freeMoving(phoneTrail, now)

        /**
         * A new track starts at the device's own firstSeen and is marked stationary at once if the
         * phone is not moving now.
         */
        val track = tracks.getOrPut(device.key) {
            Track(firstSeen = device.firstSeen, lastSeen = device.lastSeen)
                .also { it.sawStationary = !moving }
        }
        val previousObservation = track.lastObservationAt

        // Gap logico: il maggiore fra il gap in rssiHistory e il tempo
        // trascorso dall'ultima osservazione della traccia.
        val gapFromHistory = largestGap(rssiHistory, device, track.firstSeen)
        /**
         * The lower bound at zero keeps an observation time earlier than the previous one from
         * producing a negative gap.
         */
        val gapFromObservation = previousObservation?.let { (now - it).coerceAtLeast(0L) } ?: 0L
        /**
         * For example, a 40 s gap in history and 100 s since the last observe give 100 s, which is
         * over the 90 s default and restarts the track.
         */
        val observedGap = maxOf(gapFromHistory, gapFromObservation)

        // Contatori loud/totali ricalcolati sempre su rssiHistory.
        track.loudSamples = rssiHistory.count { it.rssi >= loudDb }
        track.totalSamples = rssiHistory.size
        track.largestGapMs = observedGap
        /**
         * The current rssi counts toward the peak even when rssiHistory is empty.
         */
        val newPeak = maxOf(device.rssi, rssiHistory.maxOfOrNull { it.rssi } ?: Int.MIN_VALUE)

        // Gap oltre la soglia: la traccia riparte da adesso, senza
        // contributo alla durata e senza emettere candidati.
        if (observedGap > maxGapMs) {
            // Moving firstSeen to now also makes later largestGap calls ignore history samples
            // older than the restart.
            track.firstSeen = now
            track.lastSeen = maxOf(now, device.lastSeen)
            track.peakRssi = newPeak
            track.movingMs = 0L
            track.sawStationary = !moving
            track.lastObservationAt = now
            return null
        }

        // Se il telefono è fermo prima di aver accumulato movimento, la
        // traccia è marcata come stazionaria.
        if (!legacyAlwaysMoving && track.movingMs == 0L && !moving) track.sawStationary = true

        // Il movingMs già accumulato resta anche se il telefono si ferma dopo.
        if (previousObservation != null && moving) {
            // With observations 30 s apart while moving, each call adds 30_000 ms. Ten such calls
            // reach the 300_000 ms default minimum.
            val clipped = (now - previousObservation).coerceIn(0L, maxGapMs)
            track.movingMs += clipped
        }
        track.lastObservationAt = now
        track.lastSeen = maxOf(track.lastSeen, device.lastSeen)
        track.peakRssi = maxOf(track.peakRssi, newPeak)

        // La durata conteggiata è solo quella in movimento, tranne nel
        // protocollo legacy che usa la durata di presenza.
        val effectiveDurationMs = if (legacyAlwaysMoving) {
            (track.lastSeen - track.firstSeen).coerceAtLeast(0L)
        } else {
            track.movingMs
        }
        if (effectiveDurationMs < minDurationMs) return null

        if (!legacyAlwaysMoving && !allowStationary) {
            // sawStationary only returns to false when a gap restart happens while the phone is
            // moving. So one stationary stretch blocks emission for the rest of the track.
            if (track.sawStationary) return null
            // Troppe tracce attive insieme: nessuna emissione. Attive = sentite entro maxGapMs;
            // le tracce vecchie restano in memoria fino al prune e non contano.
            if (tracks.values.count { now - it.lastSeen <= maxGapMs } > CROWD_MAX) return null
        }

        // Trail grezzo della Sighting.
        val trailM = Geo.pathLengthM(device.gpsTrail)
        if (trailM < minTrailM) return null

        // Quota di campioni vicini (≥ loudDb) sul totale dei campioni.
        val ratio = if (track.totalSamples == 0) 0.0 else track.loudSamples.toDouble() / track.totalSamples.toDouble()
        if (ratio < minLoudRatio) return null

        // "Fermi insieme": telefono fermo e device sentito di recente.
        val heardAgoMs = now - device.lastSeen
        val stopped = stopped(phoneTrail, now) && heardAgoMs <= HEARD_MS

        // Re-emit cap: una traccia non emette più di una volta ogni EMIT_MS.
        val lastEmit = track.lastEmitAt
        /**
         * lastEmitAt is written only when a candidate is returned. Calls rejected earlier do not
         * push the next allowed emission back.
         */
        if (lastEmit != null && now - lastEmit < EMIT_MS) return null
        track.lastEmitAt = now

        return LiveCandidate(device.key, effectiveDurationMs, trailM, track.peakRssi, stopped, fingerprint)
    }

    /**
     * Il telefono è in movimento se ha una fix più recente di [NO_FIX_MS] e
     * negli ultimi [FREE_WINDOW_MS] ha percorso almeno [FREE_MIN_M] metri.
     * Senza fix recente il movimento è negato.
     */
    private fun freeMoving(phoneTrail: List<GpsSample>, now: Long): Boolean {
        // An empty trail counts as not moving, while stopped() treats it as stopped.
        val newest = phoneTrail.maxByOrNull { it.at } ?: return false
        if (now - newest.at >= NO_FIX_MS) return false
        // The range includes both ends, and fixes with a time after now are left out.
        val recent = phoneTrail.filter { it.at in (now - FREE_WINDOW_MS)..now }
        if (recent.size < 2) return false
        return Geo.pathLengthM(recent) >= FREE_MIN_M
    }

    /**
     * Il telefono è considerato fermo se non c'è una fix più recente di
     * [NO_FIX_MS], oppure se la dispersione degli ultimi [STOP_WINDOW_MS]
     * resta sotto [STOP_SPAN_M].
     */
    private fun stopped(phoneTrail: List<GpsSample>, now: Long): Boolean {
        val newest = phoneTrail.maxByOrNull { it.at } ?: return true
        if (now - newest.at >= NO_FIX_MS) return true
        val recent = phoneTrail.filter { it.at in (now - STOP_WINDOW_MS)..now }
        return Geo.spanM(recent) < STOP_SPAN_M
    }

    /** Dimentica la traccia della chiave indicata. */
    fun forget(key: String) { tracks.remove(key) }

    /** Resetta la memoria di tutte le tracce. */
    fun reset() = tracks.clear()

    /** Il più grande gap fra campioni consecutivi a partire da
     *  `trackFirstSeen`. Con meno di due campioni, il gap dal `firstSeen`
     *  della traccia a [Sighting.lastSeen]. */
    private fun largestGap(history: List<RssiSample>, device: Sighting, trackFirstSeen: Long): Long {
        // Samples from before the track's current start are ignored.
        val sorted = history.map { it.at }.filter { it >= trackFirstSeen }.sorted()
        // If the track has just restarted at now, device.lastSeen is usually not later than now,
        // so the result is 0.
        if (sorted.size < 2) return (device.lastSeen - trackFirstSeen).coerceAtLeast(0L)
        var largest = 0L
        for (i in 1 until sorted.size) {
            val gap = sorted[i] - sorted[i - 1]
            if (gap > largest) largest = gap
        }
        return largest
    }

    /**
     * Libera le tracce quando superiamo [MAX_TRACKED]:
     * (1) rimozione per anzianità oltre [TRACK_TTL_MS], (2) rimozione delle
     * meno recenti solo se ancora sopra il cap.
     */
    private fun prune(now: Long) {
        // Below the cap nothing is removed, so tracks older than TRACK_TTL_MS stay until forget or
        // reset.
        if (tracks.size <= MAX_TRACKED) return
        val cutoff = now - TRACK_TTL_MS
        tracks.entries.removeAll { it.value.lastSeen < cutoff }
        if (tracks.size > MAX_TRACKED) {
            // The entries with the oldest lastSeen are removed first, just enough to get back to
            // MAX_TRACKED.
            val drop = tracks.entries.sortedBy { it.value.lastSeen }.take(tracks.size - MAX_TRACKED)
            drop.forEach { tracks.remove(it.key) }
        }
    }

    private companion object {
        /** Finestra su cui si valuta se il telefono è in movimento (ms). */
        const val FREE_WINDOW_MS: Long = 60_000L
        /** Spostamento minimo del telefono nella finestra per dichiararlo
         *  "in movimento" (m). */
        const val FREE_MIN_M: Double = 40.0
        /** Tempo massimo dall'ultimo avvistamento del device per segnalarlo
         *  fermo insieme al telefono (ms). */
        const val HEARD_MS: Long = 30_000L
        const val STOP_WINDOW_MS: Long = 60_000L
        const val STOP_SPAN_M: Double = 20.0

        /** Intervallo minimo fra due emissioni della stessa traccia. */
        const val EMIT_MS: Long = 5L * 60_000L

        /** Età massima dell'ultima fix GPS perché sia considerata attuale (ms). */
        const val NO_FIX_MS: Long = 30_000L

        /** Cap di memoria sul numero totale di tracce. */
        const val MAX_TRACKED: Int = 2048

        /** Numero massimo di tracce attive oltre il quale non si emette. */
        const val CROWD_MAX = 4

        /** Età oltre la quale una traccia viene scartata nel prune (30 min). */
        const val TRACK_TTL_MS: Long = 30L * 60_000L
    }
}
