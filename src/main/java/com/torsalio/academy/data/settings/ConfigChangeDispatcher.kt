/*
 * Routes file-change notices to subscribers by bare file name.
 */
package com.torsalio.academy.data.settings

import java.util.concurrent.CopyOnWriteArrayList

/** 文件名 → 订阅者；线程安全（FileObserver 在自己的线程上 dispatch）。 */
class ConfigChangeDispatcher {
    /**
     * Copy-on-write iteration works on a snapshot, so a callback may subscribe or unsubscribe
     * during dispatch.
     */
    private val listeners = CopyOnWriteArrayList<Pair<String, () -> Unit>>()

    val size: Int get() = listeners.size

    /** 订阅 [fileName]；返回的 lambda 取消这次订阅。 */
    fun add(fileName: String, onChange: () -> Unit): () -> Unit {
        val entry = fileName to onChange
        listeners.add(entry)
        // Removes by pair equality, so subscribing the same lambda twice to one file needs two
        // removals.
        return { listeners.remove(entry) }
    }

    fun dispatch(path: String) {
        val name = path.substringAfterLast('/')
        // Callbacks run synchronously on the dispatching thread, in subscription order;
        // /x/appconfig/theme.json matches theme.json.
        for ((fileName, onChange) in listeners) if (fileName == name) onChange()
    }
}
