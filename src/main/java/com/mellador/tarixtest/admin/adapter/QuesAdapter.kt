/*
 * Binds a list of questions to admin rows that show the numbered question and its four answers,
 * each with an edit and a delete icon. Edit starts EditQuestionActivity with the row's fields as
 * extras. Delete removes the question's node under QUESTIONS, then drops the row locally by id.
 * setQues swaps in a new list from outside, while removeItem changes the current one.
 */
package com.mellador.tarixtest.admin.adapter

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.admin.activity.EditQuestionActivity
import com.mellador.tarixtest.data.QUESTIONS
import com.mellador.tarixtest.model.Ques
import com.mellador.tarixtest.util.toast
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class QuesAdapter(private var bookId: String) :
    RecyclerView.Adapter<QuesAdapter.QuesViewHolder>() {

    /**
     * Root of all questions; a single question is the child named by its id.
     */
    val reference: DatabaseReference = FirebaseDatabase.getInstance().getReference(QUESTIONS)

    var questions: MutableList<Ques> = ArrayList()

    class QuesViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuesViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.admin_item_ques, parent, false)
        return QuesViewHolder(v)
    }

    override fun onBindViewHolder(holder: QuesViewHolder, position: Int) {
        // Numbers are 1-based from the position, so position 0 with question "A" shows "1.A".
        holder.itemView.findViewById<TextView>(R.id.question).text =
            (position + 1).toString() + "." + questions[position].ques
        holder.itemView.findViewById<TextView>(R.id.answer1).text = questions[position].answer1
        holder.itemView.findViewById<TextView>(R.id.answer2).text = questions[position].answer2
        holder.itemView.findViewById<TextView>(R.id.answer3).text = questions[position].answer3
        holder.itemView.findViewById<TextView>(R.id.answer4).text = questions[position].answer4

        holder.itemView.findViewById<ImageView>(R.id.imgEdit).setOnClickListener {
            // The listener captures the position as it was bound. All extras come from the
            // question at that position, except bookId, which comes from the adapter.
            val intent = Intent(holder.itemView.context, EditQuestionActivity::class.java)
            intent.putExtra("id", questions[position].id)
            intent.putExtra("chapterId", questions[position].chapterId)
            intent.putExtra("bookId", bookId)
            intent.putExtra("ques", questions[position].ques)
            intent.putExtra("answer1", questions[position].answer1)
            intent.putExtra("answer2", questions[position].answer2)
            intent.putExtra("answer3", questions[position].answer3)
            intent.putExtra("answer4", questions[position].answer4)
            holder.itemView.context.startActivity(intent)
        }
        // The delete asks for confirmation first. On success the row leaves the list unless the live
        // listener has already replaced the list without it; on failure it stays and the error
        // message is shown.
        holder.itemView.findViewById<ImageView>(R.id.imgDeleteQues).setOnClickListener {
            AlertDialog.Builder(holder.itemView.context)
                .setMessage("Savol o'chirilsinmi")
                .setPositiveButton("Ha") { _, _ ->
                    val id = questions[position].id
                    reference.child(id.toString())
                        .removeValue()
                        .addOnSuccessListener {
                            val index = questions.indexOfFirst { it.id == id }
                            if (index != -1)
                                removeItem(index)
                        }
                        .addOnFailureListener { e ->
                            toast(holder.itemView.context, "Error: " + e.message)
                        }
                }.create().show()
        }
    }

    fun removeItem(position: Int) {
        // After removal, notifyItemRangeChanged rebinds the rows from this position on, so their
        // number prefixes shift down. Removing position 1 from rows "1.", "2." and "3." turns the
        // old "3." into "2.".
        questions.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, questions.size)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    fun setQues(questions: List<Ques>) {
        // The adapter keeps the given list object itself, not a copy, so removeItem later removes
        // from that same list.
        this.questions = questions as MutableList<Ques>
        notifyDataSetChanged()
    }

}
