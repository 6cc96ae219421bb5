/*
 * Shows a screen where the user picks an education center by name and types a test password, and
 * opens FinalTestActivity for that center when the password matches. On create, a loading dialog
 * is shown, the view model loads the centers, and the observer fills the autocomplete field and
 * dismisses the dialog. The enter button queries the EDUCENTER node for children whose name equals
 * the typed text and compares each match's testpassword. On a match the center id is passed as
 * "edu_center_id" and this screen finishes. The loading dialog is shown on each attempt and
 * dismissed in every result branch.
 */
package com.mellador.tarixtest.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mellador.tarixtest.R
import com.mellador.tarixtest.data.EDUCENTER
import com.mellador.tarixtest.model.EduCenter
import com.mellador.tarixtest.util.toast
import com.mellador.tarixtest.viewmodel.TestViewModel
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.activity_enter_test.*

class EnterTestActivity : AppCompatActivity() {
    // Must be created by initLoading before the observer or the click handler touch it.
    private lateinit var loading: Dialog
    private lateinit var viewModel: TestViewModel
    // Only ever appended to by the centers observer, never cleared.
    private var listEduCenter = mutableListOf<String>()
    private var reference = FirebaseDatabase.getInstance().getReference(EDUCENTER)
    // Set only on a password match and never reset, so once a match has happened its id is kept
    // for later attempts.
    var eduCenterId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_test)
        viewModel = ViewModelProvider(this).get(TestViewModel::class.java)

        // Runs before loadEduCenter so the observer always finds the dialog ready to dismiss.
        initLoading()
        initStatusBar()
        initAnimations()


        viewModel.loadEduCenter()
        viewModel.liveEduCenters.observe(this, Observer {
            for (eduCenter in it) {
                // A center whose name is null throws here.
                listEduCenter.add(eduCenter.name!!)
            }
            val adapterAddress = ArrayAdapter(
                applicationContext,
                R.layout.item_address,
                listEduCenter
            )
            edtEduCenter.setAdapter(
                adapterAddress
            )
            // The first delivered list ends the initial loading state.
            loading.dismiss()
        })

        btnEnter.setOnClickListener() {
            loading.show()
            var name = edtEduCenter.text.toString()
            var passwordtest = edtPassword.text.toString()

            // Both fields must be non-empty; otherwise a field_empty toast is shown and no query
            // is made.
            if (name.isNotEmpty() && passwordtest.isNotEmpty()) {

                // equalTo keeps only children whose name equals the typed text exactly.
                var query = reference
                    .orderByChild("name")
                    .equalTo(
                        name
                    )
                // Reads the matching children once instead of staying subscribed to changes.
                query.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        if (snapshot.exists()) {
                            // If several children match both name and password, the one read last
                            // wins; for example, two centers named "A" with password "1" leave the
                            // later one's id.
                            for (data in snapshot.children) {
                                var educenter = data.getValue(EduCenter::class.java)
                                // A center with a null or empty stored password never matches.
                                if (!educenter!!.testpassword.isNullOrEmpty() && educenter.testpassword == passwordtest) {
                                    eduCenterId = educenter.id
                                }

                            }
                            loading.dismiss()
                            if (!eduCenterId.isNullOrEmpty()) {
                                var intent = Intent(applicationContext, FinalTestActivity::class.java)
                                intent.putExtra("edu_center_id", eduCenterId)
                                startActivity(intent)
                                // Finishing removes this screen, so going back from the test does
                                // not return here.
                                finish()

                            } else {
                                toast(this@EnterTestActivity, getString(R.string.password_error))
                            }
                        } else {
                            // Reached when no center has exactly that name.
                            toast(
                                this@EnterTestActivity,
                                getString(R.string.this_educenter_not_exists)
                            )
                            loading.dismiss()
                        }

                    }

                    // Called if the read is denied or fails; the database message is shown as is.
                    override fun onCancelled(error: DatabaseError) {
                        toast(this@EnterTestActivity, error.message)
                        loading.dismiss()
                    }
                })
            } else {
                toast(this@EnterTestActivity, getString(R.string.field_empty))
                loading.dismiss()
            }
        }


    }

    private fun initLoading() {
        loading = Dialog(this)
        loading.setContentView(R.layout.dialog_progress)
        loading.show()
    }

    private fun initAnimations() {
        imgTopTest.animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        imgBottomTest.animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)

        imgTop2Test.animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        imgBottom2Test.animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)

        imgTop3Test.animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        imgBottom3Test.animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)

        linearRegisterTest.animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.small_to_big)
    }

    override fun onResume() {
        super.onResume()
        // Applies a fade transition each time this screen resumes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun initStatusBar() {
        // statusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            //status bar shaffofligi flagini olib tashlaymiz
            setWindowFlag(
                this,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                false
            )
            //status barga rang beramiz. ixtiyoriy
            window.statusBarColor = Color.TRANSPARENT

        }
    }

    // Sets or clears the given bits in the window flags; for example, flags 0b0110 with bits
    // 0b0100 and on false become 0b0010.
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        // Assigning the edited attributes back makes the window apply the new flags.
        win.attributes = winParams
    }
}
