package com.selmerex.signal.domain

/** The radio a [Sighting] was heard on. */
enum class RadioKind { WIFI, BLE }
