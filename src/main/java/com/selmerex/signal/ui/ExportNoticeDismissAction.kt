/*
 * Bound no-argument reference to SignalViewModel.consumeExportNotice; invoke casts the stored
 * target to SignalViewModel, so a target of any other type throws ClassCastException.
 */
package com.selmerex.signal.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExportNoticeDismissAction(target: Any?) :
    FunctionReferenceImpl(0, target, SignalViewModel::class.java, "consumeExportNotice", "consumeExportNotice()V", 0),
    Function0<Any?> {

    override fun invoke() {
        callReceiver()
    }

    fun callReceiver() {
        (receiver as SignalViewModel).consumeExportNotice()
    }
}
