/*
 * Drives the first screens under Robolectric and checks where each one sends the user next, given
 * the saved preferences, the connectivity shadow and what is typed or clicked. Each test builds
 * state through prefs, launches a screen and then reads the next started activity. The splash
 * tests call landing() several times in a row, so each call sees what earlier calls and saves left
 * behind.
 */
package com.mellador.tarixtest

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import androidx.viewpager2.widget.ViewPager2
import com.mellador.tarixtest.activity.EnterPersonInfoActivity
import com.mellador.tarixtest.activity.HomeActivity
import com.mellador.tarixtest.activity.IntroActivity
import com.mellador.tarixtest.activity.LoginActivity
import com.mellador.tarixtest.activity.NoInternetActivity
import com.mellador.tarixtest.activity.OtpSendActivity
import com.mellador.tarixtest.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 4: the splash routing, the intro, no connection, and the phone entry. */
class LaunchTest : AppTest() {

    /**
     * Asserts that the splash starts nothing at once and routes only after time passes. The 3000
     * ms of idling must cover its delay, and the result is the class name of the activity it
     * opened, or null.
     */
    private fun landing(): String? {
        launch(SplashActivity::class.java)
        assertNull(nextStarted())
        idle(3000)
        return nextStarted()
    }

    @Test
    fun splashRoutesByWhatIsSaved() {
        assertEquals(IntroActivity::class.java.name, landing())
        // Each save adds to the ones before it, so the order matters. With no first-run flag the
        // splash opens Intro, with the flag alone Login, with the flag and a phone
        // EnterPersonInfo, and with a name as well Home.
        prefs.saveFirstTime(true)
        assertEquals(LoginActivity::class.java.name, landing())
        prefs.savePhone("+998901112233")
        assertEquals(EnterPersonInfoActivity::class.java.name, landing())
        prefs.saveName("Aziz")
        assertEquals(HomeActivity::class.java.name, landing())
    }

    @Test
    fun splashGrantsTheDaysCoinsOnceAndClearsAdmin() {
        prefs.saveAdmin(true)
        // Two splash launches still leave 50 coins, so the second launch grants nothing more. The
        // admin flag saved before is cleared by the splash.
        landing()
        landing()
        assertEquals(50, prefs.getLive())
        assertFalse(prefs.isAdmin())
    }

    @Test
    fun noNetworkOpensNoInternetAndRetryGoesBackToSplash() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the splash opens NoInternetActivity instead of its usual route.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch(SplashActivity::class.java)
        assertEquals(NoInternetActivity::class.java.name, nextStarted())
        launch(NoInternetActivity::class.java).findViewById<Button>(R.id.btnRetry).performClick()
        assertEquals(SplashActivity::class.java.name, nextStarted())
    }

    @Test
    fun introPagesThenSavesFirstRunAndOpensLogin() {
        val intro = launch(IntroActivity::class.java)
        val next = intro.findViewById<Button>(R.id.btnNext)
        // Two Next taps move the pager to index 2, the last page, without saving the first-run
        // flag; only the third tap saves it and opens Login.
        next.performClick()
        next.performClick()
        assertEquals(2, intro.findViewById<ViewPager2>(R.id.viewPagerIntro).currentItem)
        assertFalse(prefs.getFirst())
        next.performClick()
        assertTrue(prefs.getFirst())
        assertEquals(LoginActivity::class.java.name, nextStarted())
    }

    @Test
    fun loginRefusesAnEmptyPhoneAndSendsATypedOne() {
        val login = launch(LoginActivity::class.java)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(app.getString(R.string.enter_phone), lastToast())
        assertNull(nextStarted())
        login.findViewById<EditText>(R.id.edtPhone).setText("+998901112233")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // Reads the Intent itself rather than just the class name, so the phone extra can be
        // checked.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(OtpSendActivity::class.java.name, sent.component!!.className)
        assertEquals("+998901112233", sent.getStringExtra("phone"))
    }

    @Test
    fun loginReturnedWithExistsMovesOn() {
        // The exists extra decides the route: true goes to Home, false to the registration form.
        launch(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("exists", true))
        assertEquals(HomeActivity::class.java.name, nextStarted())
        launch(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("exists", false))
        assertEquals(EnterPersonInfoActivity::class.java.name, nextStarted())
    }
}
