/*
 * Serializes byte order as the lowercase names "le" or "be" instead of the constant names.
 */
package com.selmerex.signal.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Multi-byte integer byte order. */
@Serializable public enum class DecodeEndian {
    @SerialName("le")
    LE,

    @SerialName("be")
    BE
}
