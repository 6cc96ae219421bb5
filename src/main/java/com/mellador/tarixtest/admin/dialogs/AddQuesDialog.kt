/*
 * Collects a question and four answer texts, checks that none is empty, and sends a Ques tied to
 * the dialog's chapter and book ids to QuestionViewModel.addQues. The ids travel through the
 * arguments bundle and are read back by getters each time they are used. The result observer only
 * shows a toast and leaves the dialog open. The click handler clears all five fields right after
 * calling addQues. As in the other dialogs, the view model is created in onCreateView and the
 * listeners are set up in onActivityCreated, once the view exists.
 */
package com.mellador.tarixtest.admin.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mellador.tarixtest.R
import com.mellador.tarixtest.admin.viewmodels.QuestionViewModel
import com.mellador.tarixtest.model.Ques
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Adds questions with four answers to chapterId and bookId. It stays open so several questions can
 * be entered in a row. The ids are kept as arguments, which the system hands back when it recreates
 * the dialog, e.g. on rotation.
 */
class AddQuesDialog(chapterId: String? = null, bookId: String? = null) :
    DialogFragment() {
    init {
        arguments = Bundle().apply {
            putString("chapterId", chapterId)
            putString("bookId", bookId)
        }
    }
    val chapterId get() = requireArguments().getString("chapterId")
    val bookId get() = requireArguments().getString("bookId")
    private lateinit var viewModel: QuestionViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this dialog, so every question entered in one session goes through the same
        // view model and the same result LiveData.
        viewModel = ViewModelProvider(this).get(QuestionViewModel::class.java)
        return inflater.inflate(R.layout.admin_dialog_add_ques, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A null value is treated as success and anything else as an error whose message goes into
        // the toast.
        viewModel.result.observe(viewLifecycleOwner, Observer {
            val string = if (it == null) {
                getString(R.string.book_added)
            } else {
                getString(R.string.book_added_error, it.message)
            }
            Toast.makeText(requireContext(), string, Toast.LENGTH_SHORT).show()
        })
        requireView().findViewById<MaterialButton>(R.id.add_btn).setOnClickListener {
            // All five texts are read before any check, so validation works on one snapshot of the
            // form for this click.
            val ques = requireView().findViewById<TextInputEditText>(R.id.quesEdittext).text.toString()
            val answer1 =
                requireView().findViewById<TextInputEditText>(R.id.answer1Edittext).text.toString()
            val answer2 =
                requireView().findViewById<TextInputEditText>(R.id.answer2Edittext).text.toString()
            val answer3 =
                requireView().findViewById<TextInputEditText>(R.id.answer3Edittext).text.toString()
            val answer4 =
                requireView().findViewById<TextInputEditText>(R.id.answer4Edittext).text.toString()
            // Fields are checked top to bottom, and the first empty one ends the click. For
            // example, with the question filled and answer2 empty, only answer2InputLayout gets
            // the error, answers 3 and 4 are not looked at, and nothing is sent.
            if (ques.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.quesInputLayout).apply {
                    error = getString(R.string.error_name)
                }
                return@setOnClickListener
            }
            if (answer1.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.answer1InputLayout).apply {
                    error = getString(R.string.error_name)
                }
                return@setOnClickListener
            }
            if (answer2.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.answer2InputLayout).apply {
                    error = getString(R.string.error_name)
                }
                return@setOnClickListener
            }
            if (answer3.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.answer3InputLayout).apply {
                    error = getString(R.string.error_name)
                }
                return@setOnClickListener
            }
            if (answer4.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.answer4InputLayout).apply {
                    error = getString(R.string.error_name)
                }
                return@setOnClickListener
            }
            val quesModel = Ques().apply {
                this.ques = ques
                this.answer1 = answer1
                this.answer2 = answer2
                this.answer3 = answer3
                this.answer4 = answer4
                // The labels select the dialog's argument getters, since a bare chapterId or
                // bookId inside apply would resolve to the Ques's own properties.
                this.chapterId = this@AddQuesDialog.chapterId
                this.bookId = this@AddQuesDialog.bookId
            }
            // The fields below are cleared as soon as this call returns, without waiting for
            // result, so the result toast appears over an already empty form.
            viewModel.addQues(quesModel)
            // Clear the form so the next question can be entered
            requireView().findViewById<TextInputEditText>(R.id.quesEdittext).setText("")
            requireView().findViewById<TextInputEditText>(R.id.answer1Edittext).setText("")
            requireView().findViewById<TextInputEditText>(R.id.answer2Edittext).setText("")
            requireView().findViewById<TextInputEditText>(R.id.answer3Edittext).setText("")
            requireView().findViewById<TextInputEditText>(R.id.answer4Edittext).setText("")
        }
    }
}
