/*
 * Holds the process-wide services as lazy singletons, so each one is built on first use. onCreate
 * starts the LaTeX renderer, the appconfig file watcher, the runtime process and the resident
 * watcher, in that order. ConfigFileRepository turns one appconfig file into a StateFlow: it
 * parses the file once when built, then again each time the watcher reports a change to that file
 * name.
 */
package com.torsalio.academy

import android.app.Application
import androidx.room.Room
import com.torsalio.academy.data.chat.ChatDatabase
import com.torsalio.academy.data.model.PersonaCatalogRepository
import com.torsalio.academy.data.settings.AppConfigWatcher
import com.torsalio.academy.data.settings.SettingsRepository
import com.torsalio.academy.data.settings.parseMarkdownConfigFile
import com.torsalio.academy.data.settings.parseThemeConfig
import com.torsalio.academy.rpc.DshRpcClient
import com.torsalio.academy.runtime.RuntimeExtractor
import com.torsalio.academy.ui.settings.ResidentWatcher
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.noties.jlatexmath.JLatexMathAndroid

/** 应用入口：持有设置、运行时客户端、聊天数据库与 appconfig/ 配置，并启动运行时。 */
class MeowAcademyApp : Application() {
    val settingsRepository by lazy { SettingsRepository(this) }
    val rpc by lazy { DshRpcClient(this) }
    /**
     * Room builds the ChatDatabase implementation over the file chat.db in the app's database
     * folder.
     */
    val database by lazy { Room.databaseBuilder(this, ChatDatabase::class.java, "chat.db").build() }
    val configWatcher by lazy { AppConfigWatcher(this) }
    /**
     * Each config repository registers its watcher listener only when first accessed, so a change
     * made before then is simply picked up by that first read.
     */
    val markdownConfigRepository by lazy { ConfigFileRepository("markdown.json", ::parseMarkdownConfigFile) }
    val themeConfigRepository by lazy { ConfigFileRepository("theme.json", ::parseThemeConfig) }
    val personaCatalog by lazy { PersonaCatalogRepository(this, rpc) }

    override fun onCreate() {
        super.onCreate()
        JLatexMathAndroid.init(this)
        configWatcher.start()
        rpc.start()
        ResidentWatcher(this).start()
    }

    /** appconfig/[fileName] 解析后的内容；文件变化时经 [configWatcher] 重新读取（文件不存在时取默认值）。 */
    inner class ConfigFileRepository<T>(fileName: String, private val parse: (String?) -> T) {
        private val file = File(RuntimeExtractor.appConfigDir(this@MeowAcademyApp), fileName)
        /**
         * This is initialised before the init block runs, so the listener below always has a flow
         * to write into.
         */
        private val _config = MutableStateFlow(load())
        val config: StateFlow<T> = _config

        init {
            configWatcher.addListener(fileName) { _config.value = load() }
        }

        /**
         * Any read error, not only a missing file, reaches parse as null.
         */
        private fun load(): T = parse(runCatching { file.readText() }.getOrNull())
    }
}
