package com.mellador.tarixtest

import com.mellador.tarixtest.activity.HomeActivity
import com.mellador.tarixtest.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class SplashTest : AppTest() {
    @Test
    fun knownUserLandsHome() {
        prefs.saveFirstTime(true)
        prefs.savePhone("+998901112233")
        prefs.saveName("Ali")
        launch(SplashActivity::class.java)
        idle(3)
        assertEquals(HomeActivity::class.java.name, nextStarted())
    }
}
