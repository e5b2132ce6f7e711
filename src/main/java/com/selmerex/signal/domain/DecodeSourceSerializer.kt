package com.selmerex.signal.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer for [DecodeSource]. Unknown/unrecognised strings deserialise to
 * [DecodeSource.UNSUPPORTED] instead of throwing.
 */
public object DecodeSourceSerializer : KSerializer<DecodeSource> {
    /**
     * Declared as a primitive string, so the value is written as a bare string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DecodeSource", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DecodeSource): Unit =
        encoder.encodeString(
            when (value) {
                DecodeSource.MANUFACTURER_DATA -> "manufacturerData"
                DecodeSource.SERVICE_DATA -> "serviceData"
                // Any other string reads back as UNSUPPORTED, so it survives a round trip.
                DecodeSource.UNSUPPORTED -> "unsupported"
            },
        )

    /**
     * Matching is exact and case-sensitive: "ServiceData" becomes UNSUPPORTED.
     */
    override fun deserialize(decoder: Decoder): DecodeSource =
        when (decoder.decodeString()) {
            "manufacturerData" -> DecodeSource.MANUFACTURER_DATA
            "serviceData" -> DecodeSource.SERVICE_DATA
            else -> DecodeSource.UNSUPPORTED // catch-all for unknown values
        }
}
