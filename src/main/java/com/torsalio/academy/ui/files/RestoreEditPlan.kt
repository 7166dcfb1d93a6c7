package com.torsalio.academy.ui.files

/** [Restore] carries the target scroll and cursor positions; [Clear] carries none. */
sealed class RestoreEditPlan {
    data class Restore(val targetScroll: Int, val targetCursor: Int) : RestoreEditPlan()
    data object Clear : RestoreEditPlan()
}
