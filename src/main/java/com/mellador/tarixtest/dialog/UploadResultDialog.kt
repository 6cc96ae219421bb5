/*
 * Records a finished chapter both in Room and in the Firebase user record. onCreate reads
 * QuestionActivity's static ball and error counters and shows the right answers out of their sum.
 * It then writes a Result row and one unlock row on a main-thread coroutine, while addToTotal adds
 * the right answers to the stored total. The dialog cannot be cancelled, so its finish button,
 * which calls onFinishActivity, is the way out; the remote outcome reaches the listener through
 * onUpload.
 */
package com.mellador.tarixtest.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import androidx.room.Room
import com.mellador.tarixtest.R
import com.mellador.tarixtest.activity.QuestionActivity
import com.mellador.tarixtest.data.AppDatabase
import com.mellador.tarixtest.data.DBNAME
import com.mellador.tarixtest.data.USERS
import com.mellador.tarixtest.data.entity.Result
import com.mellador.tarixtest.data.entity.UnLock
import com.mellador.tarixtest.data.entity.UnLockBook
import com.mellador.tarixtest.listener.QuestionListener
import com.mellador.tarixtest.util.Coroutines
import com.mellador.tarixtest.util.PreferenceProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.dialog_upload_result.*

/**
 * Shown after a chapter's last answer. It stores the result, unlocks the next chapter (or, after
 * the last chapter, the next book), adds the right answers to the user's total, and its button
 * closes the quiz.
 */
class UploadResultDialog(
    context: Context,
    private val bookId: String,
    private val chapterId: String,
    private val nextChapterId: String,
    private val nextBookId: String,
    private val listener: QuestionListener
) : Dialog(context) {

    init {
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_upload_result)

        val correct = QuestionActivity.ball
        val questions = correct + QuestionActivity.error
        tvResult.text = context.getString(R.string.result_message, correct, questions)
        btnFinish.setOnClickListener {
            dismiss()
            listener.onFinishActivity()
        }

        // Stars from the share of right answers: 3 from 90 %, 2 from 60 %, else 1
        val rate = if (correct * 10 >= questions * 9) 3 else if (correct * 10 >= questions * 6) 2 else 1
        // For the star rate above, take 10 questions: 9 right gives 90 >= 90, three stars; 6 right
        // gives 60 >= 60, two stars; 5 right gives one star. Zero questions gives three stars, as
        // 0 >= 0.
        val db = Room.databaseBuilder(context, AppDatabase::class.java, DBNAME).build()
        Coroutines.main {
            db.resultDao().insertResult(arrayOf(Result(0, bookId, chapterId, rate, correct, questions)))
            // Only one unlock is written: a chapter row unless nextChapterId is the literal
            // "nextBook", otherwise a book row unless nextBookId is "nnn".
            if (nextChapterId != "nextBook") {
                db.unLockDao().insertUnLock(UnLock(0, bookId, nextChapterId))
            } else if (nextBookId != "nnn") {
                db.unLockBookDao().insertUnLockBook(UnLockBook(0, nextBookId))
            }
        }
        // Runs right after the coroutine is launched, so the remote update does not wait for the
        // Room writes.
        addToTotal(correct)
    }

    private fun addToTotal(correct: Int) {
        val phone = PreferenceProvider(context).phone
        val reference = FirebaseDatabase.getInstance().getReference(USERS).child(phone).child("result")
        reference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node counts as 0; with 12 stored and 7 right, 19 is written.
                val total = (snapshot.getValue(Int::class.java) ?: 0) + correct
                reference.setValue(total).addOnCompleteListener {
                    listener.onUpload(context.getString(if (it.isSuccessful) R.string.result_uploaded else R.string.unknow_error))
                }
            }

            override fun onCancelled(error: DatabaseError) {
                listener.onUpload(error.message)
            }
        })
    }
}
