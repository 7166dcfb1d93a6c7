package com.torsalio.academy.data.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One message of a session; an assistant turn keeps its content in [segmentsJson]. */
@Entity(tableName = "messages", indices = [Index("sessionId")])
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    /** "user" or "assistant". */
    val role: String,
    val text: String,
    @ColumnInfo(name = "segments_json") val segmentsJson: String? = null,
    val status: MessageStatus = MessageStatus.DONE,
    val createdAt: Long = System.currentTimeMillis(),
)
