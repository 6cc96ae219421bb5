/*
 * Verifies a phone number through Firebase SMS sign-in, then looks that number up in the users
 * database node and hands off to LoginActivity. onCreate calls initVars first, which reads the
 * "phone" extra, builds the verification callbacks and starts the countdown, and only then calls
 * sendPhoneNumber, which needs all three. The id that onCodeSent stores is paired with the typed
 * code when the confirm button is pressed. Automatic verification and manual entry both end in
 * signInWithPhoneAuthCredential, which saves the phone and calls checkUser on success. checkUser
 * copies the stored profile into preferences and tells LoginActivity through the "exists" extra
 * whether a matching user was found.
 */
package com.mellador.tarixtest.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mellador.tarixtest.R
import com.mellador.tarixtest.data.USERS
import com.mellador.tarixtest.model.User
import com.mellador.tarixtest.util.PreferenceProvider
import com.mellador.tarixtest.util.toast
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.concurrent.TimeUnit

class OtpSendActivity:  AppCompatActivity() {
    /**
     * Built in initVars; it is lateinit, so it must be set before sendPhoneNumber passes it to the
     * options builder.
     */
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    private var otp_code: String? = null
    val database: DatabaseReference =
        FirebaseDatabase.getInstance().getReference(USERS)

    /**
     * onCodeSent overwrites this with the id Firebase issues; until then the confirm button builds
     * its credential from the initial value.
     */
    var ver_id: String = "verify_id"
    /**
     * Read from the intent's "phone" extra and stays null if the extra is absent, in which case
     * the !! in sendPhoneNumber throws.
     */
    var phone: String? = null
    /**
     * Held in a field so onDestroy can cancel it.
     */
    private var timer: CountDownTimer? = null
    private lateinit var reference: DatabaseReference
    private lateinit var prefs: PreferenceProvider
    private lateinit var auth: FirebaseAuth
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_otp)

        // Must come before sendPhoneNumber, because it sets auth, phone and callbacks.
        initVars()
        initStatusBar()

        findViewById<MaterialButton>(R.id.confirm_btn).setOnClickListener {
            // validate only rejects an empty field; length and digit checks are left to Firebase,
            // which reports a wrong code through the sign-in result.
            if (validate()){
                otp_code = findViewById<TextInputEditText>(R.id.smsEdit).text.toString()

                val credential = PhoneAuthProvider.getCredential(ver_id, otp_code!!)
                signInWithPhoneAuthCredential(credential)
            }
        }

        sendPhoneNumber()


    }

    private fun sendPhoneNumber(){
        // Firebase sends the SMS and reports through callbacks bound to this activity; the
        // 60-second timeout here is separate from the 120-second on-screen countdown.
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(phone!!)       // Phone number to verify
            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
            .setActivity(this)                 // Activity for callback binding
            .setCallbacks(callbacks)          // OnVerificationStateChangedCallbacks
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    private fun validate(): Boolean{
        return !(findViewById<TextInputEditText>(R.id.smsEdit).text.toString().isEmpty())
    }

    private fun initVars() {
        prefs = PreferenceProvider(applicationContext)
        reference = FirebaseDatabase.getInstance().getReference(USERS)
        auth = FirebaseAuth.getInstance()

        // Defaults to null when the extra is missing or the intent has no extras.
        phone = intent.extras?.getString("phone", null)

        callbacks = object: PhoneAuthProvider.OnVerificationStateChangedCallbacks(){

            // Reached when Firebase verifies without manual entry, so the credential is signed in
            // directly and the confirm button is not needed.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                signInWithPhoneAuthCredential(credential)
                Log.d("TAG", "onVerificationFailed")
            }

            override fun onVerificationFailed(e: FirebaseException) {
                Log.d("TAG", "onVerificationFailed", e)

                // Only the two listed exception types show a toast; any other failure is just
                // logged.
                when (e) {
                    is FirebaseAuthInvalidCredentialsException -> {
                        // Invalid request
                        toast(this@OtpSendActivity, getString(R.string.enter_phone_again))
                    }
                    is FirebaseTooManyRequestsException -> {
                        // The SMS quota for the project has been exceeded
                        toast(this@OtpSendActivity, getString(R.string.unknow_error))
                    }
                }
            }
            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                // The resend token is not kept, so a resend cannot be forced from this screen.
                ver_id = verificationId
            }
        }

        findViewById<TextView>(R.id.tvPhoneSenOtp).text = "$phone raqamiga 6 ta raqamli tasdiqlash kodi yuborildi"

        // The countdown starts when the activity is created, before the SMS request is issued.
        initCountDown()
    }


    private fun initStatusBar() {
        // this statement is for changing status bar icon color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // The activity-scoped listener is tied to this activity's lifecycle, so it is not called
        // after the activity stops.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task: Task<AuthResult> ->
                if (task.isSuccessful) {
                    // The phone is saved before the lookup, so it stays stored even if the
                    // database read is cancelled.
                    prefs.savePhone(phone.toString())
                    toast(this@OtpSendActivity, phone.toString())

                    checkUser()
                } else {
                    toast(this@OtpSendActivity, getString(R.string.error_code))
                }
            }
    }

    private fun checkUser(){

        // A one-time read of the users node, filtered to children whose "phone" field equals the
        // verified number.
        reference.orderByChild("phone").equalTo(phone).addListenerForSingleValueEvent(object :
            ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()){
                    for (datasnapShot in snapshot.children){
                        // The !! throws if a matching child cannot be mapped to User.
                        val user = datasnapShot.getValue(User::class.java)!!

                        prefs.saveName(user.name.toString())
                        prefs.saveSurname(user.surname.toString())
                        prefs.saveRegion(user.region.toString())
                        prefs.saveDistrict(user.district.toString())
                        prefs.saveQuarter(user.quarter.toString())

                        val intent = Intent(applicationContext, LoginActivity::class.java).apply {
                            // true tells LoginActivity that a profile already exists for this
                            // phone.
                            putExtra("exists", true)
                            putExtra("phone", phone)
                        }
                        startActivity(intent)
                        finish()
                    }
                }else{
                    val intent = Intent(applicationContext, LoginActivity::class.java).apply {
                        // No matching child, so LoginActivity receives false along with the phone.
                        putExtra("exists", false)
                        putExtra("phone", phone)
                    }
                    startActivity(intent)
                    finish()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // On a cancelled read the user only sees the error message and stays on this
                // screen.
                toast(this@OtpSendActivity, error.message)
            }

        })
    }

    private fun initCountDown() {
        // Runs for 120000 ms in total and ticks every 1000 ms.
        timer = object : CountDownTimer(120000, 1000) {
            // Callback function, fired on regular interval
            override fun onTick(tick: Long) {
                // Example: tick 95000 gives m = 95000 / 60000 = 1, padded to "01", and s = 95 % 60
                // = 35, so the label shows "01:35".
                var m = (tick / (1000 * 60)).toString()
                var s = (tick / 1000 % 60).toString()
                if (m.length == 1) {
                    m = "0$m"
                }
                if (s.length == 1) {
                    s = "0$s"
                }
                val text = "$m:$s"
                findViewById<TextView>(R.id.tvCountDown).text = text
            }

            // Callback function, fired
            // when the time is up
            override fun onFinish() {
                // When time runs out, the clock label is replaced by the prompt to enter the phone
                // again.
                findViewById<TextView>(R.id.tvCountDown).text =
                    getString(R.string.enter_phone_again)
            }
        }
        timer?.start()
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops onTick and onFinish from reaching this activity's views after it is destroyed.
        timer?.cancel()
    }

    override fun onBackPressed() {
        // Back opens a new LoginActivity and closes this one, instead of returning to whatever
        // screen lies beneath it.
        startActivity(Intent(applicationContext, LoginActivity::class.java))
        finish()
    }

}
