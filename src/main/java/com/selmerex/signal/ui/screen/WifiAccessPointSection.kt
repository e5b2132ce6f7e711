/*
 * Shows access point security, supported rates and the capability string as rows, and skips any
 * fact that is null.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.DeviceExplain
import com.selmerex.signal.domain.RadioFacts

/** Wi-Fi access point facts: security, supported rates and capability string. */
internal class WifiAccessPointSection(private val facts: RadioFacts) {

    @Composable
    fun ColumnScope.Content() {
        Section("Wi-Fi access point")
        facts.security?.let { s ->
            Meta("Encryption / login", DeviceExplain.wifiSecurityExplain(s))
            // The explanation row appears whenever the security string is non-null, even if it is
            // blank, but the raw row needs a non-blank string.
            if (s.isNotBlank()) Meta("Security string", s, mono = true)
        }
        facts.supportedRates?.let { rates ->
            Meta("Supported rates", "$rates Mbps  (* = required basic rate)")
        }
        // The capability row is hidden when it is blank or identical to the security string, so
        // the same text is never shown twice.
        facts.capabilities
            ?.takeIf { it.isNotBlank() && it != facts.security }
            ?.let { cap -> Meta("Capability string", cap, mono = true) }
    }
}
