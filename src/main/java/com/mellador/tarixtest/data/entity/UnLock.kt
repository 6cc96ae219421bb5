/*
 * Room row recording one book and chapter pair, which is its primary key; id is stored outside the
 * key.
 */
package com.mellador.tarixtest.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
        tableName = "unlock",
        primaryKeys = ["bookId", "chapterId"])
class UnLock (

    @ColumnInfo(name = "id")
    val id: Int,
    @ColumnInfo(name = "bookId")
    val bookId: String,
    @ColumnInfo(name = "chapterId")
    val chapterId: String
)
