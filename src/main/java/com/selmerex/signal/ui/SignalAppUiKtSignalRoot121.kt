/*
 * Bound no-argument reference to ProViewModel.retryStartup; invoking it casts the target to
 * ProViewModel and runs that method on it.
 */
package com.selmerex.signal.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SignalAppUiKtSignalRoot121(target: Any?) :
    FunctionReferenceImpl(0, target, ProViewModel::class.java, "retryStartup", "retryStartup()V", 0),
    Function0<Any?> {

    override fun invoke() {
        callReceiver()
    }

    fun callReceiver() {
        (receiver as ProViewModel).retryStartup()
    }
}
