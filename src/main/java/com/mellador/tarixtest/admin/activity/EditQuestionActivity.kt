/*
 * Lets an admin edit one stored question: its id, chapter, book and current texts arrive as intent
 * extras and fill five input fields. The save button writes the edited values back over that
 * question's node under QUESTIONS. setTexts must run before the database reference is built,
 * because the reference path uses the id that setTexts reads.
 */
package com.mellador.tarixtest.admin.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mellador.tarixtest.R
import com.mellador.tarixtest.data.QUESTIONS
import com.mellador.tarixtest.model.Ques
import com.mellador.tarixtest.util.toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class EditQuestionActivity : AppCompatActivity() {
    private lateinit var database: DatabaseReference
    /**
     * Each of these three is overwritten in setTexts. A missing extra also ends up as the literal
     * text "null", because toString on a null String? returns that.
     */
    private var id: String = "null"
    private var chapterId: String = "null"
    private var bookId: String = "null"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.admin_activity_update_ques)
        // Fills the fields and ids first; building the reference before this call would point it
        // at the child named "null".
        setTexts()
        database =
            FirebaseDatabase.getInstance().getReference(QUESTIONS).child(id)
        findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener { uploadQuestion() }
    }

    private fun uploadQuestion() {
        val ques: String = findViewById<TextInputEditText>(R.id.edtQues).text.toString()
        val ans1: String = findViewById<TextInputEditText>(R.id.edtAns1).text.toString()
        val ans2: String = findViewById<TextInputEditText>(R.id.edtAns2).text.toString()
        val ans3: String = findViewById<TextInputEditText>(R.id.edtAns3).text.toString()
        val ans4: String = findViewById<TextInputEditText>(R.id.edtAns4).text.toString()


        // All five fields must be non-empty; whitespace alone passes this check.
        if (ques.isNotEmpty() && ans1.isNotEmpty() && ans2.isNotEmpty() && ans3.isNotEmpty() && ans4.isNotEmpty()) {
            val question = Ques(id, chapterId, bookId, ques, ans1, ans2, ans3, ans4)
            // setValue replaces the whole node at QUESTIONS/id with this object, so the ids from
            // the intent are written back unchanged. The toast either reports success or asks the
            // user to try again.
            database.setValue(question).addOnCompleteListener {
                if (it.isSuccessful) {
                    toast(this, "Muvaffaqiyatli o'zgartirildi")
                } else {
                    toast(this, "Qayta urinib ko'ring")
                }
            }
        } else {
            toast(this, getString(R.string.fields_empty))
        }
    }

    private fun setTexts() {
        id = intent.extras?.getString("id").toString()
        chapterId = intent.extras?.getString("chapterId").toString()
       bookId = intent.extras?.getString("bookId").toString()
        val ques = intent.extras?.getString("ques")
        val ans1 = intent.extras?.getString("answer1")
        val ans2 = intent.extras?.getString("answer2")
        val ans3 = intent.extras?.getString("answer3")
        val ans4 = intent.extras?.getString("answer4")
        findViewById<TextInputEditText>(R.id.edtQues).setText(ques)
        findViewById<TextInputEditText>(R.id.edtAns1).setText(ans1)
        findViewById<TextInputEditText>(R.id.edtAns2).setText(ans2)
        findViewById<TextInputEditText>(R.id.edtAns3).setText(ans3)
        findViewById<TextInputEditText>(R.id.edtAns4).setText(ans4)
    }
}
