/*
 * Writes the registration details to the database, keyed by phone number, and shows progress until
 * the write completes. On success the loading views hide and a begin button fades in. The details
 * other than the phone are then saved to local preferences. On failure only a toast appears and
 * the views are left as they are. The begin button opens HomeActivity and finishes the activity
 * that was passed in.
 */
package com.mellador.tarixtest.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Toast
import com.mellador.tarixtest.R
import com.mellador.tarixtest.activity.HomeActivity
import com.mellador.tarixtest.data.USERS
import com.mellador.tarixtest.model.User
import com.mellador.tarixtest.util.PreferenceProvider
import com.google.firebase.database.FirebaseDatabase
import kotlinx.android.synthetic.main.dialog_loading.*

class LoadingDialog(
    private var activityContext: Context,
    private val name: String,
    private val surname: String,
    private val region: String,
    private val district: String,
    private val quarter: String,
    private val phone: String
) :
    Dialog(activityContext) {

    // This reference is resolved when the dialog is built, before it is shown. Each write goes to
    // a child of this node keyed by phone.
    private val reference = FirebaseDatabase.getInstance().getReference(USERS)

    init {
        // Back presses cannot close the dialog, so it stays up while the write runs.
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
        btnBegin.setOnClickListener {
            // activityContext must be an Activity, or the cast on the next line throws.
            activityContext.startActivity(Intent(context, HomeActivity::class.java))
            (activityContext as Activity).finish()
        }
        val user = User(name, surname, region, district, quarter, phone)

        // The callback runs once the write finishes. Writing to the same phone key replaces the
        // record stored there.
        reference.child(phone).setValue(user).addOnCompleteListener {
            if (it.isSuccessful) {
                // Data yuklandi
                cardLoading.visibility = View.INVISIBLE
                lottieLoadingBottom.visibility = View.INVISIBLE
                tvLoadingDialog.text = context.getString(R.string.successfully_loaded)
                btnBegin.visibility = View.VISIBLE
                // This fades the button's alpha to 1 over 1000 ms.
                btnBegin.animate().alpha(1f).setDuration(1000)
                lotLoading.playAnimation()
                // Preferences are written only after the database write has succeeded.
                saveData()
                Toast.makeText(activityContext, "Malumotlar yuklandi", Toast.LENGTH_SHORT).show()
            } else {
                // Data muammo yuklashda
                Toast.makeText(
                    activityContext,
                    "Malumotlar yuklashda muammo.\n Internetni tekshiring",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun saveData() {
        val provider = PreferenceProvider(activityContext)
        provider.saveName(name)
        provider.saveSurname(surname)
        provider.saveRegion(region)
        provider.saveDistrict(district)
        provider.saveQuarter(quarter)
    }
}
