/*
 * Fetches education center records once from the Firebase Realtime Database node named by
 * EDUCENTER and exposes them to observers through LiveData. Calling loadEduCenter registers a
 * single-value listener. On success, the mapped list is published to the centers stream. On
 * cancellation, the error message is published as an Exception to the result stream.
 */
package com.mellador.tarixtest.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mellador.tarixtest.data.EDUCENTER
import com.mellador.tarixtest.model.EduCenter
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class TestViewModel : ViewModel() {
    val database: DatabaseReference = FirebaseDatabase.getInstance().getReference(EDUCENTER)
    private val _educenters = MutableLiveData<List<EduCenter>>()
    private val _result = MutableLiveData<Exception>()

    fun getLiveEduCenters(): LiveData<List<EduCenter>> = _educenters
    /**
     * JvmName is needed because this property's default getter name would clash with the JVM
     * signature of getLiveEduCenters().
     */
    @get:JvmName("liveEduCenters") val liveEduCenters get() = getLiveEduCenters()
    fun getResult(): LiveData<Exception> = _result

    /**
     * Each call issues a new one-shot read; assigning value directly relies on Firebase delivering
     * callbacks on the main thread.
     */
    fun loadEduCenter() {
        database.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val results = mutableListOf<EduCenter>()
                    // Only publish when the node exists; children that fail to map are skipped
                    if (snapshot.exists()) {
                        for (data in snapshot.children) {
                            val educenter = data.getValue(EduCenter::class.java)
                            educenter?.let {
                                results.add(it)
                            }
                        }
                        _educenters.value = results
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // Only the message survives; the DatabaseError code and details are dropped.
                    _result.value = Exception(error.message)
                }

            }
        )

    }
}
