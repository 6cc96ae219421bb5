/*
 * Tests the chapter list, the chapter quiz and the admin editing screens against seeded data paths
 * and a Room database. The @Before step seeds three chapters of book b1 and two questions of
 * chapter c1 for every test. Each test then adds coins, results or unlocks, launches a screen,
 * taps through it and checks the toasts, dialogs, preferences and stored data. The quiz tests
 * share QuestionActivity's static counters, which must be zeroed before each run. The admin tests
 * recreate a screen while a dialog is open to check that the form survives.
 */
package com.mellador.tarixtest

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.textfield.TextInputLayout
import com.mellador.tarixtest.activity.ChapterActivity
import com.mellador.tarixtest.activity.QuestionActivity
import com.mellador.tarixtest.admin.activity.EditQuestionActivity
import com.mellador.tarixtest.data.AppDatabase
import com.mellador.tarixtest.data.entity.Result
import com.mellador.tarixtest.data.entity.UnLock
import com.mellador.tarixtest.dialog.GameOverDialog
import com.mellador.tarixtest.dialog.UploadResultDialog
import com.mellador.tarixtest.model.Chapter
import com.mellador.tarixtest.model.Ques
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import com.mellador.tarixtest.admin.activity.QuestionActivity as AdminQuestionActivity

/** Jobs 8 to 10, 12 and 13: chapters, the chapter quiz and its result, and the admin's editing. */
class QuizTest : AppTest() {
    /**
     * Saved as the signed-in phone before each test and used as the key under Users and Admin, so
     * results and admin rights are found for it.
     */
    private val phone = "+998901112233"
    /**
     * A getter, so each use opens a new Room handle on the database named Database. Tests use it
     * to seed, and to check, the results and unlocks that the screens show.
     */
    private val room get() = Room.databaseBuilder(app, AppDatabase::class.java, "Database").build()

    @Before
    fun chapters() {
        prefs.savePhone(phone)
        // Chapters c1 to c3 all belong to book b1, so the list shows three rows in this order.
        listOf("c1", "c2", "c3").forEach { put("Chapters/$it", Chapter(it, "Bo'lim $it", "b1")) }
        // The right answer of each question starts with the same text prefix that answer() looks
        // for, so the helpers find it by its text rather than by its option position.
        listOf(1, 2).forEach { put("Questions/q$it", Ques(null, "c1", "b1", "Savol $it", "To'g'ri $it", "A $it", "B $it", "C $it")) }
        // These counters are static on QuestionActivity and outlive a single screen; without this
        // reset, one test's score would carry into the next.
        QuestionActivity.ball = 0
        QuestionActivity.error = 0
        QuestionActivity.questionCounter = 0
        QuestionActivity.answerCounter = 0
    }

    private fun chapterIntent() = Intent(app, ChapterActivity::class.java)
        .putExtra("bookId", "b1").putExtra("nextBookId", "b2").putExtra("bookName", "Kitob")

    private fun chapterList(): RecyclerView = launch(ChapterActivity::class.java, chapterIntent()).findViewById(R.id.recyclerChapter)

    /**
     * Returns the drawable resource each star image was created from, which tells a selected star
     * from an unselected one.
     */
    private fun star(row: View, id: Int) = shadowOf(row.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun chaptersShowTheirResultsAndOpenByTheLockRules() {
        runBlocking {
            // On screen this row reads as rate 2 with 3 correct of 4 questions. Incorrect is 4 - 3
            // = 1, the share is 3 / 4 = 75%, and 2 stars are selected.
            room.resultDao().insertResult(arrayOf(Result(0, "b1", "c1", 2, 3, 4)))
            // c1 is open as the first chapter and c2 through this unlock, while c3 has neither, so
            // only row 2 shows the lock.
            room.unLockDao().insertUnLock(UnLock(0, "b1", "c2"))
        }
        prefs.saveLive(5)
        val rows = chapterList()
        assertEquals(3, rows.adapter!!.itemCount)
        val first = rows.row(0)
        assertEquals(listOf("3", "1", "75%"), listOf(R.id.correctAnswer, R.id.incorrectAnswer, R.id.tvPercent).map { first.text(it) })
        assertEquals(listOf(R.drawable.ic_star_selected, R.drawable.ic_star_selected, R.drawable.ic_star_unselected),
            listOf(R.id.imgRate1, R.id.imgRate2, R.id.imgRate3).map { star(first, it) })
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { rows.row(it).findViewById<View>(R.id.imgLock).visibility })

        // Opening row 1 passes the id of the next row as nextChapterId, the book's nextBookId, and
        // the row index as position.
        rows.row(1).findViewById<View>(R.id.chapter_id).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(QuestionActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("c2", "c3", "b2"), listOf("chapterId", "nextChapterId", "nextBookId").map { opened.getStringExtra(it) })
        assertEquals(1, opened.getIntExtra("position", -1))
        // A locked row only shows a toast.
        rows.row(2).findViewById<View>(R.id.chapter_id).performClick()
        assertEquals("Bu bo'lim hali ochilmagan!", lastToast())
        // With no coins, even the open first chapter refuses to start, and no activity is started.
        prefs.saveLive(0)
        rows.row(0).findViewById<View>(R.id.chapter_id).performClick()
        assertEquals("Tangalaringiz tugagan ertaga sizga 10 tanga taqdim etiladi", lastToast())
        assertNull(nextStarted())
    }

    private fun quizIntent(position: Int = 0, next: String = "c2", nextBook: String = "b2") =
        Intent(app, QuestionActivity::class.java).putExtra("chapterId", "c1").putExtra("bookId", "b1")
            .putExtra("nextChapterId", next).putExtra("nextBookId", nextBook).putExtra("position", position)

    private fun quiz(position: Int = 0, next: String = "c2", nextBook: String = "b2"): QuestionActivity =
        launch(QuestionActivity::class.java, quizIntent(position, next, nextBook))

    /** Taps the right or a wrong answer of the page shown. */
    private fun QuestionActivity.answer(right: Boolean) {
        // The ViewPager2's first child is its inner RecyclerView, so the page shown is that list's
        // row at currentItem.
        val pager = findViewById<ViewPager2>(R.id.viewPager)
        val page = (pager.getChildAt(0) as RecyclerView).row(pager.currentItem)
        val options = listOf(R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4).map { page.findViewById<RadioButton>(it) }
        options.first { it.text.startsWith("To'g'ri") == right }.performClick()
        // Lets 1600 ms of queued work run after the tap, so the next call, or the assertions, see
        // what follows the graded answer.
        idle(1600)
    }

    @Test
    fun theQuizGradesTapsAndTakesACoinForAWrongAnswer() {
        prefs.saveLive(5)
        val quiz = quiz()
        assertEquals(2, quiz.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        // One right and one wrong answer over the two questions give 1 success and 1 error. The
        // coin count drops from 5 to 4, both on screen and in prefs, and the result dialog opens
        // after the last question.
        quiz.answer(true)
        quiz.answer(false)
        assertEquals(listOf("1", "1", "4"), listOf(R.id.tvSuccess, R.id.tvError, R.id.tvDiamond).map { quiz.window.decorView.text(it) })
        assertEquals(4, prefs.getLive())
        assertTrue(ShadowDialog.getLatestDialog() is UploadResultDialog)
    }

    @Test
    fun aTapGradesOneAnswerAQuestionAndHighlightsTheRightOne() {
        prefs.saveLive(5)
        val quiz = quiz()
        val page = (quiz.findViewById<ViewPager2>(R.id.viewPager).getChildAt(0) as RecyclerView).row(0)
        val options = listOf(R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4).map { page.findViewById<RadioButton>(it) }
        val right = options.first { it.text.startsWith("To'g'ri") }
        val wrong = options.first { it != right }
        // Only one option is tapped, yet afterwards none of the four is clickable, so each
        // question is graded once.
        shadowOf(wrong).checkedPerformClick()
        assertTrue(options.none { it.isClickable })
        assertEquals(listOf("0", "1"), listOf(R.id.tvSuccess, R.id.tvError).map { quiz.window.decorView.text(it) })
        // The right option is highlighted even though the wrong one was tapped.
        assertEquals(R.drawable.circle_background_true, shadowOf(right.background).createdFromResId)
        assertEquals(R.drawable.circle_background_false, shadowOf(wrong.background).createdFromResId)
    }

    @Test
    fun theGameEndsWhenCoinsOrTimeRunOut() {
        prefs.saveLive(1)
        // With one coin, a wrong answer spends the last one and ends the game with the coins
        // message.
        quiz().answer(false)
        val noCoins = ShadowDialog.getLatestDialog() as GameOverDialog
        assertEquals(app.getString(R.string.coins_finished), noCoins.window!!.decorView.text(R.id.tvGameOverMessage))
        noCoins.findViewById<Button>(R.id.btnOk).performClick()
        // Pressing OK resets the static error count.
        assertEquals(0, QuestionActivity.error)

        prefs.saveLive(5)
        val quiz = quiz()
        // Sixty seconds with no answers end the quiz on time, and OK finishes the screen.
        idle(60_000)
        val timeOut = ShadowDialog.getLatestDialog() as GameOverDialog
        assertEquals(app.getString(R.string.finish_your_time), timeOut.window!!.decorView.text(R.id.tvGameOverMessage))
        timeOut.findViewById<Button>(R.id.btnOk).performClick()
        assertTrue(quiz.isFinishing)
    }

    @Test
    fun aQuizTurnedMidwayLeavesNoTimerOfTheOldScreen() {
        prefs.saveLive(5)
        val screen = start(QuestionActivity::class.java, quizIntent())
        // recreate() destroys the first instance. If its timer kept running, the 60 s idle would
        // show a second GameOverDialog, so exactly one is expected.
        screen.recreate()
        idle(60_000)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is GameOverDialog })
    }

    @Test
    fun theSoundSwitchIsKept() {
        quiz().findViewById<ImageView>(R.id.imgSound).performClick()
        assertFalse(prefs.getSound())
        // A fresh quiz screen reads the kept setting and shows the muted icon.
        assertEquals(R.drawable.ic_no_sound, shadowOf(quiz().findViewById<ImageView>(R.id.imgSound).drawable).createdFromResId)
    }

    @Test
    fun everyThirdChapterShowsTheRewardedAdThatGivesTenCoins() {
        prefs.saveLive(5)
        // Position 1 adds 10 coins on launch, taking 5 to 15, while position 2 leaves the count at
        // 5.
        quiz(position = 1)
        assertEquals(15, prefs.getLive())
        prefs.saveLive(5)
        quiz(position = 2)
        assertEquals(5, prefs.getLive())
    }

    @Test
    fun aFinishedQuizStoresItsResultUnlocksTheNextChapterAndAddsToTheTotal() {
        // The stored total starts at 4, so two right answers bring it to 4 + 2 = 6.
        put("Users/$phone/result", 4)
        prefs.saveLive(5)
        val quiz = quiz()
        quiz.answer(true)
        quiz.answer(true)
        val dialog = ShadowDialog.getLatestDialog() as UploadResultDialog
        assertEquals(app.getString(R.string.result_message, 2, 2), dialog.window!!.decorView.text(R.id.tvResult))
        assertEquals(6, read("Users/$phone/result", Int::class.java))
        assertEquals(app.getString(R.string.result_uploaded), lastToast())
        dialog.findViewById<Button>(R.id.btnFinish).performClick()
        assertTrue(quiz.isFinishing)

        // Back on the chapter list, c1 shows 2 of 2 at 100% with all three stars, and finishing c1
        // has unlocked c2.
        val rows = chapterList()
        assertEquals(listOf("2", "100%"), listOf(rows.row(0).text(R.id.correctAnswer), rows.row(0).text(R.id.tvPercent)))
        assertEquals(R.drawable.ic_star_selected, star(rows.row(0), R.id.imgRate3))
        assertEquals(View.GONE, rows.row(1).findViewById<View>(R.id.imgLock).visibility)
    }

    @Test
    fun theResultRatesByShareUnlocksTheNextBookAfterTheLastChapterAndKeepsTheFirstResult() {
        // A nextChapterId of nextBook marks the last chapter. Finishing it unlocks book b2 from
        // nextBookId instead of a chapter, so the chapter unlock table stays empty.
        val quiz = quiz(next = "nextBook")
        quiz.answer(true)
        quiz.answer(false)
        // ball, error and questionCounter are zeroed by hand between the two runs, as @Before
        // does.
        QuestionActivity.ball = 0
        QuestionActivity.error = 0
        QuestionActivity.questionCounter = 0
        val again = quiz(next = "nextBook", nextBook = "nnn")
        again.answer(false)
        again.answer(false)
        runBlocking {
            val result = room.resultDao().getResultById("b1", "c1").single()
            // The first run, 1 right of 2, is rated 1. The second run, with no right answers,
            // leaves that single row as it was and does not unlock nnn.
            assertEquals(listOf(1, 1, 2), listOf(result.rate, result.correct, result.questions))
            assertEquals(listOf("b2"), room.unLockBookDao().getAllUnLockBook().map { it.bookId })
            assertTrue(room.unLockDao().getAllUnLock().isEmpty())
        }
    }

    /**
     * Finds a dialog fragment by tag in the given activity; the cast fails if no fragment has that
     * tag.
     */
    private fun FragmentActivity.dialogTagged(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    @Test
    fun anAdminAddsAndRenamesChapters() {
        put("Admin/a1", mapOf("phone" to phone))
        prefs.saveAdmin(true)
        val screen = start(ChapterActivity::class.java, chapterIntent())
        // The add dialog is opened before recreate() and then looked up on the recreated activity
        // under the empty tag, which checks that it survives recreation.
        screen.get().findViewById<View>(R.id.fabAddChapter).performClick()
        idle()
        screen.recreate()
        idle()
        val rows = screen.get().findViewById<RecyclerView>(R.id.recyclerChapter)
        // The list's context is the activity hosting it, which holds the dialog fragments.
        val add = (rows.context as FragmentActivity).dialogTagged("").requireView()
        // An empty name is refused with error_name before anything is stored.
        add.findViewById<Button>(R.id.add_btn).performClick()
        assertEquals(app.getString(R.string.error_name), add.findViewById<TextInputLayout>(R.id.chapterInputLayout).error)
        add.findViewById<EditText>(R.id.nameChapter).setText("Yangi bo'lim")
        add.findViewById<Button>(R.id.add_btn).performClick()
        idle()
        // The new chapter is stored under a key the test does not know, so it is found by its name
        // among all stored chapters.
        val stored = read("Chapters", Map::class.java)!!.values.map { it as Map<*, *> }.single { it["name"] == "Yangi bo'lim" }
        assertEquals("b1", stored["bookId"])

        rows.row(0).findViewById<View>(R.id.imgEdit).performClick()
        idle()
        // The edit dialog, tagged update, is filled with the row's current name.
        val edit = (rows.context as FragmentActivity).dialogTagged("update").requireView()
        assertEquals("Bo'lim c1", edit.text(R.id.nameChapter))
        edit.findViewById<EditText>(R.id.nameChapter).setText("Temuriylar")
        edit.findViewById<Button>(R.id.add_btn).performClick()
        idle()
        val renamed = read("Chapters/c1", Chapter::class.java)!!
        // Renaming keeps the chapter's id and bookId.
        assertEquals(listOf("Temuriylar", "c1", "b1"), listOf(renamed.name, renamed.id, renamed.bookId))
    }

    /**
     * Reaches the admin question list the way a user would: a tap on row 0 (chapter c1) of the
     * chapter list, then a start with the Intent that tap produced.
     */
    private fun questionScreen(): ActivityController<AdminQuestionActivity> {
        put("Admin/a1", mapOf("phone" to phone))
        prefs.saveAdmin(true)
        chapterList().row(0).findViewById<View>(R.id.imgQuesList).performClick()
        return start(AdminQuestionActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    private fun questions(): AdminQuestionActivity = questionScreen().get()

    @Test
    fun anAdminAddsAndEditsQuestions() {
        val controller = questionScreen()
        controller.get().findViewById<View>(R.id.fabAddQues).performClick()
        idle()
        controller.recreate()
        idle()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerQues)
        // The two seeded questions of c1 are listed, and the add form opened before recreate() is
        // found again on the new activity.
        assertEquals(2, list.adapter!!.itemCount)
        val form = screen.dialogTagged("").requireView()
        form.findViewById<EditText>(R.id.quesEdittext).setText("Yangi savol")
        // With only the question typed, the first empty field, answer1, gets the error while the
        // question field gets none.
        form.findViewById<Button>(R.id.add_btn).performClick()
        assertEquals(app.getString(R.string.error_name), form.findViewById<TextInputLayout>(R.id.answer1InputLayout).error)
        assertNull(form.findViewById<TextInputLayout>(R.id.quesInputLayout).error)
        listOf(R.id.answer1Edittext, R.id.answer2Edittext, R.id.answer3Edittext, R.id.answer4Edittext)
            .forEach { form.findViewById<EditText>(it).setText("Javob") }
        form.findViewById<Button>(R.id.add_btn).performClick()
        idle()
        assertEquals(3, list.adapter!!.itemCount)

        // At this point row 1 holds Savol 1. The edit screen is launched from the Intent its edit
        // icon produced.
        list.row(1).findViewById<View>(R.id.imgEdit).performClick()
        val edit = launch(EditQuestionActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals("Savol 1", edit.window.decorView.text(R.id.edtQues))
        edit.findViewById<EditText>(R.id.edtQues).setText("Savol bir")
        edit.findViewById<Button>(R.id.btnEdit).performClick()
        idle()
        val stored = read("Questions/q1", Ques::class.java)!!
        // Only the question text changes; answer1 and chapterId are kept.
        assertEquals(listOf("Savol bir", "To'g'ri 1", "c1"), listOf(stored.ques, stored.answer1, stored.chapterId))
        // The list updates without reopening. A row's text is its index plus one, a dot, then the
        // question.
        assertEquals("2.Savol bir", list.row(1).text(R.id.question))
    }

    @Test
    fun anAdminDeletesQuestionsAfterConfirming() {
        put("Questions/q3", Ques(null, "c1", "b1", "Savol 3", "To'g'ri 3", "A 3", "B 3", "C 3"))
        val list = questions().findViewById<RecyclerView>(R.id.recyclerQues)
        // Each delete taps the row's icon, then confirms through the alert dialog's positive
        // button.
        fun delete(row: Int) {
            list.row(row).findViewById<View>(R.id.imgDeleteQues).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        fun shown() = (0 until list.adapter!!.itemCount).map { list.row(it).text(R.id.question) }
        delete(1)
        assertNull(read("Questions/q2", Ques::class.java))
        // After q2 is removed the numbers follow the new positions, so Savol 3 becomes number 2.
        assertEquals(listOf("1.Savol 1", "2.Savol 3"), shown())
        delete(1)
        assertEquals(listOf("1.Savol 1"), shown())
        delete(0)
        // Removing the last question leaves nothing under Questions, and the list is empty.
        assertNull(read("Questions", Map::class.java))
        assertEquals(0, list.adapter!!.itemCount)
    }
}
