package com.torsalio.academy.data.settings

import kotlinx.serialization.Serializable

/** UI theme config. */
@Serializable
data class ThemeConfig(
    val seed: String? = null,
    val overrides: Map<String, String> = emptyMap(),
    val backgrounds: BackgroundsConfig = BackgroundsConfig(),
    val components: ComponentsConfig = ComponentsConfig()
)
