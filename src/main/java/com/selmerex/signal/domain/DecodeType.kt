/*
 * Names the typed field decodes, each serialized by its lowercase short name, such as "u16" for
 * U16, not by its constant name.
 */
package com.selmerex.signal.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Typed field decode. */
@Serializable public enum class DecodeType {
    @SerialName("u8")
    U8,

    @SerialName("i8")
    I8,

    @SerialName("u16")
    U16,

    @SerialName("i16")
    I16,

    @SerialName("u24")
    U24,

    @SerialName("u32")
    U32,

    @SerialName("i32")
    I32,

    @SerialName("f32")
    F32,

    @SerialName("bits")
    BITS,

    @SerialName("utf8")
    UTF8,

    @SerialName("hex")
    HEX,

    @SerialName("mac")
    MAC,

    /**
     * No catch-all constant follows BOOL, so any unlisted name fails to decode.
     */
    @SerialName("bool")
    BOOL,
}
