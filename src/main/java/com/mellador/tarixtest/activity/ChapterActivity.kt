/*
 * Shows the chapters of one book, chosen by ids passed in the launching intent's extras. onCreate
 * builds a Room database for the adapter, attaches the adapter to the RecyclerView, and only then
 * starts a one-time Firebase query. That query's callback fills the shared chapters list and hands
 * it to the adapter. Admin status from PreferenceProvider decides whether the add and sections
 * buttons are shown.
 */
package com.mellador.tarixtest.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.ChapterAdapter
import com.mellador.tarixtest.admin.dialogs.AddChapterDialog
import com.mellador.tarixtest.data.AppDatabase
import com.mellador.tarixtest.data.CHAPTERS
import com.mellador.tarixtest.data.DBNAME
import com.mellador.tarixtest.model.Chapter
import com.mellador.tarixtest.util.PreferenceProvider
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ChapterActivity : AppCompatActivity() {

    private lateinit var mAdapter: ChapterAdapter

    /**
     * Points at the CHAPTERS node and is resolved when the activity instance is constructed,
     * before onCreate runs.
     */
    val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(CHAPTERS)

    /**
     * loadChapter appends to this list and passes the same list to the adapter.
     */
    private val chapters = mutableListOf<Chapter>()


    companion object {
        // Held in the companion object, so one list is shared by every instance of this activity.
        var colorList = listOf(
            R.color.colorLoading1,
            R.color.colorLoading2,
            R.color.colorLoading3,
            R.color.colorLoading4,
            R.color.colorLoading5

        )

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter)

        // Extras may be absent; the non-null assertions below throw a NullPointerException if
        // nextBookId or bookId is missing.
        val nextBookId = intent.extras?.getString("nextBookId")
        val bookId = intent.extras?.getString("bookId")
        val bookName = intent.extras?.getString("bookName")

        val room = Room.databaseBuilder(
            this@ChapterActivity,
            AppDatabase::class.java, DBNAME
        ).build()

        // mAdapter must be assigned before loadChapter and onResume, because both use this
        // lateinit field.
        mAdapter = ChapterAdapter(room, nextBookId!!)

        title = bookName
        val recyclerChapter = findViewById<RecyclerView>(R.id.recyclerChapter)
        recyclerChapter.adapter = mAdapter

        loadChapter(bookId!!)

        initAddChapterActions(bookId)


    }

    private fun initAddChapterActions(bookId: String) {


        val fabAddChapter: FloatingActionButton = findViewById(R.id.fabAddChapter)
        // Admin status is checked again on each click, not only when the visibility is set below.
        fabAddChapter.setOnClickListener {
            val preferenceProvider: PreferenceProvider = PreferenceProvider(applicationContext)
            if (preferenceProvider.isAdmin()) {
                AddChapterDialog(bookId).show(supportFragmentManager, "")
            }
        }


        val efabSections: ExtendedFloatingActionButton = findViewById(R.id.efabSections)
        efabSections.setOnClickListener {
            val preferenceProvider: PreferenceProvider = PreferenceProvider(applicationContext)
            preferenceProvider.isAdmin()
        }


        // admin-only actions are hidden for regular users
        val preferenceProvider: PreferenceProvider = PreferenceProvider(applicationContext)
        // Visibility is decided once here, in onCreate.
        if (preferenceProvider.isAdmin()) {
            efabSections.visibility = View.VISIBLE
            fabAddChapter.visibility = View.VISIBLE

        } else {
            efabSections.visibility = View.GONE
            fabAddChapter.visibility = View.GONE
        }


    }


    private fun loadChapter(bookId: String) {
        Log.d("bookId", bookId)
        // Matches only children whose bookId equals the given id, and reads them once, so later
        // server changes are not reflected.
        database.orderByChild("bookId").equalTo(bookId)
            .addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {


                        val tempChapters = mutableListOf<Chapter>()
                        // With no matching children, setChapters is never called and the adapter
                        // keeps whatever it had.
                        if (snapshot.exists()) {

                            for (chapterSnapshot in snapshot.children) {
                                // A child that cannot be mapped yields null and is skipped;
                                // otherwise its key is copied into id.
                                val chapter = chapterSnapshot.getValue(Chapter::class.java)
                                chapter?.id = chapterSnapshot.key
                                chapter?.let { tempChapters.add(it) }
                            }


                            chapters.addAll(tempChapters)
                            mAdapter.setChapters(chapters)

                        }


                    }

                    // A failed or cancelled read leaves the list and adapter unchanged.
                    override fun onCancelled(error: DatabaseError) {
                    }

                }
            )

    }

    override fun onResume() {
        super.onResume()
        // Replaces the default transition with a fade, both entering and leaving.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // re-arrange items on recycler if data has changed
        mAdapter.notifyDataSetChanged()
    }


}
