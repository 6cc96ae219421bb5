/*
 * Loads User records from Firebase into the single liveUsers stream. There are three ways in: the
 * top 500 of USERS by "result", USERS filtered by an exact child value, and a live listener on
 * EDUCENTER/<id>/results. All three write the same _users, so the last callback to arrive decides
 * what observers see. Database errors become an Exception in result. Empty snapshots leave _users
 * untouched. The final-test query and listener are kept in fields so the next call can remove
 * them, and so can onCleared.
 */
package com.mellador.tarixtest.ui.stats

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mellador.tarixtest.data.EDUCENTER
import com.mellador.tarixtest.data.USERS
import com.mellador.tarixtest.model.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class StatsViewModel : ViewModel() {
    val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(USERS)
    private val databaseFinalTest: DatabaseReference = FirebaseDatabase.getInstance().getReference(EDUCENTER)
    private val _users = MutableLiveData<List<User>>()
    /**
     * Only ever set to an Exception carrying the database error message.
     */
    private val _result = MutableLiveData<Exception?>()
    val liveUsers: LiveData<List<User>>
        get() = _users

    val result: LiveData<Exception?>
        get() = _result

    fun loadUser(){
        // Ordering by "result" and taking limitToLast(500) keeps the 500 highest scores, and the
        // children come back lowest first. With 600 users, the 100 lowest are dropped.
        database.orderByChild("result").limitToLast(500).addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = mutableListOf<User>()
                if (snapshot.exists()){
                    snapshot.children.forEach {
                        val user = it.getValue(User::class.java)
                        user?.let {
                            list.add(user)
                        }
                    }
                    _users.value = list
                }
            }

            override fun onCancelled(error: DatabaseError) {
                _result.value = Exception(error.message)
            }

        })
    }

    /**
     * key is the child key to filter on and area is the exact value it must equal. The results are
     * not ordered by score.
     */
    fun loadUserByArea(key:String, area:String){
        database.orderByChild(key).equalTo(area).addListenerForSingleValueEvent(object: ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = mutableListOf<User>()
                if (snapshot.exists()){
                    snapshot.children.forEach {
                        val user = it.getValue(User::class.java)
                        user?.let {
                            list.add(user)
                        }
                    }
                    _users.value = list
                }
            }

            override fun onCancelled(error: DatabaseError) {
                _result.value = Exception(error.message)
            }

        })
    }

    /**
     * These hold the current query and listener pair; loadUserForFinalTest replaces both together.
     */
    private var finalTestQuery: Query? = null
    private var finalTestListener: ValueEventListener? = null

    fun loadUserForFinalTest(eduCenterId:String?){


        // eduCenterId must be non-null or this throws a NullPointerException. The listener stays
        // registered, until the next call or the end of this ViewModel, and sets _users again on
        // every change under "results".
        finalTestListener?.let { finalTestQuery?.removeEventListener(it) }
        // The path is EDUCENTER/<eduCenterId>/results, with children ordered ascending by
        // "result".
        finalTestQuery = databaseFinalTest.child(eduCenterId!!).child("results").orderByChild("result")
        // addValueEventListener returns the listener it was given, which is stored so it can be
        // removed later.
        finalTestListener = finalTestQuery?.addValueEventListener(object:ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {

                val list = mutableListOf<User>()
                if (snapshot.exists()){
                    snapshot.children.forEach {
                        val user = it.getValue(User::class.java)
                        user?.let {
                            list.add(user)
                        }
                    }

                    // Turns the ascending order into highest first; results 40, 75, 90 become 90,
                    // 75, 40.
                    list.reverse()

                    _users.value = list
                }
            }

            // Cancellation is reported through result, and _users keeps its last list.
            override fun onCancelled(error: DatabaseError) {
                _result.value = Exception(error.message)
            }

        })
    }

    /**
     * Removes the persistent listener so no callback writes to _users after the ViewModel ends;
     * the one-shot reads need no removal.
     */
    override fun onCleared() {
        finalTestListener?.let { finalTestQuery?.removeEventListener(it) }
    }
}
