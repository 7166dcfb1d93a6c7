/*
 * Turns the chat screen's state holders, context and view model into the plain values and
 * callbacks that ChatTopBar takes. Each State is read through .value during composition, so
 * changes to the current session, default workspace, default preset or preset catalog recompose
 * the bar. User actions go back through lambdas that call the view model, the drawer or the
 * dashboard flag.
 */
package com.torsalio.academy.ui.chat

import android.content.Context

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.torsalio.academy.data.chat.SessionEntity
import com.torsalio.academy.data.model.PresetEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ChatDetailTopBarContent(
    currentId: Long?,
    currentTitle: String?,
    personaName: String?,
    context: Context,
    vm: ChatViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    dashboardOpen: MutableState<Boolean>,
    currentSession: State<SessionEntity?>,
    defaultWorkspacePath: State<String>,
    defaultPreset: State<String>,
    presetCatalog: State<List<PresetEntry>>,
) {
    ChatTopBar(
        sessionId = currentId,
        title = currentTitle,
        workspacePath = currentSession.value?.workspacePath,
        defaultWorkspacePath = defaultWorkspacePath.value,
        presetId = currentSession.value?.presetId,
        defaultPresetId = defaultPreset.value,
        presetCatalog = presetCatalog.value,
        personaName = personaName,
        appFilesPath = context.filesDir.absolutePath,
        onRenameSession = vm::renameSession,
        onOpenDrawer = { scope.launch { drawerState.open() } },
        onOpenDashboard = { dashboardOpen.value = true },
        onNewSession = { vm.newSession() },
    )
}
