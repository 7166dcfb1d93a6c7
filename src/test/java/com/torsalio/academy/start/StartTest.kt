/*
 * Launches MainActivity on a stored default tab and checks bottom-bar switching, and that a
 * terminal opened from the files screen runs in that screen's current folder. launch writes the
 * home tab to the repository before starting the activity. tab matches a label only on nodes with
 * the Tab role, so other text with the same words is ignored.
 */
package com.torsalio.academy.start

import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torsalio.academy.MainActivity
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.settings.HomeTab
import com.torsalio.academy.ui.files.FilesViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(home: HomeTab): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<MeowAcademyApp>()
        runBlocking { app.settingsRepository.setDefaultHome(home) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Test fun opensOnStoredDefaultTabAndBottomBarSwitches() {
        launch(HomeTab.FILES)
        // 文件管理 on screen shows the files home has composed; after switching to settings it must be
        // gone.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("文件管理").fetchSemanticsNodes().isNotEmpty() }
        tab("文件").assertIsSelected()
        tab("设置").performClick()
        tab("设置").assertIsSelected()
        rule.onNodeWithText("文件管理").assertDoesNotExist()
        tab("聊天").performClick()
        tab("聊天").assertIsSelected()
    }

    @Test fun terminalRunsInTheFolderItWasOpenedIn() {
        val scenario = launch(HomeTab.FILES)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("文件管理").fetchSemanticsNodes().isNotEmpty() }
        var dir = ""
        // The current path is read from the FilesViewModel scoped to this activity, before the
        // terminal opens.
        scenario.onActivity { dir = ViewModelProvider(it)[FilesViewModel::class.java].uiState.value.currentPath }
        rule.onNodeWithContentDescription("终端").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("pwd")
        rule.onNodeWithContentDescription("执行").performClick()
        // pwd prints a resolved path, so the expected text is the folder's canonical form;
        // otherwise a path through a symbolic link would not match.
        val expected = File(dir).canonicalPath
        rule.waitUntil(10_000) { rule.onAllNodesWithText(expected, substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("返回").performClick()
        // Going back from the terminal returns to the files screen it was opened from.
        rule.onNodeWithText("文件管理").assertExists()
    }
}
