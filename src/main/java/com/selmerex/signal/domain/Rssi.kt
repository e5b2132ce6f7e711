package com.selmerex.signal.domain

/** RSSI readings: 0 means "not measured". */
object Rssi {
    fun measured(rssi: Int): Boolean = rssi != 0

    /** [rssi] when measured, else the newest measured sample of [history]; null when none is. */
    fun lastMeasured(rssi: Int, history: List<RssiSample>): Int? =
        if (measured(rssi)) rssi else history.lastOrNull { measured(it.rssi) }?.rssi

    /** "min … max dBm" over the session, from [min]/[max] or, when unset, from [history]. */
    fun sessionRange(min: Int, max: Int, history: List<RssiSample>): String {
        val values = history.map { it.rssi }.filter(::measured)
        val lo = if (measured(min)) min else values.minOrNull()
        val hi = if (measured(max)) max else values.maxOrNull()
        return if (lo == null || hi == null) "—" else "$lo … $hi dBm"
    }
}
