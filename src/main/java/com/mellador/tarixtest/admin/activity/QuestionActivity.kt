/*
 * Lists the questions of one chapter for an admin and opens a dialog to add one. The chapter and
 * book ids come from intent extras. The view model loads the chapter's questions, and every
 * emission of liveQues replaces the adapter's whole list.
 */
package com.mellador.tarixtest.admin.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.admin.adapter.QuesAdapter
import com.mellador.tarixtest.admin.dialogs.AddQuesDialog
import com.mellador.tarixtest.admin.viewmodels.QuestionViewModel
import com.mellador.tarixtest.model.Ques
import com.google.android.material.floatingactionbutton.FloatingActionButton

class QuestionActivity : AppCompatActivity() {
    private lateinit var mAdapter: QuesAdapter
    private lateinit var viewModel: QuestionViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.admin_activity_question)
        // Both extras are required: the !! here and the one on chapterId below throw if either is
        // missing.
        val bookId = intent.extras?.getString("bookId")!!
        val chapterId = intent.extras?.getString("chapterId")
        mAdapter = QuesAdapter(bookId)
        findViewById<RecyclerView>(R.id.recyclerQues).adapter = mAdapter

        viewModel = ViewModelProvider(this).get(QuestionViewModel::class.java)
        viewModel.loadQues(chapterId!!)
        viewModel.liveQues.observe(this,
            Observer<List<Ques>> {
                mAdapter.setQues(it)
            })
        findViewById<FloatingActionButton>(R.id.fabAddQues).setOnClickListener { showDialog() }
    }

    private fun showDialog() {
        // Reads the extras again instead of keeping them from onCreate; here they are passed on as
        // nullable values.
        val id = intent.extras?.getString("chapterId")
        val bookId = intent.extras?.getString("bookId")
        val dialog = AddQuesDialog(id, bookId)
        dialog.show(supportFragmentManager, "")
    }
}
