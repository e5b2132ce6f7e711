package com.selmerex.signal.pro

/** User-declared vs learned. */
enum class PlaceKind { DECLARED, LEARNED }
