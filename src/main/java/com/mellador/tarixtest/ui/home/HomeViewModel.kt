/*
 * Reads three Firebase Realtime Database nodes once each and exposes the results to HomeFragment
 * as read-only LiveData. Each public method attaches a single-value listener, converts the node's
 * children into model objects and sets them through a private MutableLiveData backing field.
 * Nothing is set when a node does not exist, and only the book read reports a failure, through
 * result.
 */
package com.mellador.tarixtest.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mellador.tarixtest.data.ADMIN
import com.mellador.tarixtest.data.BOOKS
import com.mellador.tarixtest.data.VERSION
import com.mellador.tarixtest.model.Admin
import com.mellador.tarixtest.model.AppVersion
import com.mellador.tarixtest.model.Book
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class HomeViewModel : ViewModel() {

    /**
     * References are resolved from the path constants once, when the view model is constructed.
     */
    private val dbVersion: DatabaseReference = FirebaseDatabase.getInstance().getReference(VERSION)
    private val dbIsAdmin: DatabaseReference = FirebaseDatabase.getInstance().getReference(ADMIN)
    val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(BOOKS)

    private val _admins = MutableLiveData<List<Admin>>()
    val admins: LiveData<List<Admin>>
        get() = _admins

    private val _books = MutableLiveData<List<Book>>()
    val liveBooks: LiveData<List<Book>>
        get() = _books

    private val _version = MutableLiveData<AppVersion>()
    val liveVersion: LiveData<AppVersion>
        get() = _version

    /**
     * Set only when the books read is cancelled, holding the database error message.
     */
    private val _result = MutableLiveData<Exception>()
    val result: LiveData<Exception>
        get() = _result

    fun loadBook() {

        database.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val bookList = mutableListOf<Book>()
                if (snapshot.exists()) {
                    for (book in snapshot.children) {
                        val item = book.getValue(Book::class.java)
                        // Copies the child's key into id, so each Book carries its database key.
                        item?.id = book.key
                        if (item != null) {
                            bookList.add(item)
                        }
                    }
                    // Setting value directly works because Firebase delivers listener callbacks on
                    // the main thread.
                    _books.value = bookList
                }
            }
            override fun onCancelled(error: DatabaseError) {
                _result.value = Exception(error.message)
            }
        })

    }

    fun checkVersion() {
        dbVersion.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // Every child overwrites _version in turn, so observers see each record and
                    // the last child's record remains stored.
                    for (appVersion in snapshot.children) {
                        val item = appVersion.getValue(AppVersion::class.java)
                        _version.value = item!!
                    }
                }
            }
            // Failures are ignored, which leaves liveVersion without a value, so no update dialog
            // appears.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    fun adminPhone() {
        dbIsAdmin.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val adminsList = mutableListOf<Admin>()
                if (snapshot.exists()) {
                    for (admin in snapshot.children) {
                        val item = admin.getValue(Admin::class.java)
                        adminsList.add(item!!)
                    }
                    // Set only when the node exists; if it is absent, admins stays unset and the
                    // fragment never changes the admin flag.
                    _admins.value = adminsList
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        })
    }
}
