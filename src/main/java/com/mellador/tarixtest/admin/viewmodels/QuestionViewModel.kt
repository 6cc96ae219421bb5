/*
 * Writes questions under the QUESTIONS node and keeps a live list of one chapter's questions.
 * loadQues swaps in a new query and listener pair, and every snapshot rebuilds liveQues from
 * scratch. A cancelled listen posts to result, as a failed addQues does. onCleared detaches the
 * last listener so it stops delivering.
 */
package com.mellador.tarixtest.admin.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mellador.tarixtest.data.QUESTIONS
import com.mellador.tarixtest.model.Ques
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class QuestionViewModel: ViewModel() {

    val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(QUESTIONS)

    private val _ques = MutableLiveData<List<Ques>>()
    val liveQues: LiveData<List<Ques>> get() = _ques

    private val _result = MutableLiveData<Exception?>()
    val result: LiveData<Exception?> get() = _result


    fun addQues(ques: Ques)
    {
        // The new key is kept in ques.id, and the record is written under it.
        ques.id = database.push().key
        database.child(ques.id!!).setValue(ques)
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
     * Together, these hold the pair that is currently registered, so it can be detached later.
     */
    private var query: Query? = null
    private var listener: ValueEventListener? = null

    /**
     * The listener stays attached, until the next loadQues or the end of this ViewModel, and fires
     * again on every change to matching questions, replacing liveQues each time.
     */
    fun loadQues(chapterId: String)
    {
        // Detaches the previous listener first; otherwise it would keep overwriting liveQues with
        // another chapter's questions.
        listener?.let { query?.removeEventListener(it) }
        // For loadQues("c1"), only children whose chapterId field equals "c1" are delivered.
        query = database.orderByChild("chapterId")
            .equalTo(chapterId)
        listener = query?.addValueEventListener(object: ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    val temp = arrayListOf<Ques>()
                    // If nothing matches, liveQues becomes empty.
                    if(snapshot.exists())
                    {
                        snapshot.children
                            .forEach {
                                val item = it.getValue(Ques::class.java)
                                // The database key overwrites id, so each listed question carries
                                // its path key.
                                item?.id = it.key
                                // Entries that cannot be mapped to Ques are skipped
                                if (item != null)
                                    temp.add(item)
                            }
                    }
                    _ques.value = temp
                }

                override fun onCancelled(error: DatabaseError) {
                    // Wraps the error message in a plain Exception, so observers handle it like a
                    // failed write.
                    _result.value = Exception(error.message)
                }
            })
    }

    override fun onCleared() {
        listener?.let { query?.removeEventListener(it) }
    }
}
