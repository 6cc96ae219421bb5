/*
 * Screen for the education center whose id arrives in the launching intent: it shows the center's
 * current test questions, builds a new test from a chosen book, and opens the results screen.
 * onCreate reads the id, reads the saved test once, and keeps a live listener on the books that
 * fills the book dropdown. The create button shows a blocking dialog, matches the typed book name
 * to a book id, queries that book's questions, picks `count` of them at random, and writes them
 * with the password. questionList is shared: loadTests fills it with the saved test and createTest
 * overwrites it with the book's questions.
 */
package com.mellador.tarixtest.activity

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.EduQuesAdapter
import com.mellador.tarixtest.data.BOOKS
import com.mellador.tarixtest.data.EDUCENTER
import com.mellador.tarixtest.data.QUESTIONS
import com.mellador.tarixtest.model.Book
import com.mellador.tarixtest.model.Ques
import com.mellador.tarixtest.util.toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlin.random.Random

class CreateTestActivity : AppCompatActivity() {
    private var reference : DatabaseReference = FirebaseDatabase.getInstance().getReference(EDUCENTER)
    private var referenceBook : DatabaseReference = FirebaseDatabase.getInstance().getReference(BOOKS)
    private var questionList : MutableList<Ques> = ArrayList()
    private var bookList : MutableList<Book> = ArrayList()
    private var bookNameList : MutableList<String> = ArrayList()
    private var newQuestionList : MutableList<Ques> = ArrayList()
    private var bookListener : ValueEventListener? = null
    private lateinit var educenterId : String
    private lateinit var createDialog : Dialog
    /**
     * Number of questions to pick. It is overwritten from the count field each time the book's
     * questions arrive.
     */
    var count = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_test)
        // Must run before loadTests, which reads educenterId under the center's node.
        initVars()
        initStatusBar()
        loadTests()
        loadBooks()

        findViewById<MaterialButton>(R.id.btnTests).setOnClickListener {
            loadTests()
        }
        findViewById<MaterialButton>(R.id.btnCreateTest).setOnClickListener {
            createTest()
        }

        findViewById<MaterialButton>(R.id.btnResult).setOnClickListener {
            clickResult()
        }
        findViewById<MaterialButton>(R.id.btnShowCreateTest).setOnClickListener {
            visibleCreateTestForm()
        }
    }

    private fun initVars(){
        intent.extras.let {
            // The launching intent must carry an "id" string extra; without it the double-bang
            // throws and the screen fails to start.
            educenterId = it!!.getString("id")!!
        }
    }

    private fun loadBooks(){
        // This listener stays attached until the screen is destroyed, so both lists are cleared and
        // rebuilt on every change to "Books". Otherwise each update would append duplicates.
        bookListener = referenceBook.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()){
                    bookList.clear()
                    bookNameList.clear()
                    for (i in snapshot.children){
                        var book = i.getValue(Book::class.java)
                        // The database key is stored as the book id, since createTest maps the
                        // chosen name back to this id to query questions.
                        book?.id = i.key
                        bookList.add(book!!)
                        bookNameList.add(book.name!!)
                    }
                    val adapter = ArrayAdapter(applicationContext,R.layout.item_address,bookNameList)
                    findViewById<AutoCompleteTextView>(R.id.edtBook).setAdapter(adapter)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                toast(this@CreateTestActivity,error.message!!)
            }

        })
    }

    private fun loadTests(){
        // A one-time read, so later changes are not shown until btnTests triggers it again. With
        // no saved test, the create form is shown instead of the list.
        reference.child(educenterId).child("tests").addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()){
                    questionList.clear()
                    for (i in snapshot.children){
                        var question = i.getValue(Ques::class.java)
                        questionList.add(question!!)
                    }

                    val adapter = EduQuesAdapter(questionList)
                    findViewById<RecyclerView>(R.id.recyclerQuestions).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerQuestions).adapter = adapter
                    findViewById<ConstraintLayout>(R.id.constCreateTest).visibility = View.GONE
                }else{
                    findViewById<ConstraintLayout>(R.id.constCreateTest).visibility = View.VISIBLE
                }
            }

            override fun onCancelled(error: DatabaseError) {
                toast(this@CreateTestActivity,error.message!!)
            }

        })
    }


    private fun createTest(){

        // Non-cancelable, so the user cannot dismiss it; each failure branch below and both upload
        // outcomes close it.
        createDialog = Dialog(this)
        createDialog.setContentView(R.layout.dialog_create_test)
        createDialog.setCancelable(false)
        createDialog.show()

        val bookName = findViewById<AutoCompleteTextView>(R.id.edtBook).text.toString()
        val countQues = findViewById<TextInputEditText>(R.id.edtCountTest).text.toString()
        val passwordTest = findViewById<TextInputEditText>(R.id.edtPasswordTest).text.toString()

        var bookId = ""

        // Case-sensitive match, so "Tarix" does not match "tarix". If several books share a name,
        // the last one in the list wins. An unmatched name leaves bookId empty and takes the
        // field_empty branch.
        for (i in bookList){
            if (i.name.equals(bookName,false)){
                bookId = i.id.toString()
            }
        }

        if (bookId.isNotEmpty() && countQues.isNotEmpty() && passwordTest.isNotEmpty()){

            val reference = FirebaseDatabase.getInstance().getReference(QUESTIONS)
            // Questions are linked to a book through their bookId child, so only that book's
            // questions come back.
            reference.orderByChild("bookId").equalTo(bookId).addListenerForSingleValueEvent(object : ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()){
                        // Replaces the saved-test questions loaded by loadTests; from here the
                        // list holds the candidate pool for the random pick.
                        questionList.clear()
                        for (i in snapshot.children){
                            var qus = i.getValue(Ques::class.java)
                            qus?.id = i.key
                            questionList.add(qus!!)
                        }
                        count = findViewById<TextInputEditText>(R.id.edtCountTest).text.toString().toInt()
                        startLoadTest()
                    }else{
                        toast(this@CreateTestActivity,getString(R.string.unknow_error))
                        createDialog.dismiss()
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    toast(this@CreateTestActivity,getString(R.string.unknow_error))
                    createDialog.dismiss()
                }

            })

        }else{
            toast(this, getString(R.string.field_empty))
            createDialog.dismiss()
        }

    }

    private fun startLoadTest(){
        newQuestionList.clear()

        // Picks `count` random questions, avoiding repeats while unused ones remain
        var randList : MutableList<Int> = ArrayList()
        // With 3 questions and count 5, the first three picks are distinct. Once randList holds 3
        // entries the retry loop stops, so picks 4 and 5 may repeat earlier ones. A count of 0 or
        // less skips the loop and uploads an empty test.
        for (test in 1..count) {
            var rand = Random.nextInt(0, questionList.size)
            // The size guard stops the retry loop once every index has been used; without it, a
            // count above the pool size would loop forever.
            while (randList.contains(rand) && randList.size < questionList.size) {
                rand = Random.nextInt(0, questionList.size)
            }
            randList.add(rand)
            newQuestionList.add(questionList.get(rand))
        }
        uploadTests()
    }

    private fun uploadTests(){
        if (educenterId.isEmpty()){
            toast(this,getString(R.string.unknow_error))
            createDialog.dismiss()
        }
        val reference = FirebaseDatabase.getInstance().getReference(EDUCENTER).child(educenterId)
        // setValue replaces the whole "tests" node, so the previous test is discarded rather than
        // merged. The list is stored as children indexed from 0.
        reference.child("tests").setValue(newQuestionList).addOnCompleteListener {
            if (it.isSuccessful){
                toast(this,"Created tests")
                createDialog.dismiss()
            }else{
                toast(this,getString(R.string.unknow_error))
                createDialog.dismiss()
            }
        }.addOnFailureListener {
            toast(this,getString(R.string.unknow_error))
            createDialog.dismiss()
        }
        // The password is read again from the field at upload time and written without waiting for
        // the test upload to finish.
        val passwordTest = findViewById<TextInputEditText>(R.id.edtPasswordTest).text.toString()
        reference.child("testpassword").setValue(passwordTest)
        // Clears the results stored under this center when the new test is written.
        reference.child("results").removeValue()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the live books listener so its callbacks stop updating views after the screen
        // is destroyed.
        bookListener?.let { referenceBook.removeEventListener(it) }
    }

    private fun visibleCreateTestForm(){
        // INVISIBLE keeps the list's layout space, whereas loadTests hides the form with GONE.
        findViewById<RecyclerView>(R.id.recyclerQuestions).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.constCreateTest).visibility = View.VISIBLE
    }

    private fun initStatusBar() {
        // The light status bar flag exists from API level 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    private fun clickResult(){
        val intent = Intent(applicationContext,FinalTestResultActivity::class.java)
        // The results screen reads the id under "edu_center_id", a different key from the "id"
        // extra this screen receives.
        intent.putExtra("edu_center_id",educenterId)
        startActivity(intent)
    }
}
