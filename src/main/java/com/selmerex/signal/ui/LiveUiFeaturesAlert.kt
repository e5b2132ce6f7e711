/*
 * Pairs the features with an optional alert so both travel as one value.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.data.apex.ApexAlert
import com.selmerex.signal.data.apex.ApexFeatures

internal object LiveUiFeaturesAlert {
    fun make(features: ApexFeatures, alert: ApexAlert?): Pair<ApexFeatures, ApexAlert?> =
        features to alert
}
