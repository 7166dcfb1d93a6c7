package com.torsalio.academy.ui.settings

import android.app.Application
import com.torsalio.academy.data.model.readDshCredentialsFile
import com.torsalio.academy.runtime.RuntimeExtractor
import java.io.File

/** Read a provider API key by its reference from dsh-credentials.yaml. Returns null if not found. */
internal fun readProviderApiKeyFromFile(viewModel: ModelManageViewModel, ref: String): String? {
    // The credentials file is read again on every call; nothing is cached.
    val credFile = File(RuntimeExtractor.appConfigDir(viewModel.getApplication<Application>()), "dsh-credentials.yaml")
    // Null when the file has no entry for ref.
    return readDshCredentialsFile(credFile)[ref]
}
