/*
 * Observes the whole-process lifecycle and stops or restarts the runtime connection as the app
 * moves to the background or foreground, according to the resident mode setting. At most one stop
 * job is pending at a time, because every stop and start event cancels the previous one.
 */
package com.torsalio.academy.ui.settings

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.torsalio.academy.MeowAcademyApp
import com.torsalio.academy.data.settings.ResidentMode
import com.torsalio.academy.rpc.ConnState
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 常驻模式：应用退到后台时按设置处理运行时。
 * OFF 立即停止；TIMED 过 residentMinutes 分钟后停止；ALWAYS 保持。回到前台时运行时若已断开
 * （被本类或「停止服务」停掉）则重新启动。
 * 由 MeowAcademyApp.onCreate 调用 ResidentWatcher(this).start()。
 */
class ResidentWatcher(private val app: MeowAcademyApp) : DefaultLifecycleObserver {
    private val scope = MainScope()
    private var pending: Job? = null

    fun start() = ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    override fun onStop(owner: LifecycleOwner) {
        pending?.cancel()
        pending = scope.launch {
            val settings = app.settingsRepository
            when (settings.residentMode.first()) {
                ResidentMode.ALWAYS -> return@launch
                // Minutes are converted to milliseconds; for example, 15 gives 900000 ms.
                // Returning to the foreground cancels the delay before stop runs.
                ResidentMode.TIMED -> delay(settings.residentMinutes.first() * 60_000L)
                ResidentMode.OFF -> Unit
            }
            app.rpc.stop()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        pending?.cancel()
        // Only a fully disconnected runtime is restarted.
        if (app.rpc.state.value == ConnState.DISCONNECTED) app.rpc.start()
    }
}
