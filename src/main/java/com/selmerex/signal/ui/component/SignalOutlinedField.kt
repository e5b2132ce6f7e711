/*
 * Turns string arguments into the text slots of a Material 3 outlined field; the field keeps no
 * text of its own, so the caller must feed each change back into value.
 */
package com.selmerex.signal.ui.component

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A single-line outlined text field; label, placeholder and supporting text are plain strings. */
@Composable
fun SignalOutlinedField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    supportingText: String? = null,
) {
    // A null placeholder or supporting text becomes a null slot, so that area is left out rather
    // than shown empty.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        supportingText = supportingText?.let { { Text(it) } },
        singleLine = true,
    )
}
