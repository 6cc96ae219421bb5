package com.mellador.tarixtest.model

/**
 * A question as shown, with its answers shuffled; checked is the tapped option (1 to 4), -1 before.
 */
class QuesLokal(
    var ques: String? = null,
    var answer1: String? = null,
    var answer2: String? = null,
    var answer3: String? = null,
    var answer4: String? = null,
    var checked: Int = -1,
    var correct: Int = -1
)
