/*
 * Shows a fixed list of questions, each with its number and four answers labelled A to D, and
 * handles no taps or answers. The list is given once in the constructor and cannot be replaced, so
 * getItemCount always matches its size.
 */
package com.mellador.tarixtest.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.model.Ques

class EduQuesAdapter(
    private val questions: List<Ques>
) : RecyclerView.Adapter<EduQuesAdapter.EduQuesViewHolder>() {

    override fun getItemCount() = questions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EduQuesViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_question_edu, parent, false)
        return EduQuesViewHolder(view)

    }

    override fun onBindViewHolder(holder: EduQuesViewHolder, position: Int) {
        val view = holder.view
        val item = questions[position]
        // Numbers start at 1, so position 0 shows as "1. " followed by the question text.
        view.findViewById<TextView>(R.id.questionEdu).text =
            "${position + 1}. ${item.ques}"
        view.findViewById<TextView>(R.id.answerEdu1).text =
            "A) ${item.answer1}"
        view.findViewById<TextView>(R.id.answerEdu2).text =
            "B) ${item.answer2}"
        view.findViewById<TextView>(R.id.answerEdu3).text =
            "C) ${item.answer3}"
        view.findViewById<TextView>(R.id.answerEdu4).text =
            "D) ${item.answer4}"
    }

    class EduQuesViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
