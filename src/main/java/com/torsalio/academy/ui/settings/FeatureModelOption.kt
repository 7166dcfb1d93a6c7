/*
 * Holds a provider and model choice, plus a display label.
 */
package com.torsalio.academy.ui.settings

data class FeatureModelOption(
    val provider: String,
    val providerLabel: String,
    val model: String,
) {
    /**
     * Recomputed on each read, e.g. providerLabel "A", model "m" gives "A · m".
     */
    val label: String get() = "$providerLabel · $model"
}
