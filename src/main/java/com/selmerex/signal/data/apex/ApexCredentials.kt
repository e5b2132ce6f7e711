package com.selmerex.signal.data.apex

/**
 * The credentials of a paired activation.
 *
 * [toString] masks the token so the bearer token is never printed, so the default
 * data-class rendering is overridden.
 */
data class ApexCredentials(
    val token: String,
    val clientId: String,
    val baseUrl: String,
) {
    /**
     * Only the string form hides the token; equals, hashCode and copy still use the real value.
     */
    override fun toString(): String = "ApexCredentials(token=***, clientId=$clientId, baseUrl=$baseUrl)"
}
