package com.torsalio.academy.chat

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.chat.SessionEntity
import com.torsalio.academy.ui.chat.ChatScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w600dp-h900dp")
class DbgTest {
    val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain = withComponentActivity(rule)
    private val app = ApplicationProvider.getApplicationContext<MeowAcademyApp>()
    @Test fun dbg() {
        val dao = app.database.chatDao()
        runBlocking { dao.insertSession(SessionEntity(title = "丁")) }
        println("DBG sessions=" + runBlocking { dao.sessions().first() })
        rule.setContent { ChatScreen(bottomPad = 0.dp, imeZoom = 0f) }
        val t0 = System.currentTimeMillis()
        try { rule.waitUntil(15000) { rule.onAllNodes(androidx.compose.ui.test.hasText("丁", substring = true)).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println("DBG timeout") }
        println("DBG waited " + (System.currentTimeMillis() - t0))
        println("DBG state=" + app.rpc.state.value)
        println(rule.onRoot(useUnmergedTree = false).printToString())
    }
}
