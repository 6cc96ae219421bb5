/*
 * Hosts the four bottom-navigation tabs in the navHost container and sends two options-menu
 * entries to other screens. Each tab selection builds a new fragment and replaces whatever navHost
 * holds, so a tab keeps no state across switches. The home tab is shown on first creation only;
 * after recreation the fragment manager restores the current tab.
 */
package com.mellador.tarixtest.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.mellador.tarixtest.R
import com.mellador.tarixtest.ui.home.HomeFragment
import com.mellador.tarixtest.ui.message.MessageFragment
import com.mellador.tarixtest.ui.profile.ProfileFragment
import com.mellador.tarixtest.ui.stats.StatsFragment
import kotlinx.android.synthetic.main.activity_home.*

/**
 * The main screen: books, leaderboard, messages and profile behind the bottom navigation, and the
 * education centre's two entries in the options menu.
 */
class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Any id not matched, navigation_home included, falls back to HomeFragment, and returning
        // true marks the tapped item as selected.
        navView.setOnItemSelectedListener { item ->
            showFragment(
                when (item.itemId) {
                    R.id.navigation_stats -> StatsFragment()
                    R.id.navigation_message -> MessageFragment()
                    R.id.navigation_profile -> ProfileFragment()
                    else -> HomeFragment()
                }
            )
            true
        }
        // Skipped on recreation, since a fresh HomeFragment would otherwise replace the tab the
        // fragment manager has just restored.
        if (savedInstanceState == null) {
            showFragment(HomeFragment())
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.navHost, fragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home_menu, menu)
        return true
    }

    // Ids not handled here go to the superclass, and its answer is returned; handled ids return
    // true.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuEduCenter -> startActivity(Intent(applicationContext, EnterEduCenterActivity::class.java))
            R.id.menuTest -> startActivity(Intent(applicationContext, EnterTestActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
