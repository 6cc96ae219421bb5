/*
 * Room access to unlocked book records, one row per bookId.
 */
package com.mellador.tarixtest.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.mellador.tarixtest.data.entity.UnLockBook

@Dao
interface UnLockBookDao {

    /**
     * IGNORE keeps the existing row, so unlocking the same book again has no effect.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertUnLockBook(unlock: UnLockBook)

    /**
     * bookId is the primary key, so this list holds at most one row.
     */
    @Query("select * from unlock_book where bookId = :bookId")
    suspend fun getUnLockBookById(bookId: String): List<UnLockBook>

    @Query("select * from unlock_book")
    suspend fun getAllUnLockBook(): List<UnLockBook>
}
