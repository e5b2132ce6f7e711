package com.selmerex.signal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.selmerex.signal.ui.SignalRoot
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.theme.SignalTheme

/** The launcher activity: hosts the gates and the shell. */
class MainActivity : ComponentActivity() {

    private val vm: SignalViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SignalTheme(true, false) {
                SignalRoot(vm)
            }
        }
    }
}
