/*
 * Tests the SMS-code screen and the registration form. The code screen is launched with a phone
 * extra. The right code is read back through PhoneAuthProvider.sentSms for that number, so a test
 * can confirm with the code that was actually sent. Each outcome is checked in prefs and in the
 * exists extra passed to LoginActivity. The form tests pick from the cascading region, district
 * and quarter lists and check which field gets the error.
 */
package com.mellador.tarixtest

import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.PhoneAuthProvider
import com.mellador.tarixtest.activity.EnterPersonInfoActivity
import com.mellador.tarixtest.activity.HomeActivity
import com.mellador.tarixtest.activity.LoginActivity
import com.mellador.tarixtest.activity.OtpSendActivity
import com.mellador.tarixtest.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 5 and 6: the SMS code sign-in and the registration form. */
class SignInTest : AppTest() {
    private val phone = "+998901112233"

    private fun otp(): OtpSendActivity =
        launch(OtpSendActivity::class.java, Intent(app, OtpSendActivity::class.java).putExtra("phone", phone))

    /**
     * Types the code, taps confirm and lets pending work run, so the sign-in result is visible to
     * the assertions.
     */
    private fun OtpSendActivity.confirm(code: String) {
        findViewById<EditText>(R.id.smsEdit).setText(code)
        findViewById<Button>(R.id.confirm_btn).performClick()
        idle()
    }

    @Test
    fun theSentCodeSignsAKnownUserIn() {
        put("Users/$phone", User("Aziz", "Karimov", "Toshkent shahri", "Chilonzor tumani", "", phone))
        val screen = otp()
        idle(1000)
        // One second after launch, the countdown reads 01:5x.
        assertTrue(screen.findViewById<TextView>(R.id.tvCountDown).text.startsWith("01:5"))
        // For a user already stored under the phone, confirming copies their data into prefs and
        // opens Login with exists true.
        screen.confirm(PhoneAuthProvider.sentSms(phone)!!)
        assertEquals(phone, prefs.getPhone())
        assertEquals("Karimov", prefs.getSurname())
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("exists", false))
    }

    @Test
    fun aNewNumberIsSentOnAsNotExisting() {
        otp().confirm(PhoneAuthProvider.sentSms(phone)!!)
        // With no user stored, the same confirm passes exists false.
        assertFalse(shadowOf(app).nextStartedActivity.getBooleanExtra("exists", true))
    }

    @Test
    fun aWrongOrEmptyCodeDoesNotSignIn() {
        val screen = otp()
        // Chooses a code that is sure to differ from the one sent.
        val wrong = if (PhoneAuthProvider.sentSms(phone) == "000000") "111111" else "000000"
        screen.confirm(wrong)
        assertEquals(app.getString(R.string.error_code), lastToast())
        // An empty code saves no phone and starts nothing.
        screen.confirm("")
        assertNull(prefs.getPhone())
        assertNull(nextStarted())
    }

    @Test
    fun aNumberThatCannotBeVerifiedIsToldToTheUser() {
        // A number without the country prefix cannot be verified, and the user is asked to enter
        // it again.
        launch(OtpSendActivity::class.java, Intent(app, OtpSendActivity::class.java).putExtra("phone", "901112233"))
        assertEquals(app.getString(R.string.enter_phone_again), lastToast())
    }

    private fun EnterPersonInfoActivity.pick(id: Int, index: Int) = findViewById<AutoCompleteTextView>(id).tapAndPick(index)

    private fun EnterPersonInfoActivity.errorOf(id: Int) = findViewById<TextInputLayout>(id).error

    @Test
    fun registrationCascadesAreasAndMarksTheFirstEmptyField() {
        val form = launch(EnterPersonInfoActivity::class.java)
        val send = form.findViewById<Button>(R.id.btnSend)
        // Only the first empty field is marked: with everything empty, name gets the error and
        // surname gets none.
        send.performClick()
        assertEquals(app.getString(R.string.enter_name), form.errorOf(R.id.nameInput))
        assertNull(form.errorOf(R.id.surnameInput))
        form.findViewById<EditText>(R.id.edtName).setText("Aziz")
        send.performClick()
        assertEquals(app.getString(R.string.enter_surname), form.errorOf(R.id.surnameInput))
        form.findViewById<EditText>(R.id.edtSurname).setText("Karimov")
        send.performClick()
        assertEquals(app.getString(R.string.enter_region), form.errorOf(R.id.regionInput))

        // Region index 1 loads its two districts into the district list.
        form.pick(R.id.edtRegion, 1)
        val districts = form.findViewById<AutoCompleteTextView>(R.id.edtDistrict).adapter
        assertEquals(listOf("Urgut tumani", "Kattaqo'rg'on tumani"), (0 until districts.count).map { districts.getItem(it) })
        send.performClick()
        assertEquals(app.getString(R.string.enter_city), form.errorOf(R.id.districtInput))
        form.pick(R.id.edtDistrict, 0)
        val quarters = form.findViewById<AutoCompleteTextView>(R.id.edtQuarter).adapter
        assertEquals(listOf("Kamangaron mahallasi"), (0 until quarters.count).map { quarters.getItem(it) })
        // Picking region 0 again clears the quarter list.
        form.pick(R.id.edtRegion, 0)
        assertEquals(0, form.findViewById<AutoCompleteTextView>(R.id.edtQuarter).adapter.count)
        // No dialog appears, since the form never became complete.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aFullFormRegistersTheUserAndOpensHome() {
        prefs.savePhone(phone)
        val form = launch(EnterPersonInfoActivity::class.java)
        form.findViewById<EditText>(R.id.edtName).setText("Aziz")
        form.findViewById<EditText>(R.id.edtSurname).setText("Karimov")
        // Region 0, district 0 and quarter 1 resolve to Chilonzor tumani and Bunyodkor mahallasi,
        // which are stored along with the phone from prefs.
        form.pick(R.id.edtRegion, 0)
        form.pick(R.id.edtDistrict, 0)
        form.pick(R.id.edtQuarter, 1)
        form.findViewById<Button>(R.id.btnSend).performClick()
        idle()
        val stored = read("Users/$phone", User::class.java)!!
        assertEquals("Bunyodkor mahallasi", stored.quarter)
        assertEquals(phone, stored.phone)
        assertEquals("Chilonzor tumani", prefs.getDistrict())
        val dialog = ShadowDialog.getLatestDialog()
        val begin = dialog.findViewById<Button>(R.id.btnBegin)
        // Registration ends in a dialog whose begin button opens Home.
        assertEquals(View.VISIBLE, begin.visibility)
        begin.performClick()
        assertEquals(HomeActivity::class.java.name, nextStarted())
    }
}
