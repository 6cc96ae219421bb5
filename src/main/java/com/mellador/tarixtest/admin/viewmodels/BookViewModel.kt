/*
 * Adds books under the BOOKS node of the Firebase Realtime Database. It reports each write through
 * result: null means the write succeeded, and an exception means it failed.
 */
package com.mellador.tarixtest.admin.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mellador.tarixtest.data.BOOKS
import com.mellador.tarixtest.model.Book
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class BookViewModel: ViewModel() {

    val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(BOOKS)

    private val _result = MutableLiveData<Exception?>()
    val result: LiveData<Exception?> get() = _result

    fun addBook(book: Book)
    {
        // push() makes a new unique key, and that key becomes both the book's id and its child
        // path.
        book.id = database.push().key
        database.child(book.id!!).setValue(book)
            .addOnCompleteListener {
                if(it.isSuccessful)
                {
                    _result.value = null
                }
                else
                {
                    _result.value = it.exception
                }
            }
    }
}
