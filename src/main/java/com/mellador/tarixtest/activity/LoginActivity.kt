package com.mellador.tarixtest.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mellador.tarixtest.R
import com.mellador.tarixtest.util.toast
import kotlinx.android.synthetic.main.activity_login.*

/**
 * Takes the phone number for OtpSendActivity. Opened back by it with the "exists" extra, it moves
 * on to HomeActivity for a known user and to EnterPersonInfoActivity for a new one.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null && extras.containsKey("exists")) {
            val next = if (extras.getBoolean("exists")) HomeActivity::class.java else EnterPersonInfoActivity::class.java
            startActivity(Intent(applicationContext, next))
            finish()
            return
        }
        setContentView(R.layout.activity_login)

        btnLogin.setOnClickListener {
            val phone = edtPhone.text.toString()
            if (phone.isEmpty()) {
                toast(getString(R.string.enter_phone))
                return@setOnClickListener
            }
            val intent = Intent(applicationContext, OtpSendActivity::class.java)
            intent.putExtra("phone", phone)
            startActivity(intent)
            finish()
        }
    }
}
