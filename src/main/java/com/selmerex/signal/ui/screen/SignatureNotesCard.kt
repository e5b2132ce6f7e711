package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The signatures a radio matched and what they say about it, as (name, note) rows in a card. */
@Composable
fun SignatureNotesCard(notes: List<Pair<String, String>>) {
    Card(Modifier.fillMaxWidth().padding(top = 16.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text("Signatures", style = MaterialTheme.typography.titleMedium)
            for ((name, note) in notes) {
                Meta(key = name, detail = note)
            }
        }
    }
}
