/*
 * Collects a person's name, surname and address, where the address comes from three linked
 * dropdowns filled from a bundled JSON asset, and then passes the values to a loading dialog.
 * onCreate reads and parses the asset into parallel lists of model objects and their names, and
 * attaches the region adapter. It then wires item-click listeners: picking a region rebuilds the
 * district choices and empties the quarter choices, and picking a district rebuilds the quarter
 * choices. The send button checks the required fields before it opens the dialog with the phone
 * number from preferences. All listeners share the in-memory lists, which are filled only during
 * onCreate.
 */
package com.mellador.tarixtest.activity

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import com.mellador.tarixtest.R
import com.mellador.tarixtest.dialog.LoadingDialog
import com.mellador.tarixtest.model.District
import com.mellador.tarixtest.model.Quarter
import com.mellador.tarixtest.model.Region
import com.mellador.tarixtest.util.PreferenceProvider
import com.mellador.tarixtest.util.toast

import java.io.IOException

import kotlinx.android.synthetic.main.activity_enter_person_info.*

import org.json.JSONArray
import org.json.JSONObject

class EnterPersonInfoActivity : AppCompatActivity() {

    /**
     * Each list is filled in the same loop as its matching name list, so index i of regList
     * describes the same region as index i of regNameList. The region listener depends on this.
     */
    private var regList = mutableListOf<Region>()
    private var distList = mutableListOf<District>()
    private var quarList = mutableListOf<Quarter>()

    private var regNameList = mutableListOf<String>()
    /**
     * At first these lists hold every district and quarter name from the asset. The listeners then
     * clear them and refill them with only the children of the current selection before wrapping
     * them in new adapters.
     */
    private var distNameList = mutableListOf<String>()
    private var quarNameList = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_person_info)

        initStatusBar()
        initAnimations()
        // Parsing has to run before any listener fires, because the filters in the listeners read
        // distList and quarList.
        parseJsonFromAsset(getJsonDataFromAsset(applicationContext, "regions.json"))


        edtDistrict.setOnClickListener {
            // A null adapter means no region has been picked yet, since only the region listener
            // sets an adapter on edtDistrict.
            if (edtDistrict.adapter == null) {
                toast(this,getString(R.string.choose_region_before))
            }
        }

        edtQuarter.setOnClickListener {
            if (edtDistrict.text.isEmpty()) {
                toast(this, getString(R.string.choose_district_brfore))
            }
        }

        edtRegion.setOnItemClickListener { adapterView, view, position, l ->

            // position counts rows of the shown, possibly filtered, list, so the picked name is
            // looked up.
            val clickedRegionId: Int? = regList[regNameList.indexOf(adapterView.getItemAtPosition(position))].id
            // For example, if the picked region has id 3, only districts with region_id 3 are
            // kept. Districts from an earlier choice therefore do not stay in the list.
            distNameList.clear()
            for (i: Int in distList.indices) {
                if (distList[i].region_id == clickedRegionId) {
                    distNameList.add(distList[i].name.toString())
                }
            }
            edtDistrict.clearListSelection()
            val arrayAdapter =
                ArrayAdapter(applicationContext, R.layout.item_address, distNameList)
            edtDistrict.setAdapter(arrayAdapter)
            // Emptying the text and swapping in an empty quarter adapter keeps a district or
            // quarter from the previous region from staying selected.
            edtDistrict.setText("")
            quarNameList.clear()
            val quarAdapter =
                ArrayAdapter(applicationContext, R.layout.item_address, quarNameList)
            edtQuarter.setAdapter(quarAdapter)
        }

        edtDistrict.setOnItemClickListener { adapterView, view, position, l ->

            val selectedDistName = adapterView.getItemAtPosition(position).toString()
            // The value stays 1 if no district name matches. Because the loop does not stop early,
            // the last match wins when names repeat.
            var selectedDistId: Int = 1
            for (i: Int in distList.indices) {
                if (distList[i].name.equals(selectedDistName)) {
                    selectedDistId = distList[i].id!!
                }
            }
            quarNameList.clear()
            for (i: Int in quarList.indices) {
                if (quarList[i].district_id == selectedDistId) {
                    quarNameList.add(quarList[i].name.toString())
                }
            }
            edtQuarter.clearListSelection()
            val quarAdapter =
                ArrayAdapter(applicationContext, R.layout.item_address, quarNameList)
            edtQuarter.setAdapter(quarAdapter)
            // Emptying the text stops a quarter from the old district surviving the change.
            edtQuarter.setText("")
        }

        btnSend.setOnClickListener {
            sendDataToFirebase()
        }

        initLive()
    }

    private fun initLive() {
        // Writes 10 through saveLive each time the activity is created.
        PreferenceProvider(applicationContext).saveLive(10)
    }

    private fun initAnimations() {
        imgTop.animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        imgBottom.animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)
        imgTop2.animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        imgBottom2.animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)
        imgTop3.animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_left_right)
        imgBottom3.animation = AnimationUtils.loadAnimation(applicationContext, R.anim.anim_right_to_left)

        linearRegister.animation = AnimationUtils.loadAnimation(applicationContext, R.anim.small_to_big)
    }

    private fun initStatusBar() {
        // statusBarColor needs Lollipop or later, and the translucent-status flag must be cleared
        // for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            // OR sets the given bits, and the else branch uses AND with the inverse to clear only
            // those bits. All other flags are left as they were.
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    private fun sendDataToFirebase() {
        val name = edtName.text.toString()
        val surname = edtSurname.text.toString()
        val region = edtRegion.text.toString()
        val district = edtDistrict.text.toString()
        val quarter = edtQuarter.text.toString()
        val phone = PreferenceProvider(applicationContext).phone

        // Quarter is not checked, so the dialog may receive an empty quarter.
        if (!validate(name, surname, region, district)) {
            return
        }

        val loadingDialog = LoadingDialog(this, name, surname, region, district, quarter, phone)
        loadingDialog.show()

    }

    /**
     * Returns at the first empty field, so only one error is shown at a time. For example, if both
     * name and surname are blank, only nameInput is marked.
     */
    private fun validate(name: String, surname: String, region: String, district: String): Boolean {
        if (name.isEmpty()) {
            nameInput.error = getString(R.string.enter_name)
            return false
        }
        if (surname.isEmpty()) {
            surnameInput.error = getString(R.string.enter_surname)
            return false
        }
        if (region.isEmpty()) {
            regionInput.error = getString(R.string.enter_region)
            return false
        }
        if (district.isEmpty()) {
            districtInput.error = getString(R.string.enter_city)
            return false
        }
        return true
    }

    private fun parseJsonFromAsset(jsonString: String?) {
        val mainObj: JSONObject = JSONObject(jsonString)
        val regArray: JSONArray = mainObj.getJSONArray("regions")
        val distArray: JSONArray = mainObj.getJSONArray("districts")
        val quarArray: JSONArray = mainObj.getJSONArray("quarters")

        // When the array is empty the range is 0..-1, so the loop body never runs.
        for (i: Int in 0..(regArray.length() - 1)) {
            val regObj = regArray.getJSONObject(i)
            val reg: Region = Region(regObj.getInt("id"), regObj.getString("name"))
            regList.add(reg)
            regNameList.add(regObj.getString("name"))
        }

        // The adapter is attached after the loop so it wraps the full region list.
        val arrayAdapter = ArrayAdapter(applicationContext, R.layout.item_address, regNameList)
        edtRegion.setAdapter(arrayAdapter)

        for (i: Int in 0..(distArray.length() - 1)) {
            val distObj = distArray.getJSONObject(i)
            val dist: District = District(
                distObj.getInt("id"), distObj.getInt("region_id"),
                distObj.getString("name"))
            distList.add(dist)
            distNameList.add(distObj.getString("name"))
        }

        for (i: Int in 0..(quarArray.length() - 1)) {
            val quarObj = quarArray.getJSONObject(i)
            val quar: Quarter = Quarter(
                quarObj.getInt("id"), quarObj.getInt("district_id"),
                quarObj.getString("name"))
            quarList.add(quar)
            quarNameList.add(quarObj.getString("name"))
        }

    }

    override fun onResume() {
        super.onResume()
        // Applies a fade transition every time the activity resumes.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
    }

    private fun getJsonDataFromAsset(context: Context, fileName: String): String? {
        val jsonString: String
        try {
            // use closes the reader even if readText throws. If an IOException occurs, the caller
            // receives null instead of text.
            jsonString = context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            return null
        }
        return jsonString
    }
}
