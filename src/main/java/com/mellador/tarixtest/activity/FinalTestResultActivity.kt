/*
 * Shows the results list for one education centre. onCreate binds a StatsAdapter to
 * recyclerResults and then asks StatsViewModel to load that centre's users. Each value that
 * liveUsers emits while the screen is alive replaces the adapter's rows.
 */
package com.mellador.tarixtest.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.StatsAdapter
import com.mellador.tarixtest.ui.stats.StatsViewModel
import kotlinx.android.synthetic.main.activity_final_test_result.*

/**
 * The results of the centre's test ("edu_center_id" extra), best first, kept live.
 */
class FinalTestResultActivity : AppCompatActivity() {

    private val mAdapter = StatsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final_test_result)
        recyclerResults.adapter = mAdapter

        val viewModel = ViewModelProvider(this).get(StatsViewModel::class.java)
        viewModel.liveUsers.observe(this) { mAdapter.setUsers(it) }
        // A missing extra passes null on to the view model.
        viewModel.loadUserForFinalTest(intent.extras?.getString("edu_center_id"))
    }
}
