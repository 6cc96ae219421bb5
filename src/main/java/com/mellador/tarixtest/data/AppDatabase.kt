/*
 * Room database with three local tables, result, unlock and unlock_book, and one DAO for each.
 * Room generates the implementation, and the schema is at version 1.
 */
package com.mellador.tarixtest.data

import androidx.room.Database
import androidx.room.RoomDatabase

import com.mellador.tarixtest.data.dao.ResultDao
import com.mellador.tarixtest.data.dao.UnLockBookDao
import com.mellador.tarixtest.data.dao.UnLockDao
import com.mellador.tarixtest.data.entity.Result
import com.mellador.tarixtest.data.entity.UnLock
import com.mellador.tarixtest.data.entity.UnLockBook

@Database(
    entities = [Result::class,
                UnLock::class,
                UnLockBook::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    abstract fun resultDao(): ResultDao
    abstract fun unLockDao(): UnLockDao
    abstract fun unLockBookDao(): UnLockBookDao
}
