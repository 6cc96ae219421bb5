/*
 * Room row recording one bookId, which is its primary key, along with a stored id.
 */
package com.mellador.tarixtest.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
        tableName = "unlock_book",
        primaryKeys = ["bookId"])
class UnLockBook (

        @ColumnInfo(name = "id")
        val id: Int,
        @ColumnInfo(name = "bookId")
        val bookId: String
)
