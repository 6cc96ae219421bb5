/*
 * Callbacks that grade an answer, report an upload message and finish the activity.
 */
package com.mellador.tarixtest.listener

interface QuestionListener {
    fun setGrade(checked: Int, isCorrect: Boolean, position: Int)
    fun onUpload(message: String)
    fun onFinishActivity()
}
