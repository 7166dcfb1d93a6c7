package com.torsalio.academy.data.settings

/** UI theme config. */
data class ThemeConfig(
    val seed: String? = null,
    val overrides: Map<String, String> = emptyMap(),
    val backgrounds: BackgroundsConfig = BackgroundsConfig(),
    val components: ComponentsConfig = ComponentsConfig()
)
