package com.torsalio.academy.runtime

import android.content.Context
import java.io.File

/** 把 assets/runtime/ 里随包发布的运行时解压到应用存储，并放好默认的 appconfig/ 文件。 */
object RuntimeExtractor {
    /** appconfig/ 目录（运行时与应用共用的配置目录），不存在时创建。 */
    fun appConfigDir(context: Context): File = File(context.filesDir, "appconfig").apply { mkdirs() }

    /** 解压运行时并返回其可执行文件；只在首次安装或包内副本变化时写入。 */
    fun extract(context: Context): File {
        val dir = File(context.filesDir, "runtime").apply { mkdirs() }
        for (name in listOf("dsh", "catalog.json")) {
            val bytes = context.assets.open("runtime/$name").use { it.readBytes() }
            val target = File(dir, name)
            if (!target.isFile || !target.readBytes().contentEquals(bytes)) target.writeBytes(bytes)
        }
        // Default provider list; from then on it belongs to the user and the runtime.
        val providers = File(appConfigDir(context), "providers.json")
        if (!providers.exists()) context.assets.open("runtime/providers.json").use { providers.writeBytes(it.readBytes()) }
        return File(dir, "dsh").apply { setExecutable(true) }
    }
}
