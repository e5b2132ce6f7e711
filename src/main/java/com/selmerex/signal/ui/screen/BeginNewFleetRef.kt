/*
 * Wraps SignalViewModel.beginNewFleet as a zero-argument function reference, so invoking this
 * object calls beginNewFleet on the receiver it was built with.
 */
package com.selmerex.signal.ui.screen

import com.selmerex.signal.ui.SignalViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class BeginNewFleetRef(
    receiver: SignalViewModel,
) : Function0<Any?>, FunctionReferenceImpl(0, receiver, SignalViewModel::class.java, "beginNewFleet", "beginNewFleet()V", 0) {
    override fun invoke() {
        (receiver as SignalViewModel).beginNewFleet()
    }

}
