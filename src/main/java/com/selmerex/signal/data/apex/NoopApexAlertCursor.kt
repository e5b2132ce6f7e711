/*
 * Reports no stored version for any client and ignores every write, so each lookup returns null.
 */
package com.selmerex.signal.data.apex

/** An alert cursor that remembers nothing. */
public object NoopApexAlertCursor : ApexAlertCursor {
    override fun lastVersion(clientId: String): Long? = null

    override fun setVersion(clientId: String, version: Long) = Unit

    override fun setLatest(clientId: String, alert: ApexAlert?) = Unit
}
