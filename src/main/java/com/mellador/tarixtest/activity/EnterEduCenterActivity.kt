/*
 * Lets an education center sign in by choosing its name from a suggestion list and typing a
 * password, then opens CreateTestActivity with the center's id. onCreate shows a progress dialog
 * and asks TestViewModel to load the centers. The observer fills the autocomplete field and closes
 * the dialog when the list arrives. The enter button queries the EDUCENTER node in Firebase by
 * exact name and compares each match's stored password with the MD5 hex of the typed one.
 * initLoading must run before the observer or click handler touch the dialog field.
 */
package com.mellador.tarixtest.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mellador.tarixtest.R
import com.mellador.tarixtest.data.EDUCENTER
import com.mellador.tarixtest.model.EduCenter
import com.mellador.tarixtest.util.toast
import com.mellador.tarixtest.viewmodel.TestViewModel
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.math.BigInteger
import java.security.MessageDigest

class EnterEduCenterActivity : AppCompatActivity() {

    private lateinit var viewModel: TestViewModel
    /**
     * Suggestion names. Each liveEduCenters emission appends to this list without clearing it, so
     * repeated emissions repeat entries.
     */
    private var listEduCenter: MutableList<String> = mutableListOf()

    private lateinit var loading: Dialog

    /**
     * Points at the EDUCENTER child of the default database and is created at construction, before
     * onCreate runs.
     */
    private var reference: DatabaseReference =
        FirebaseDatabase.getInstance().getReference(EDUCENTER)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_test)

        viewModel = ViewModelProvider(this).get(TestViewModel::class.java)

        // The dialog shown here stays up until the first center list reaches the observer below.
        initLoading()
        initStatusBar()
        initAnimations()

        viewModel.loadEduCenter()
        findViewById<TextView>(R.id.tvEnterEdu).text = getString(R.string.edu_center_profil)

        viewModel.liveEduCenters.observe(this, object : Observer<List<EduCenter?>?> {
            override fun onChanged(eduCenters: List<EduCenter?>?) {
                // The list, each entry and each name are force-unwrapped, so a null list, a null
                // entry or a center without a name throws here.
                for (eduCenter in eduCenters!!)
                    listEduCenter.add(eduCenter!!.name!!)

                val adapter = ArrayAdapter(
                    applicationContext, R.layout.item_address, listEduCenter
                )
                findViewById<AutoCompleteTextView>(R.id.edtEduCenter).setAdapter(adapter)
                loading.dismiss()
            }
        })

        findViewById<ExtendedFloatingActionButton>(R.id.btnEnter).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                loading.show()

                val password = findViewById<TextInputEditText>(R.id.edtPassword).text.toString()
                val eduCenterName = findViewById<AutoCompleteTextView>(R.id.edtEduCenter).text.toString()

                // This is an exact match on the name child. Several centers may share a name; the
                // loop below takes the first one whose password hash matches.
                reference.orderByChild("name").equalTo(eduCenterName).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        loading.dismiss()
                        var finded = false
                        var eduCenterId: String? = ""
                        for (ds in snapshot.children) {
                            val eduCenter = ds.getValue(EduCenter::class.java)
                            // Passwords are compared as lowercase 32-character hex MD5 strings. A
                            // null center or a null stored password makes the comparison false.
                            if (eduCenter?.password.equals(md5(password))) {
                                finded = true
                                eduCenterId = eduCenter?.id
                                break
                            }
                        }

                        if (finded) {
                            val intent = Intent(applicationContext, CreateTestActivity::class.java)
                            // The id is non-null asserted, so a matched center whose id is null
                            // throws here.
                            intent.putExtra("id", eduCenterId!!)
                            startActivity(intent)
                            finish()
                        } else {
                            toast(this@EnterEduCenterActivity, getString(R.string.password_error))
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        toast(this@EnterEduCenterActivity, databaseError.message)
                        loading.dismiss()
                    }
                })
            }
        })
    }

    private fun initLoading() {
        // Shown immediately and later dismissed by the observer or by either Firebase callback.
        loading = Dialog(this)
        loading.setContentView(R.layout.dialog_progress)
        loading.show()
    }

    fun md5(input: String): String {
        // BigInteger(1, digest) reads the 16 digest bytes as a positive number. toString(16) drops
        // leading zeros, so a digest starting 0x0a gives 31 digits; padStart restores 32. Input
        // bytes are UTF-8, the default of toByteArray.
        val cipher = MessageDigest.getInstance("MD5")

        val digest = cipher.digest(input.toByteArray())
        val bigInt = BigInteger(1, digest)
        return bigInt.toString(16).padStart(32, '0')
    }

    private fun initAnimations() {
        findViewById<ImageView>(R.id.imgTopTest).animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        findViewById<ImageView>(R.id.imgBottomTest).animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)
        findViewById<ImageView>(R.id.imgTop2Test).animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        findViewById<ImageView>(R.id.imgBottom2Test).animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)
        findViewById<ImageView>(R.id.imgTop3Test).animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        findViewById<ImageView>(R.id.imgBottom3Test).animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)
        findViewById<LinearLayout>(R.id.linearRegisterTest).animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.small_to_big)
    }

    override fun onResume() {
        super.onResume()
        // Applies the fade transition each time the activity resumes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun initStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clears the translucent status flag so the transparent statusBarColor set next is
            // drawn.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Sets or clears the given flag bits. Example: flags 0b1100 and bits 0b0100 with on=false give
     * 0b1000, and with on=true give 0b1100. Writing attributes back to the window is what applies
     * the change.
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }
}
