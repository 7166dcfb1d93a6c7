package com.torsalio.academy.data.chat

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A chat session; [dshSessionId] is the runtime's id for it, the other options go with each prompt. */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val dshSessionId: String? = null,
    val workspacePath: String? = null,
    val presetId: String? = null,
    val personaId: String? = null,
    val personaEnabled: Boolean? = null,
    val memoryEnabled: Boolean? = null,
    val goal: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
