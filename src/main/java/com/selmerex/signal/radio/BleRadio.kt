package com.selmerex.signal.radio

/** Octets en hexadécimal majuscule, sans séparateur. */
private fun ByteArray.toHex(): String =
    joinToString("") { "%02X".format(it) }
