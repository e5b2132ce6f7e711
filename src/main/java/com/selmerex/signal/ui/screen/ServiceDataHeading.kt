package com.selmerex.signal.ui.screen

import com.selmerex.signal.domain.DeviceExplain
import com.selmerex.signal.domain.ServiceDataRecord

/** Heading of a service-data row: "Service data FEAA (Eddystone beacon)". */
fun serviceDataHeading(svc: ServiceDataRecord): String =
    "Service data ${svc.uuid}" + (DeviceExplain.uuidGloss(svc.uuid)?.let { " ($it)" } ?: "")
