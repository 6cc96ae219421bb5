/*
 * Room row storing rate, correct and questions for one book and chapter pair. That pair is the
 * primary key, so rows are not told apart by id.
 */
package com.mellador.tarixtest.data.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
        tableName = "result",
        primaryKeys = ["bookId", "chapterId"])
data class Result(

    @ColumnInfo(name = "id")
    val id: Int,
    @ColumnInfo(name = "bookId")
    val bookId: String,
    @ColumnInfo(name = "chapterId")
    val chapterId: String,
    @ColumnInfo(name = "rate")
    var rate: Int,
    @ColumnInfo(name = "correct")
    var correct: Int,
    @ColumnInfo(name = "questions")
    var questions: Int
)
