/*
 * Small UI helpers written as extension functions: a short toast, showing or hiding a ProgressBar,
 * and a Snackbar with a dismiss action. Also an MD5 hex digest of a string.
 */
package com.mellador.tarixtest.util

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import java.math.BigInteger
import java.security.MessageDigest

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Context.toast compiles to a static toast(Context, String), so this wrapper needs another JVM
 * name to avoid a clash.
 */
@JvmName("toastIn")
fun toast(context: Context, message: String) = context.toast(message)

fun ProgressBar.show() {
    this.visibility = View.VISIBLE
}

fun ProgressBar.hide() {
    // INVISIBLE keeps the bar's layout space, unlike GONE.
    this.visibility = View.INVISIBLE
}
fun View.snackbar(message:String){
    // 7000 is a custom duration in milliseconds.
    val snackbar = Snackbar.make(this,message,7000)
    snackbar.setAction("Ok"){
        snackbar.dismiss()
    }.show()
}

fun md5(input:String): String {
    val md = MessageDigest.getInstance("MD5")
    // Signum 1 makes the digest read as positive. toString(16) drops leading zeros, and padStart
    // puts them back, so a digest beginning 0x0a still gives 32 hex characters.
    return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
}
