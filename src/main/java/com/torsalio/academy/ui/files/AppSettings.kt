package com.torsalio.academy.ui.files

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** The context FilesScreen reads its content resolver from. */
val LocalAppContext: ProvidableCompositionLocal<Context> get() = LocalContext

/** File-browser settings: all-files access, the permission banner and the usage mode. */
object AppSettings {
    internal lateinit var app: Context
    private val prefs get() = app.getSharedPreferences("files", Context.MODE_PRIVATE)

    /** Whether the app may read and write all of shared storage. */
    var isFilesPermissionEnabled by mutableStateOf(false)

    /** Set once the user chose to ignore the permission banner for good. */
    var isFilesPermissionBannerHidden by mutableStateOf(false)

    /** "beginner" shows cards only and hides the advanced actions. */
    var usageMode = "standard"

    internal fun init(context: Context) {
        app = context.applicationContext
        isFilesPermissionEnabled = hasAllFilesAccess()
        isFilesPermissionBannerHidden = prefs.getBoolean("permission_banner_hidden", false)
    }

    internal fun hasAllFilesAccess(): Boolean =
        // Without a mounted shared storage the check throws: then there is no access.
        if (isAndroid11Plus()) runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
        else ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    internal fun hideBannerForever() {
        isFilesPermissionBannerHidden = true
        prefs.edit().putBoolean("permission_banner_hidden", true).apply()
    }
}

fun isAndroid11Plus(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

/** Re-reads the access, e.g. when the user comes back from the system settings page. */
fun rememberFilesPermissionAfterGrant() {
    AppSettings.isFilesPermissionEnabled = AppSettings.hasAllFilesAccess()
}

fun setFilesPermissionBannerHiddenForever() = AppSettings.hideBannerForever()

/** Opens the system page that grants all-files access (the app's details page before Android 11). */
fun requestManageAllFilesPermission() {
    val app = AppSettings.app
    val action = if (isAndroid11Plus()) Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION else Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    app.startActivity(Intent(action, Uri.parse("package:${app.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
