/*
 * Wraps SignatureNotesCard in a column-scoped composable function object, so a list of string
 * pairs can be passed as column content.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

private class SignatureNotes(
    private val notes: List<Pair<String, String>>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer, i: Int) {
        SignatureNotesCard(notes = notes)
    }
}
