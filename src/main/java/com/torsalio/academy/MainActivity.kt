/*
 * Starts the Compose UI: it turns on edge-to-edge drawing, then shows MainScreen inside the app
 * theme and passes it the settings repository held by the application object.
 */
package com.torsalio.academy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.torsalio.academy.ui.MainScreen
import com.torsalio.academy.ui.theme.MeowAcademyTheme

/** Launcher activity: the app theme around the three-tab main screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The cast only works when the manifest names MeowAcademyApp as the application class.
            MeowAcademyTheme { MainScreen((application as MeowAcademyApp).settingsRepository) }
        }
    }
}
