/*
 * Wraps a bound reference to SignalViewModel.acceptDisclaimer as a no-argument function; invoking
 * it casts the target to SignalViewModel and calls that method.
 */
package com.selmerex.signal.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AcceptDisclaimerAction(target: Any?) :
    FunctionReferenceImpl(0, target, SignalViewModel::class.java, "acceptDisclaimer", "acceptDisclaimer()V", 0),
    Function0<Any?> {

    override fun invoke() {
        callReceiver()
    }

    fun callReceiver() {
        (receiver as SignalViewModel).acceptDisclaimer()
    }
}
