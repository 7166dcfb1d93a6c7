/*
 * Declares exactly two target modes, COPY and MOVE, with no extra data.
 */
package com.torsalio.academy.ui.files

enum class TargetMode { COPY, MOVE }
