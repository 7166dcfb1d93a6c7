/*
 * Room DAO over the sessions and messages tables: Flow queries emit again whenever a table they
 * read changes, and suspend calls run a single lookup or write. Sessions and messages are linked
 * only by sessionId, so deleteSession removes both inside one transaction.
 */
package com.torsalio.academy.data.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ChatDao {
    /** Newest activity first. */
    @Query("SELECT * FROM sessions ORDER BY updatedAt DESC, id DESC")
    abstract fun sessions(): Flow<List<SessionEntity>>

    /**
     * Emits null while no row has this id, for example after the session is deleted.
     */
    @Query("SELECT * FROM sessions WHERE id = :id")
    abstract fun session(id: Long): Flow<SessionEntity?>

    /**
     * One-shot lookup that returns null when the id is unknown.
     */
    @Query("SELECT * FROM sessions WHERE id = :id")
    abstract suspend fun getSession(id: Long): SessionEntity?

    @Insert
    abstract suspend fun insertSession(session: SessionEntity): Long

    /**
     * Matches the row by primary key and rewrites every column, updatedAt included, from the given
     * object.
     */
    @Update
    abstract suspend fun updateSession(session: SessionEntity)

    /**
     * Changes only the title; updatedAt stays the same, so renaming does not reorder sessions().
     */
    @Query("UPDATE sessions SET title = :title WHERE id = :id")
    abstract suspend fun renameSession(id: Long, title: String)

    @Query("UPDATE sessions SET goal = :goal WHERE id = :id")
    abstract suspend fun setGoal(id: Long, goal: String?)

    /**
     * Stamping updatedAt moves the session to the top of sessions(); touchSession uses the current
     * wall-clock time.
     */
    @Query("UPDATE sessions SET updatedAt = :time WHERE id = :id")
    abstract suspend fun touchSessionAt(id: Long, time: Long)

    open suspend fun touchSession(id: Long) = touchSessionAt(id, System.currentTimeMillis())

    @Query("DELETE FROM sessions WHERE id = :id")
    abstract suspend fun deleteSessionRow(id: Long)

    @Query("DELETE FROM messages WHERE sessionId = :sessionId")
    abstract suspend fun deleteMessagesOf(sessionId: Long)

    /** Deletes the session and its messages. */
    @Transaction
    open suspend fun deleteSession(id: Long) {
        // Both deletes share one transaction, so a failure cannot leave the session gone while its
        // messages remain, or the reverse.
        deleteMessagesOf(id)
        deleteSessionRow(id)
    }

    /** Oldest first. */
    @Query("SELECT * FROM messages WHERE sessionId = :sessionId ORDER BY createdAt, id")
    abstract fun messages(sessionId: Long): Flow<List<MessageEntity>>

    /**
     * Returns the new row id, which updateMessageContent and updateMessageSegments need later.
     */
    @Insert
    abstract suspend fun insertMessage(message: MessageEntity): Long

    /**
     * Leaves segmentsJson untouched; status is written by enum name.
     */
    @Query("UPDATE messages SET text = :text, status = :status WHERE id = :id")
    abstract suspend fun updateMessageContent(id: Long, text: String, status: MessageStatus)

    /**
     * Passing null clears the stored segments.
     */
    @Query("UPDATE messages SET segments_json = :segmentsJson WHERE id = :id")
    abstract suspend fun updateMessageSegments(id: Long, segmentsJson: String?)
}
