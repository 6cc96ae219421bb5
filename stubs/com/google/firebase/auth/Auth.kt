/*
 * Stand-in for Firebase phone sign-in (no registry serves it). verifyPhoneNumber issues a random
 * 6-digit code for a number in E.164 form (+ and up to 15 digits; others fail verification) and
 * "sends" it as the SMS: it is logged, and PhoneAuthProvider.sentSms
 * reads it back, as a user reads the SMS. signInWithCredential succeeds only with the code issued
 * for that verification id.
 */
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

interface AuthResult

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val code: String)

class FirebaseAuth private constructor() {
    internal val codes = mutableMapOf<String, String>()

    /**
     * The returned task is already complete here; the real call checks the code with the server
     * and completes later.
     */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        if (codes[credential.verificationId] == credential.code) {
            source.setResult(object : AuthResult {})
        } else {
            source.setException(FirebaseAuthInvalidCredentialsException("The SMS code is invalid"))
        }
        return source.task
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class PhoneAuthOptions private constructor(internal val builder: Builder) {
    class Builder internal constructor(internal val auth: FirebaseAuth) {
        internal var phoneNumber = ""
        internal var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        /**
         * Timeout and activity are ignored here, while the real builder uses both during
         * verification.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        fun setActivity(activity: Activity) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(this)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

object PhoneAuthProvider {
    private val sms = mutableMapOf<String, String>()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val builder = options.builder
        if (!builder.phoneNumber.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
            Handler(Looper.getMainLooper()).post {
                builder.callbacks?.onVerificationFailed(FirebaseAuthInvalidCredentialsException("Phone number not in E.164 format"))
            }
            return
        }
        val code = Random.nextInt(0, 1000000).toString().padStart(6, '0')
        val verificationId = UUID.randomUUID().toString()
        builder.auth.codes[verificationId] = code
        sms[builder.phoneNumber] = code
        Log.i("PhoneAuthProvider", "SMS to ${builder.phoneNumber}: $code")
        Handler(Looper.getMainLooper()).post {
            builder.callbacks?.onCodeSent(verificationId, ForceResendingToken())
        }
    }

    @JvmStatic
    fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)

    /** The last SMS code sent to phoneNumber. */
    @JvmStatic
    fun sentSms(phoneNumber: String): String? = sms[phoneNumber]
}
