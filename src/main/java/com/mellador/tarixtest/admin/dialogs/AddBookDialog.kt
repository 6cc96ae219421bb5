/*
 * Shows a form for a new book's name, hands a Book built from it to BookViewModel.addBook, and
 * closes after reporting the outcome. The view model is created in onCreateView, and the result
 * observer and button listener are set up in onActivityCreated, which runs after the view exists.
 * By then both the lateinit view model and requireView() are ready. A null result means the save
 * succeeded; a non-null one carries the error message shown in the toast.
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
import com.mellador.tarixtest.admin.viewmodels.BookViewModel
import com.mellador.tarixtest.model.Book
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class AddBookDialog : DialogFragment() {

    private lateinit var viewModel: BookViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // ViewModelProvider(this) scopes the view model to this dialog, so every click in one
        // session goes to the same BookViewModel and the same result LiveData.
        viewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        return inflater.inflate(R.layout.admin_dialog_add_book, container, false)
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
            // The dialog closes on failure as well as on success, so a retry means opening it
            // again.
            dismiss()
        })
        requireView().findViewById<MaterialButton>(R.id.add_btn).setOnClickListener {
            val name = requireView().findViewById<TextInputEditText>(R.id.nameBook).text.toString()
            // Only the empty string is refused; a name made only of spaces, such as "  ", passes
            // this check and is sent.
            if (name.isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.eduCenterInputLayout).apply {
                    error = getString(R.string.error_name)
                }
                return@setOnClickListener
            }
            val book = Book().apply {
                this.name = name
            }
            viewModel.addBook(book)
        }
    }
}
