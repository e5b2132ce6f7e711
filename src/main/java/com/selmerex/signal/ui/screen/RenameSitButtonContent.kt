package com.selmerex.signal.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selmerex.signal.ui.SignalViewModel

/**
 * Confirm button for renaming a sit: closes the rename prompt and hands the
 * drafted name to the view model.
 */
internal class RenameSitButtonContent(
    private val vm: SignalViewModel,
    private val renaming: String,
    private val renameSitId: MutableState<String?>,
    private val renameDraft: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The sit id comes from `renaming`, not `renameSitId`, so closing the prompt first still
        // renames that sit, using the draft as read at click time.
        TextButton(
            onClick = {
                renameSitId.value = null
                vm.renameSit(renaming, renameDraft.value)
            },
            content = { Text("Rename") },
        )
    }
}
