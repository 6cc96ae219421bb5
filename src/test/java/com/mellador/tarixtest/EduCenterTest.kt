/*
 * Drives the education-centre screens end to end against the Firebase database that AppTest
 * empties before each test. The @Before seeds one centre, two books and six questions, three per
 * book; the centre's login password is stored as an md5 hash and its test password as plain text.
 * The tests then log in as the centre, build a test from one book's questions, enter that test as
 * a user, answer it against a timer, and read the ranked results.
 */
package com.mellador.tarixtest

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.mellador.tarixtest.activity.CreateTestActivity
import com.mellador.tarixtest.activity.EnterEduCenterActivity
import com.mellador.tarixtest.activity.EnterTestActivity
import com.mellador.tarixtest.activity.FinalTestActivity
import com.mellador.tarixtest.activity.FinalTestResultActivity
import com.mellador.tarixtest.activity.HomeActivity
import com.mellador.tarixtest.dialog.GameOverDialog
import com.mellador.tarixtest.model.Book
import com.mellador.tarixtest.model.EduCenter
import com.mellador.tarixtest.model.Ques
import com.mellador.tarixtest.model.User
import com.mellador.tarixtest.util.md5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs 19 to 22: the education centre's login, its tests, taking one, and the results. */
class EduCenterTest : AppTest() {
    /**
     * Saved as the signed-in phone, so the user's entry in the centre's results is filed under
     * this key.
     */
    private val phone = "+998901112233"

    @Before
    fun centre() {
        prefs.savePhone(phone)
        put("EduCenter/ec1", EduCenter("ec1", "Ilm markazi", md5("markaz123"), "test1"))
        put("Books/b1", Book(name = "Kitob 1"))
        put("Books/b2", Book(name = "Kitob 2"))
        for (i in 1..6) {
            val book = if (i <= 3) "b1" else "b2"
            // Questions 1 to 3 belong to b1 and 4 to 6 to b2. Each has answer1 as its right answer
            // and a chapter id of "c" followed by the book id.
            put("Questions/q$i", Ques(null, "c$book", book, "Savol $i", "To'g'ri $i", "A", "B", "C"))
        }
    }

    /**
     * Sets the text directly, with no tap, so no focus change or popup takes part.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun theCentreLogsInWithItsPasswordFromHomesMenu() {
        prefs.saveName("Aziz")
        // The menu click only records an intent, so the login screen is then launched separately.
        shadowOf(launch(HomeActivity::class.java)).clickMenuItem(R.id.menuEduCenter)
        assertEquals(EnterEduCenterActivity::class.java.name, nextStarted())
        val login = launch(EnterEduCenterActivity::class.java)
        // The centre's name must be the first suggestion, which shows that the login screen lists
        // the stored centres.
        assertEquals("Ilm markazi", login.findViewById<AutoCompleteTextView>(R.id.edtEduCenter).adapter.getItem(0))
        login.type(R.id.edtEduCenter, "Ilm markazi")
        // A wrong password must end in the password_error toast before the right one is tried.
        login.type(R.id.edtPassword, "markaz")
        login.findViewById<View>(R.id.btnEnter).performClick()
        idle()
        assertEquals(app.getString(R.string.password_error), lastToast())
        login.type(R.id.edtPassword, "markaz123")
        login.findViewById<View>(R.id.btnEnter).performClick()
        idle()
        // The earlier nextStarted call already took the menu's intent, so this is the intent from
        // the successful press, which carries the centre id.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CreateTestActivity::class.java.name, opened.component!!.className)
        assertEquals("ec1", opened.getStringExtra("id"))
    }

    /**
     * Opens CreateTestActivity with the centre id under the "id" extra.
     */
    private fun createTest(): CreateTestActivity =
        launch(CreateTestActivity::class.java, Intent(app, CreateTestActivity::class.java).putExtra("id", "ec1"))

    private fun CreateTestActivity.create(book: String, count: String, password: String) {
        // setText with filter set to false fills the dropdown field without opening its suggestion
        // list.
        findViewById<AutoCompleteTextView>(R.id.edtBook).setText(book, false)
        type(R.id.edtCountTest, count)
        type(R.id.edtPasswordTest, password)
        findViewById<View>(R.id.btnCreateTest).performClick()
        idle()
    }

    /**
     * Gives one bookId-to-ques pair per stored question of the centre's test; the !! fails the
     * test when the node is empty.
     */
    private fun storedTest() = read("EduCenter/ec1/tests", Map::class.java)!!.values.map { (it as Map<*, *>)["bookId"] to it["ques"] }

    @Test
    fun theCentreSeesItsTestAndCreatesANewOneOfABook() {
        // An existing one-question test and one result are seeded first, so the test can show that
        // creating a new test replaces both.
        put("EduCenter/ec1/tests", listOf(Ques("q1", "cb1", "b1", "Savol 1", "To'g'ri 1", "A", "B", "C")))
        put("EduCenter/ec1/results/p1", User(name = "Ali", phone = "p1", result = 2))
        val screen = createTest()
        // The existing test is listed, and the create form starts hidden.
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.recyclerQuestions).adapter!!.itemCount)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.constCreateTest).visibility)
        screen.findViewById<View>(R.id.btnShowCreateTest).performClick()
        // An empty count must be refused with field_empty.
        screen.create("Kitob 1", "", "p")
        assertEquals(app.getString(R.string.field_empty), lastToast())
        // Asking for three questions from a book that has exactly three gives all of them: the set
        // of distinct pairs has size 3, and each pair is from b1.
        screen.create("Kitob 1", "3", "yangi")
        val test = storedTest()
        assertEquals(3, test.toSet().size)
        assertTrue(test.all { it.first == "b1" })
        assertEquals("yangi", read("EduCenter/ec1/testpassword", String::class.java))
        // Creating a test also clears the centre's previous results.
        assertNull(read("EduCenter/ec1/results", Map::class.java))
        screen.findViewById<View>(R.id.btnResult).performClick()
        val results = shadowOf(app).nextStartedActivity
        assertEquals(FinalTestResultActivity::class.java.name, results.component!!.className)
        assertEquals("ec1", results.getStringExtra("edu_center_id"))
    }

    @Test
    fun aSecondTestForAnotherBookHoldsOnlyThatBooksQuestions() {
        // Creating for b1 and then for b2 leaves only b2's three questions, so each new test
        // replaces the stored list rather than adding to it.
        put("EduCenter/ec1/tests", listOf(Ques("q1", "cb1", "b1", "Savol 1", "To'g'ri 1", "A", "B", "C")))
        val screen = createTest()
        screen.create("Kitob 1", "3", "p1")
        screen.create("Kitob 2", "3", "p2")
        assertEquals(setOf("Savol 4", "Savol 5", "Savol 6"), storedTest().map { it.second }.toSet())
    }

    /**
     * Fills in and submits the enter-test form, then returns the latest toast; that toast can be
     * one left from an earlier call if this call shows none.
     */
    private fun enter(centre: String, password: String): String? {
        val screen = launch(EnterTestActivity::class.java)
        screen.type(R.id.edtEduCenter, centre)
        screen.type(R.id.edtPassword, password)
        screen.findViewById<View>(R.id.btnEnter).performClick()
        idle()
        return lastToast()
    }

    @Test
    fun enteringTheCentresTestNeedsItsNameAndTestPassword() {
        prefs.saveName("Aziz")
        shadowOf(launch(HomeActivity::class.java)).clickMenuItem(R.id.menuTest)
        assertEquals(EnterTestActivity::class.java.name, nextStarted())
        // The refusals are checked in turn: an empty password, an unknown centre name, then a
        // wrong test password. The null after them shows that none of them started an activity.
        assertEquals(app.getString(R.string.field_empty), enter("Ilm markazi", ""))
        assertEquals(app.getString(R.string.this_educenter_not_exists), enter("Boshqa markaz", "test1"))
        assertEquals(app.getString(R.string.password_error), enter("Ilm markazi", "test2"))
        assertNull(nextStarted())
        enter("Ilm markazi", "test1")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(FinalTestActivity::class.java.name, opened.component!!.className)
        assertEquals("ec1", opened.getStringExtra("edu_center_id"))
    }

    /** The user and a two-question test of the centre, opened as EnterTestActivity opens it. */
    private fun finalTest(): ActivityController<FinalTestActivity> {
        // The user's own record is seeded with a result of 30, and the centre's test holds two
        // questions of b1.
        put("Users/$phone", User("Aziz", "Karimov", "Toshkent shahri", "Chilonzor tumani", "", phone, "", 30))
        put("EduCenter/ec1/tests", listOf(1, 2).map { Ques("q$it", "cb1", "b1", "Savol $it", "To'g'ri $it", "A", "B", "C") })
        // start rather than launch returns the controller, so a test can recreate the screen.
        return start(FinalTestActivity::class.java, Intent(app, FinalTestActivity::class.java).putExtra("edu_center_id", "ec1"))
    }

    @Test
    fun takingTheTestEntersTheUserAndCountsRightAnswers() {
        val test = finalTest().get()
        // Opening the test enters the user in the centre's results with 0, not the 30 of the
        // user's own record.
        assertEquals(0, read("EduCenter/ec1/results/$phone", User::class.java)!!.result)
        val pager = test.findViewById<ViewPager2>(R.id.viewPager)
        val page = (pager.getChildAt(0) as RecyclerView).row(0)
        // Answers are shown shuffled, so the right option is found by its text, not by its
        // position.
        listOf(R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4).map { page.findViewById<RadioButton>(it) }
            .first { it.text.startsWith("To'g'ri") }.performClick()
        idle()
        // A right answer raises the stored result to 1 at once, before the test ends.
        assertEquals(1, read("EduCenter/ec1/results/$phone/result", Int::class.java))
        // A minute of main-looper time passes, and by then the timer must have run out and shown
        // GameOverDialog with finish_your_time.
        idle(60_000)
        val over = ShadowDialog.getLatestDialog() as GameOverDialog
        assertEquals(app.getString(R.string.finish_your_time), over.window!!.decorView.text(R.id.tvGameOverMessage))
        over.findViewById<View>(R.id.btnOk).performClick()
        // Pressing OK finishes the screen and leaves the static ball counter at 0.
        assertTrue(test.isFinishing)
        assertEquals(0, FinalTestActivity.ball)
    }

    @Test
    fun aTestTurnedMidwayLeavesNoTimerOfTheOldScreen() {
        val screen = finalTest()
        // Recreating builds a second activity. After the same minute exactly one GameOverDialog
        // must have been shown, so the first activity's timer must not fire as well.
        screen.recreate()
        idle(60_000)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is GameOverDialog })
    }

    @Test
    fun theCentresResultsAreListedBestFirstAndLive() {
        // Results are seeded in the order 2, 5, 3 and must be shown as 5, 3, 2.
        listOf("p1" to 2, "p2" to 5, "p3" to 3).forEach { (who, result) ->
            put("EduCenter/ec1/results/$who", User("Ism $who", "F", "R", "D", "", who, "", result))
        }
        val rows = launch(FinalTestResultActivity::class.java, Intent(app, FinalTestResultActivity::class.java)
            .putExtra("edu_center_id", "ec1")).findViewById<RecyclerView>(R.id.recyclerResults)
        assertEquals(listOf("5", "3", "2"), (0..2).map { rows.row(it).text(R.id.tvUserResult) })
        // A result of 4 written after the screen opens must appear in its ranked place without
        // reopening, since the list follows liveUsers.
        put("EduCenter/ec1/results/p4", User("Ism p4", "F", "R", "D", "", "p4", "", 4))
        assertEquals(listOf("5", "4", "3", "2"), (0..3).map { rows.row(it).text(R.id.tvUserResult) })
    }
}
