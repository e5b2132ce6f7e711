package com.selmerex.signal.data.apex

/**
 * Sealed, so an exhaustive when must handle every case. Only Network carries a cause, and messages
 * are fixed text with no server detail. The object cases are shared singletons, while Redirect and
 * Server compare equal only when their status matches.
 */
sealed class ApexError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The device is not authorized. */
    object Unauthorized : ApexError("the device is not authorized")

    /** The activation code is invalid, expired or already used. */
    object InvalidCode : ApexError("the activation code is invalid, expired or already used")

    /** The server is rate limiting requests. */
    object RateLimited : ApexError("the server is rate limiting requests")

    /** The server could not be reached. */
    class Network(cause: Throwable? = null) : ApexError("the Apex server could not be reached", cause)

    /** The server redirected the request; the redirect status is kept. */
    data class Redirect(val status: Int) : ApexError("the Apex server redirected the request")

    /** The device is not permitted to use the requested resource. */
    object Forbidden : ApexError("the device is not permitted to use this Apex resource")

    /** The server rejected the request. */
    object BadRequest : ApexError("the Apex server rejected the request")

    /** The server answered, but not in the expected shape. */
    object Malformed : ApexError("the Apex server returned a malformed response")

    /** The server answered with an error status. */
    data class Server(val status: Int) : ApexError("the Apex server returned an error")
}
