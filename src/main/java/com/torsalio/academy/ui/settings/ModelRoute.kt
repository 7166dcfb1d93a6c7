package com.torsalio.academy.ui.settings

/** Navigation routes for the model settings screens. */
internal sealed interface ModelRoute {
    data object List : ModelRoute
    /**
     * isNew defaults to false, so an existing provider needs only its key.
     */
    data class Detail(val provider: String, val isNew: Boolean = false) : ModelRoute
}
