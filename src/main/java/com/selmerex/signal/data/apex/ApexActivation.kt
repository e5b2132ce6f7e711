/*
 * Serializable activation reply that maps the JSON key client_id to clientId, next to the token
 * and config.
 */
package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Activation response. The token is masked in [toString].
 */
@Serializable
data class ApexActivation(
    val token: String,
    @SerialName("client_id") val clientId: String,
    val config: ApexConfig,
) {
    /**
     * Overrides the generated data-class toString, which would print every property, including
     * token.
     */
    override fun toString(): String =
        "ApexActivation(token=***, clientId=$clientId, config=$config)"
}
