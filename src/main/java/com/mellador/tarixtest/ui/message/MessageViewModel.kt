/*
 * Reads every child under the MESSAGE node once and publishes them as a list through liveMessages.
 * Each child is mapped to a Message and given its database key as id. Children that fail to map
 * are skipped.
 */
package com.mellador.tarixtest.ui.message

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mellador.tarixtest.data.MESSAGE
import com.mellador.tarixtest.model.Message
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class MessageViewModel : ViewModel() {
    val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(MESSAGE)
    private val _messages = MutableLiveData<List<Message>>()
    val liveMessages: LiveData<List<Message>>
        get() = _messages

    fun loadMessages(){
        // A single-value listener reads once and gets no later changes, so loadMessages must be
        // called again to refresh.
        database.addListenerForSingleValueEvent(object :ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = mutableListOf<Message>()
                // When the node does not exist, _messages is not set and observers keep whatever
                // list they already had.
                if (snapshot.exists()){
                    snapshot.children.forEach { it->
                        val message = it.getValue(Message::class.java)
                        // id comes from the child key, not from a stored field.
                        message?.id = it.key
                        message?.let {mes->
                            list.add(mes)
                        }

                    }
                    _messages.value = list
                }

            }

            // Errors are ignored, so a failed read leaves liveMessages unchanged.
            override fun onCancelled(error: DatabaseError) {

            }
        })
    }
}
