package com.mellador.tarixtest.model

/**
 * All defaults give a no-arg constructor for Firebase deserialization; answer1 is the right answer.
 */
class Ques(
    var id: String? = null,
    var chapterId: String? = null,
    var bookId: String? = null,
    var ques: String? = null,
    var answer1: String? = null,
    var answer2: String? = null,
    var answer3: String? = null,
    var answer4: String? = null
)
