/*
 * Fetches catalog text from CatalogRemote, sending a fixed user-agent string.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.data.CatalogRemote

internal fun fetchCatalogText(): String = CatalogRemote.fetch(userAgent = "SELMEREX Signal/1.0.18")
