/*
 * Returns the whole reference-to-key map parsed from the credentials file in the app config
 * directory, without filtering.
 */
package com.torsalio.academy.ui.settings

import android.app.Application
import com.torsalio.academy.data.model.readDshCredentialsFile
import com.torsalio.academy.runtime.RuntimeExtractor
import java.io.File

/** Read all runtime API keys from dsh-credentials.yaml. */
internal fun readRuntimeFileKeys(viewModel: ModelManageViewModel): Map<String, String> {
    // Same path that readProviderApiKeyFromFile reads, so both see the same keys.
    val credFile = File(RuntimeExtractor.appConfigDir(viewModel.getApplication<Application>()), "dsh-credentials.yaml")
    return readDshCredentialsFile(credFile)
}
