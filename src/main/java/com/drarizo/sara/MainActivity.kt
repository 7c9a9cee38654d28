package com.drarizo.sara

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SaraRoot owns the theme, the settings state and the launch overlay.
        setContent {
            SaraRoot()
        }
    }
}
