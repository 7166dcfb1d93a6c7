/*
 * Room database holding the session and message tables, reached only through chatDao.
 */
package com.torsalio.academy.data.chat

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SessionEntity::class, MessageEntity::class], version = 1, exportSchema = false)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
}
