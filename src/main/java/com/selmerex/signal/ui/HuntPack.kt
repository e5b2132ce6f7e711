package com.selmerex.signal.ui

import com.selmerex.signal.domain.RssiSample

/** Packs the hunt inputs into one array, in a fixed order. */
internal object HuntPack {
    /**
     * Index order 0 key, 1 expires, 2 alerts, 3 history must match HuntUiFactory.build.
     */
    fun pack(
        key: String?,
        expires: Long,
        alerts: Int,
        history: List<RssiSample>,
    ): Array<Any?> = arrayOf(key, expires, alerts, history)
}
