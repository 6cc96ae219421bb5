/*
 * Room access to stored results for each book and chapter.
 */
package com.mellador.tarixtest.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.mellador.tarixtest.data.entity.Result

@Dao
interface ResultDao {

    /**
     * With IGNORE, a row whose bookId and chapterId pair already exists is skipped and the earlier
     * row is kept. The rest of the array is still inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertResult(result: Array<Result>)

    @Query("select * from result where bookId = :bookId and chapterId = :chapterId")
    suspend fun getResultById(bookId: String, chapterId: String): List<Result>

    @Query("select * from result")
    suspend fun getAllResult(): List<Result>

}
