/*
 * Finds the sighting for a device key, first in the live device list and then in the held
 * selection. It then asks SignatureCandidates.assessFamily for that sighting's family hint, using
 * the logged radios and the configured fleets.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.FamilyVerdict
import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SignatureCandidates
import com.selmerex.signal.domain.SignatureFamilyHint

internal class FamilyHintLookup {
  suspend operator fun invoke(
    deviceKey: String?,
    selected: Sighting?,
    devices: List<Sighting>,
    familyLog: FamilyLogSnap,
    config: PersistedConfig,
  ): SignatureFamilyHint? {
    val key = deviceKey ?: return null
    val sighting =
      devices.firstOrNull { it.key == key }
        ?: selected?.takeIf { it.key == key }
        ?: return null
    val hint = familyLog.let { snap ->
      SignatureCandidates.assessFamily(
        sighting,
        devices,
        snap.radios,
        config.fleets,
      )
    }
    // A SINGLE verdict is held back as null until the family log has loaded. Every other verdict
    // is returned as is.
    return if (!familyLog.loaded && hint.verdict == FamilyVerdict.SINGLE) null else hint
  }
}
