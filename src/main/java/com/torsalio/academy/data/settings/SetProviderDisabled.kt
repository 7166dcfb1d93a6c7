/*
 * Adds one provider to, or removes it from, the disabled-provider string-set preference.
 */
package com.torsalio.academy.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** 将某个 provider 加入或移出禁用集合。 */
internal fun MutablePreferences.setProviderDisabled(disabled: Boolean, provider: String) {
    // An absent set counts as empty; adding a duplicate or removing a missing name changes
    // nothing.
    val current = this[SettingsRepository.Keys.DISABLED_PROVIDERS].orEmpty()
    val next = if (disabled) current + provider else current - provider
    this[SettingsRepository.Keys.DISABLED_PROVIDERS] = next
}
