package com.selmerex.signal.domain

/** Hex text as upper-case byte pairs split by spaces: "0a1b2c" gives "0A 1B 2C". */
fun hexSpaced(hex: String): String =
    hex.filter { !it.isWhitespace() }.uppercase().chunked(2).joinToString(" ")
