/*
 * Wraps SignatureNotesCard in a column-scoped composable function object, so a list of string
 * pairs can be passed as column content.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SignatureNotes(
    private val notes: List<Pair<String, String>>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        SignatureNotesCard(notes = notes)
    }
}
