/*
 * Adds chapters under the CHAPTERS node and renames existing ones. Both calls post to one result
 * stream: null on success, or the failing exception. An observer therefore cannot tell which call
 * a value belongs to.
 */
package com.mellador.tarixtest.admin.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mellador.tarixtest.data.CHAPTERS
import com.mellador.tarixtest.model.Chapter
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class ChapterViewModel: ViewModel() {

    val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(CHAPTERS)

    private val _result = MutableLiveData<Exception?>()
    val result: LiveData<Exception?> get() = _result


    fun addChapter(chapter: Chapter)
    {
        // The pushed key is stored in chapter.id before the write, so the saved record carries its
        // own key.
        chapter.id = database.push().key
        database.child(chapter.id!!).setValue(chapter)
            .addOnCompleteListener{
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

    /**
     * Writes only the new name, so the chapter keeps its id, book and any other stored fields.
     */
    fun updateChapter(chapterId: String, chapter: Chapter)
    {
        // Only chapter.name is read from the passed chapter, and its other fields are ignored.
        database.child(chapterId)
            .updateChildren(mapOf("name" to chapter.name))
            .addOnCompleteListener{
                if(it.isSuccessful)
                    _result.value = null
                else
                    _result.value = it.exception
            }
    }
}
