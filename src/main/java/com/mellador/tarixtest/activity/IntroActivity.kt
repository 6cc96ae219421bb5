/*
 * Runs the first-run walkthrough. Three pages, each a raw animation resource with a title and a
 * body string, are shown in a ViewPager2. A single button either pages forward or ends the
 * walkthrough.
 */
package com.mellador.tarixtest.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.IntroAdapter
import com.mellador.tarixtest.model.IntroPage
import com.mellador.tarixtest.util.PreferenceProvider
import kotlinx.android.synthetic.main.activity_intro.*

/**
 * First-run pages. The button pages forward; on the last page it saves the first-run flag that
 * SplashActivity reads and opens LoginActivity.
 */
class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        val adapter = IntroAdapter()
        adapter.setPages(mutableListOf(
            IntroPage(R.raw.loading1, getString(R.string.intro_title1), getString(R.string.intro_content1)),
            IntroPage(R.raw.loading2, getString(R.string.intro_title2), getString(R.string.intro_content2)),
            IntroPage(R.raw.loading3, getString(R.string.intro_title3), getString(R.string.intro_content3))
        ))
        viewPagerIntro.adapter = adapter

        btnNext.setOnClickListener {
            // With three pages the button moves from page 0 to 1 to 2; a tap on page 2, which is
            // itemCount - 1, takes the else branch.
            if (viewPagerIntro.currentItem < adapter.itemCount - 1) {
                viewPagerIntro.currentItem = viewPagerIntro.currentItem + 1
            } else {
                PreferenceProvider(applicationContext).saveFirstTime(true)
                startActivity(Intent(applicationContext, LoginActivity::class.java))
                // Finishing removes the intro from the back stack, so Back from the login screen
                // does not return to it.
                finish()
            }
        }
    }
}
