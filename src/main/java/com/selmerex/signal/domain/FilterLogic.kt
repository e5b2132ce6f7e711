/*
 * Serializable two-value enum holding either AND or OR as a mode.
 */
package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FilterLogic { AND, OR }
