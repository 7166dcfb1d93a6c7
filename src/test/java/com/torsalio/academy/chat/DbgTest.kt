package com.torsalio.academy.chat

import androidx.test.core.app.ApplicationProvider
import com.torsalio.academy.MeowAcademyApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DbgTest {
    private val app = ApplicationProvider.getApplicationContext<MeowAcademyApp>()
    @Test fun dbg() {
        val s = app.settingsRepository
        runBlocking {
            println("DBG ws " + withTimeoutOrNull(3000) { s.workspacePath.first() })
            println("DBG preset " + withTimeoutOrNull(3000) { s.defaultPreset.first() })
            println("DBG persona " + withTimeoutOrNull(3000) { s.defaultPersonaId.first() })
            println("DBG pe " + withTimeoutOrNull(3000) { s.personaEnabled.first() })
            println("DBG me " + withTimeoutOrNull(3000) { s.memoryEnabled.first() })
        }
    }
}
