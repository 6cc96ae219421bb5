/*
 * Shows the no-connection screen. Its retry button starts SplashActivity afresh and finishes this
 * activity so that it leaves the back stack.
 */
package com.mellador.tarixtest.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mellador.tarixtest.R
import kotlinx.android.synthetic.main.activity_no_internet.*

/**
 * Tells the user there is no connection; retrying starts again from SplashActivity.
 */
class NoInternetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_internet)

        // No connection check is made here before the restart.
        btnRetry.setOnClickListener {
            startActivity(Intent(applicationContext, SplashActivity::class.java))
            finish()
        }
    }
}
