/*
 * Lets the user create a chapter for a book or rename an existing one with a single form, choosing
 * the button's behaviour once, when the view is ready. The constructor values go into the
 * arguments bundle, and the getters read them back on every access. That keeps the same ids
 * available after the system rebuilds the fragment. Either path builds a Chapter from the typed
 * name and the book id and passes it to ChapterViewModel. The shared result observer then shows a
 * toast and dismisses the dialog.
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
import com.mellador.tarixtest.admin.viewmodels.ChapterViewModel
import com.mellador.tarixtest.model.Chapter
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Creates a chapter under bookId, or renames the chapter chapterId. chapterName is the text put in
 * the field when editing. They are kept as arguments, which the system hands back when it recreates
 * the dialog, e.g. on rotation.
 */
class AddChapterDialog(
    bookId: String? = null,
    chapterId: String? = null,
    chapterName: String = ""
) : DialogFragment() {
    /**
     * Runs in the constructor, before the fragment is attached; a null id is stored as a null
     * entry and reads back as null from the getters.
     */
    init {
        arguments = Bundle().apply {
            putString("bookId", bookId)
            putString("chapterId", chapterId)
            putString("chapterName", chapterName)
        }
    }
    val bookId get() = requireArguments().getString("bookId")
    val chapterId get() = requireArguments().getString("chapterId")
    /**
     * Bundle.getString falls back to "" when the key is missing or holds null.
     */
    private val chapterName get() = requireArguments().getString("chapterName", "")
    private lateinit var viewModel: ChapterViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewModel = ViewModelProvider(this).get(ChapterViewModel::class.java)
        return inflater.inflate(R.layout.admin_dialog_add_chapter, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.result.observe(viewLifecycleOwner, Observer {
            val string = if (it == null) {
                getString(R.string.book_added)
            } else {
                getString(R.string.book_added_error, it.message)
            }
            Toast.makeText(requireContext(), string, Toast.LENGTH_SHORT).show()
            dismiss()
        })
        // Without a chapter id the dialog creates a new chapter, otherwise it edits the given one
        if (chapterId.isNullOrEmpty()){
            addChapter()
        } else {
            updateChapter()
        }
    }
    private fun updateChapter() {
        // Prefills the field with the current name so it can be edited rather than retyped, and
        // relabels the button to show that an update will happen.
        requireView().findViewById<TextInputEditText>(R.id.nameChapter).setText(chapterName)
        requireView().findViewById<MaterialButton>(R.id.add_btn).text = getString(R.string.update)
        requireView().findViewById<MaterialButton>(R.id.add_btn).setOnClickListener {
            val name = requireView().findViewById<TextInputEditText>(R.id.nameChapter).text.toString()
            if (name.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.chapterInputLayout).apply {
                    error = getString(R.string.error_name)
                }
                return@setOnClickListener
            }
            val chapter = Chapter().apply {
                this.name = name
                // The label is needed because inside apply a bare bookId would name the Chapter's
                // own property and copy it onto itself instead of taking the dialog's argument.
                this.bookId = this@AddChapterDialog.bookId
            }
            // This listener is installed only when onActivityCreated found a non-empty chapterId,
            // which is why the !! is used on it.
            viewModel.updateChapter(chapterId!!, chapter)
        }
    }
    private fun addChapter() {
        requireView().findViewById<MaterialButton>(R.id.add_btn).setOnClickListener {
            val name = requireView().findViewById<TextInputEditText>(R.id.nameChapter).text.toString()
            if (name.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.chapterInputLayout).apply {
                    error = getString(R.string.error_name)
                }
                return@setOnClickListener
            }
            val chapter = Chapter().apply {
                this.name = name
                this.bookId = this@AddChapterDialog.bookId
            }
            // Unlike updateChapter, no chapter id is passed; the view model gets only the name and
            // the owning book id.
            viewModel.addChapter(chapter)
        }
    }
}
