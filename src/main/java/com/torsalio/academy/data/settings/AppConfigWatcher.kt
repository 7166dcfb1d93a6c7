/*
 * Watches the app config directory with a single FileObserver and passes the name of each changed
 * file to a dispatcher holding per-file listeners. start registers the observer once, stop
 * detaches it, and listeners added through addListener are kept across stop, so they fire again
 * after the next start. All three entry points are synchronized on the instance.
 */
package com.torsalio.academy.data.settings

import android.content.Context
import android.os.FileObserver
import android.util.Log
import com.torsalio.academy.runtime.RuntimeExtractor

/**
 * watch appconfig/ 目录，把文件变化按文件名交给 [ConfigChangeDispatcher] 分发给订阅者。
 *
 * 所有订阅共用同一个 FileObserver。
 */
class AppConfigWatcher(private val context: Context) {
    private companion object {
        const val TAG = "AppConfigWatcher"
        const val WATCH_MASK =
            FileObserver.MODIFY or FileObserver.MOVED_TO or FileObserver.CREATE or FileObserver.DELETE
    }

    private var observer: FileObserver? = null

    /** 文件名 → 订阅者。 */
    private val dispatcher = ConfigChangeDispatcher()

    @Synchronized
    fun start() {
        // A second start while already watching returns here, so no duplicate observer is created.
        if (observer != null) return
        val dir = RuntimeExtractor.appConfigDir(context)
        val obs = object : FileObserver(dir.absolutePath, WATCH_MASK) {
            override fun onEvent(event: Int, path: String?) {
                if (path == null) return
                // Ignores events whose bits share none with WATCH_MASK.
                if ((event and WATCH_MASK) == 0) return
                Log.d(TAG, "onEvent event=$event path=$path")
                dispatcher.dispatch(path)
            }
        }
        obs.startWatching()
        observer = obs
        Log.d(TAG, "appconfig/ 共享 watch 已注册：${dir.absolutePath}（listeners=${dispatcher.size}）")
    }

    /** 订阅 [fileName] 的变化，返回 [ConfigChangeDispatcher.add] 给出的 lambda。 */
    @Synchronized
    fun addListener(fileName: String, onChange: () -> Unit): () -> Unit {
        return dispatcher.add(fileName, onChange)
    }

    @Synchronized
    fun stop() {
        observer?.stopWatching()
        observer = null
        // dispatcher 中的订阅保留：再次 start 后回调依然生效
    }
}
