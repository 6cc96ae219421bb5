/*
 * Room access to unlocked chapter records, keyed by book and chapter.
 */
package com.mellador.tarixtest.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.mellador.tarixtest.data.entity.UnLock

@Dao
interface UnLockDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertUnLock(unlock: UnLock)

    /**
     * The pair is the primary key, so this list holds at most one row; an empty list means there
     * is no unlock record.
     */
    @Query("select * from unlock where bookId = :bookId and chapterId = :chapterId")
    suspend fun getUnLockById(bookId: String, chapterId: String): List<UnLock>

    @Query("select * from unlock")
    suspend fun getAllUnLock(): List<UnLock>
}
