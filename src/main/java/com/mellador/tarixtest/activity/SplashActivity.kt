/*
 * Splash screen that chooses the next screen and opens it after three seconds. While a fixed
 * deadline still lies ahead, it only shows a message and goes nowhere. Otherwise it resets the
 * admin flag, sends the user to NoInternetActivity when offline, and records today's date stamp.
 * Routing goes first launch to IntroActivity, no saved phone to LoginActivity, no saved name to
 * EnterPersonInfoActivity, and everything else to HomeActivity. The delayed start is posted to a
 * main-looper handler that onDestroy clears.
 */
package com.mellador.tarixtest.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.util.PreferenceProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.random.Random

class SplashActivity : AppCompatActivity() {

    private lateinit var prefs: PreferenceProvider
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lottie raw resources; initLoading shows one of them at random.
     */
    private val loadingList = listOf(
        R.raw.loading1,
        R.raw.loading2,
        R.raw.loading3,
        R.raw.loading4,
        R.raw.loading5,
        R.raw.loading6,
        R.raw.loading7,
        R.raw.loading8,
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val cal = Calendar.getInstance()
        val today = cal.time

        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // The deadline is parsed with the dd/MM/yyyy pattern and compared with the current time
        // through Date.compareTo.
        val deadline = sdf.parse("01/02/2022")

        // While the deadline is still ahead, only the slogan changes and no navigation is
        // scheduled, so the user stays on this screen and prefs is never initialized.
        if (deadline > today){
            findViewById<TextView>(R.id.slogan).text = "Dastur 1-fevraldan yangi imkoniyatlar qo'shilgan xolda yana ishga tushadi."
            return
        }

        prefs = PreferenceProvider(applicationContext)
        // Runs on every launch that gets past the deadline check.
        prefs.saveAdmin(false)

        if (!isConnected()){
            startActivity(Intent(applicationContext, NoInternetActivity::class.java))
            // finishAffinity closes every activity in the task, so back cannot return to the
            // splash screen.
            finishAffinity()
            return
        }

        initLive()
        initStatusBar()
        initLoading()

        // HomeActivity is the default target, replaced below when setup is incomplete.
        var intent: Intent = Intent(applicationContext, HomeActivity::class.java)

        if (!isSecondTime()){
            intent= Intent(applicationContext, IntroActivity::class.java)
        }else{
            val phone = prefs.getPhone()
            if (phone.isNullOrEmpty()){
                intent= Intent(applicationContext, LoginActivity::class.java)
            }else{
                val name = prefs.getName()
                if (name.isNullOrEmpty()){
                    intent= Intent(applicationContext, EnterPersonInfoActivity::class.java)
                }
            }
        }

        // The target is fixed when this runs, and the start fires after 3000 ms.
        handler.postDelayed(object : Runnable {
            override fun run() {
                startActivity(intent)
                finish()
            }
        }, 3000)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Back during the delay leaves the app; the next screen must not open after it.
        handler.removeCallbacksAndMessages(null)
    }

    private fun initLive() {
        val cal = Calendar.getInstance()
        val today = cal.time.toString().trim()
        // Takes the first ten characters of Date.toString, which hold the weekday, month and day
        // of month but not the year.
        val shortDate = today.substring(0, 10)
        // setTodayLive is called only when getTodayLive returns false for this day string.
        if (!prefs.getTodayLive(shortDate)){
            prefs.setTodayLive(shortDate)
        }
    }

    private fun initLoading() {
        // nextInt's upper bound is exclusive, so the index falls in 0 to size - 1.
        findViewById<LottieAnimationView>(R.id.loadingSplash).setAnimation(loadingList[Random.nextInt(0, loadingList.size)])
    }


    private fun initStatusBar() {
        // this statement is for changing status bar icon color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun isSecondTime(): Boolean{
        // Builds its own PreferenceProvider rather than using the prefs field, and returns
        // getFirst directly.
        return PreferenceProvider(applicationContext).getFirst()
    }

    private fun isConnected(): Boolean {
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // API 28 and above check network capabilities, while older versions fall back to
        // NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val network = connectivityManager.activeNetwork
                ?: // no active network
                return false
            val capabilities =
                connectivityManager.getNetworkCapabilities(network) ?: return false
            val suspended = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            // The network must offer internet, be validated and not be suspended; if any one of
            // these is missing, the result is false.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && !suspended // connection must not be suspended
        } else {
            val network = connectivityManager.activeNetworkInfo
            return network != null && network.isConnected
        }
    }
}
