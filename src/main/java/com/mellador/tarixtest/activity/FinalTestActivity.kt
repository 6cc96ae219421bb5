/*
 * Runs a timed multiple-choice test for one education center, with the center id taken from the
 * intent extras and the user's phone from preferences. onCreate starts a looping loading animation
 * and then looks the user up by phone. The user is written under the center's results with a zero
 * score, and once that write completes the center's tests are loaded. Each question's answers are
 * shuffled into a QuesLokal copy and shown through QuesAdapter on the view pager, and a countdown
 * of 30 seconds per question starts. Each setGrade callback updates the shared companion counters,
 * pushes the running score and moves to the next page, and onBackPressed resets the counters and
 * cancels both timers.
 */
package com.mellador.tarixtest.activity

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.QuesAdapter
import com.mellador.tarixtest.data.EDUCENTER
import com.mellador.tarixtest.data.USERS
import com.mellador.tarixtest.dialog.GameOverDialog
import com.mellador.tarixtest.listener.QuestionListener
import com.mellador.tarixtest.model.Ques
import com.mellador.tarixtest.model.QuesLokal
import com.mellador.tarixtest.model.User
import com.mellador.tarixtest.util.PreferenceProvider
import com.mellador.tarixtest.util.toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.activity_final_test.*
import kotlin.random.Random.Default.nextInt

class FinalTestActivity : AppCompatActivity(), QuestionListener {

    /**
     * Root of the education center data; the results and tests children sit under the eduCenterId
     * key.
     */
    private val database = FirebaseDatabase.getInstance().getReference(EDUCENTER)
    private val users = FirebaseDatabase.getInstance().getReference(USERS)
    /**
     * Originals in database order; questionsLokal holds the shuffled copy of each at the same
     * index, and the adapter receives both lists.
     */
    private val questions = mutableListOf<Ques>()
    private val questionsLokal = mutableListOf<QuesLokal>()
    private var eduCenterId: String? = null
    private var user: User? = null
    private var phone: String? = null
    private lateinit var loadingTimer: CountDownTimer
    private lateinit var timer: CountDownTimer
    /**
     * Guards every cancel of the lateinit timer, because reading it before initCountDown has run
     * would throw.
     */
    private var isInitCountDown = false

    /**
     * These counters live on the class, not the instance, so they outlast a finished activity;
     * they are reset only in onBackPressed.
     */
    companion object {
        var ball = 0
        var error = 0
        var questionCounter = 0
        var answerCounter = 0
        var correctAnswer = 0
        var incorrectAnswer = 0
    }

    private lateinit var prefs: PreferenceProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_final_test)
        prefs = PreferenceProvider(applicationContext)

        phone = PreferenceProvider(this).phone

        val extras = intent.extras
        eduCenterId = extras?.getString("edu_center_id")

        initStatusBar()
        initLoading()
        initSound()
        loadUser()
    }

    /**
     * If several users share the phone, the last child wins. If none match, nothing more happens
     * and the loading animation runs until its own timer finishes the activity.
     */
    private fun loadUser() {
        users.orderByChild("phone").equalTo(phone).addListenerForSingleValueEvent(object:
            ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    for (s in snapshot.children) {
                        user = s.getValue(User::class.java)
                        // Zeroing the result before the upload makes the stored score start from
                        // zero for this attempt.
                        user!!.result = 0
                    }
                    if(user != null)
                        uploadUser()
                }
            }
            override fun onCancelled(error: DatabaseError) {
                this@FinalTestActivity.toast(error.message)
            }
        })
    }

    private fun uploadUser() {
        // The complete listener runs whether or not the write succeeded, so questions still load
        // after a failed upload.
        database.child(eduCenterId!!).child("results").child(user?.phone!!).setValue(user)
            .addOnCompleteListener {
                loadQues()
            }.addOnFailureListener {
                this.toast(it.message!!)
            }
    }

    private fun initLoading() {
        val text =
            listOf("Y", "u", "k", "l", "a", "n", "m", "o", "q", "d", "a", ".", ".", ".")
        // Loops for up to 600 seconds with a tick every 150 ms; its onFinish closes the activity
        // if loading is never cancelled.
        loadingTimer = object : CountDownTimer(600000, 150) {
            override fun onTick(millisLeft: Long) {
                // As millisLeft falls, the prefix grows by one letter per tick and wraps after 14
                // ticks. For example, 599850 ms gives 3999 % 14 = 9, so lastLetter = 13 - 9 = 4
                // and the first five letters show.
                val lastLetter = text.lastIndex - ((millisLeft / 150) % text.size).toInt()
                var loadingText = ""
                for (i in 0..lastLetter) {
                    loadingText += text[i]
                }
                tvLoading.text = loadingText
            }

            override fun onFinish() {
                finish()
            }

        }
        loadingTimer.start()
    }

    private fun loadQues() {
        database.child(eduCenterId!!).child("tests").addListenerForSingleValueEvent(object
            : ValueEventListener {
            // Each question's id comes from its child key. If the snapshot does not exist, the
            // loading screen simply stays up.
            override fun onDataChange(snapshot: DataSnapshot) {
                val list: MutableList<Ques> = mutableListOf()
                if (snapshot.exists()) {
                    for (s in snapshot.children) {
                        val ques = s.getValue(Ques::class.java)
                        ques?.id = s.key
                        if (ques != null) {
                            list.add(ques)
                        }
                    }
                    linearLoading.visibility = View.GONE
                    questions.addAll(list)
                    // Allows 30 seconds per question, so 20 questions give 600 s (10:00). If no
                    // child parses to a Ques, this becomes zero seconds and the time-limit dialog
                    // shows at once.
                    initCountDown(questions.size*30)
                    startTest(questions)
                    // Stops the loading animation so its onFinish cannot close the activity in the
                    // middle of the test.
                    loadingTimer.cancel()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                this@FinalTestActivity.toast(error.message)
            }

        })
    }

    private fun startTest(questions: List<Ques>) {
        // Builds a random permutation by rejection sampling: each index is redrawn from 0..3 until
        // it differs from those drawn before. Slot N then takes the source answer at randomIndexN.
        // For example, indices 2,0,3,1 give answer1=answer3, answer2=answer1, answer3=answer4 and
        // answer4=answer2.
        for (i in questions.indices) {
            val randomIndex1 = nextInt(0, 4)
            var randomIndex2 = nextInt(0, 4)
            while (randomIndex1 == randomIndex2) {
                randomIndex2 = nextInt(0, 4)
            }
            var randomIndex3 = nextInt(0, 4)
            while (randomIndex1 == randomIndex3 || randomIndex2 == randomIndex3) {
                randomIndex3 = nextInt(0, 4)
            }
            var randomIndex4 = nextInt(0, 4)
            while (randomIndex1 == randomIndex4 || randomIndex2 == randomIndex4 || randomIndex3 == randomIndex4) {
                randomIndex4 = nextInt(0, 4)
            }
            val ques = QuesLokal()
            ques.ques = questions[i].ques

            if (randomIndex1 == 0)
                ques.answer1 = questions[i].answer1
            if (randomIndex1 == 1)
                ques.answer1 = questions[i].answer2
            if (randomIndex1 == 2)
                ques.answer1 = questions[i].answer3
            if (randomIndex1 == 3)
                ques.answer1 = questions[i].answer4

            if (randomIndex2 == 0)
                ques.answer2 = questions[i].answer1
            if (randomIndex2 == 1)
                ques.answer2 = questions[i].answer2
            if (randomIndex2 == 2)
                ques.answer2 = questions[i].answer3
            if (randomIndex2 == 3)
                ques.answer2 = questions[i].answer4

            if (randomIndex3 == 0)
                ques.answer3 = questions[i].answer1
            if (randomIndex3 == 1)
                ques.answer3 = questions[i].answer2
            if (randomIndex3 == 2)
                ques.answer3 = questions[i].answer3
            if (randomIndex3 == 3)
                ques.answer3 = questions[i].answer4

            if (randomIndex4 == 0)
                ques.answer4 = questions[i].answer1
            if (randomIndex4 == 1)
                ques.answer4 = questions[i].answer2
            if (randomIndex4 == 2)
                ques.answer4 = questions[i].answer3
            if (randomIndex4 == 3)
                ques.answer4 = questions[i].answer4

            // Both fields start at -1 for every question before the adapter reports any answers.
            ques.checked = -1
            ques.correct = -1
            questionsLokal.add(ques)
        }
        val adapter = QuesAdapter(questionsLokal, questions, this)
        viewPager.adapter = adapter
    }

    private fun initCountDown(seconds: Int) {
        // Counts down from the total in one-second ticks and shows it as zero-padded mm:ss. For
        // example, 95000 ms gives minutes 1 and seconds 35, so "01:35" is shown; minutes above 99
        // show three digits.
        timer = object : CountDownTimer(seconds.toLong() * 1000, 1000) {
            override fun onTick(millisLeft: Long) {
                val seconds = (millisLeft / 1000) % 60
                val minutes = (millisLeft / 1000) / 60

                var minutesStr = minutes.toString()
                var secondsStr = seconds.toString()

                if (minutesStr.length == 1)
                    minutesStr = "0$minutesStr"
                if (secondsStr.length == 1)
                    secondsStr = "0$secondsStr"

                val text = "$minutesStr:$secondsStr"
                tvCountDown.text = text
            }

            override fun onFinish() {
                tvCountDown.text = getString(R.string.finish_your_time)
                finishLevelForTimeLimit(getString(R.string.finish_your_time))
            }
        }
        timer.start()
        // Set only after the timer exists, so the cancel calls can rely on it.
        isInitCountDown = true
    }

    internal fun finishLevelForTimeLimit(message: String) {
        val dialog = GameOverDialog(this, message, this)
        dialog.show()
    }

    override fun setGrade(checked: Int, isCorrect: Boolean, position: Int) {
        // Waits one second before moving to the next page, leaving time for the correct or
        // incorrect animation.
        Handler(Looper.getMainLooper()).postDelayed({
            viewPager.currentItem = position + 1
        }, 1000)
        if (isCorrect) {
            ball++
            lottieCorrect.playAnimation()
            // Only correct answers touch the database; wrong answers are counted locally in error
            // alone.
            increaseResult()
        } else {
            error++
            lottieIncorrect.playAnimation()
        }
        tvError.text = error.toString()
        tvSuccess.text = ball.toString()
        // Pre-increment counts this answer. With 10 questions the tenth call reaches 10 and plays
        // the end sound. This check runs before the sound preference check, so the end sound plays
        // even when sound is off.
        if (++questionCounter == questionsLokal.size) {
            playEndGame()
        }
        // Counters, labels and the stored result are already updated, so muting skips only the
        // per-answer sound.
        if(!prefs.sound) return
        if (isCorrect) {
            playCorrect()
        } else {
            playWrong()
        }
    }

    private fun increaseResult() {
        // Writes the whole current ball total rather than an increment, so each correct answer
        // overwrites the previous value.
        database.child(eduCenterId!!).child("results").child(phone!!).child("result").setValue(ball)
    }

    override fun onUpload(message: String) {
        this.toast(message)
    }

    override fun onFinishActivity() {
        // Goes through onBackPressed so the shared counters are reset and the timers cancelled
        // before finishing.
        onBackPressed()
    }

    private fun playWrong() {
        // Each call creates a new player for the named raw resource and releases it when playback
        // completes; the other two play methods follow the same pattern.
        val mediaPlayer = MediaPlayer.create(this, resources.getIdentifier("wrong", "raw", packageName))
        mediaPlayer.apply {
            isLooping = false
            setOnCompletionListener { it.release() }
            start()
        }
    }

    private fun playEndGame() {
        val mediaPlayer = MediaPlayer.create(this, resources.getIdentifier("endgame", "raw", packageName))
        mediaPlayer.apply {
            isLooping = false
            setOnCompletionListener { it.release() }
            start()
        }
    }

    private fun playCorrect() {
        val mediaPlayer = MediaPlayer.create(this, resources.getIdentifier("correct", "raw", packageName))
        mediaPlayer.apply {
            isLooping = false
            setOnCompletionListener { it.release() }
            start()
        }
    }

    private fun initSound() {
        // The icon first reflects the stored sound preference, and each click flips and saves that
        // preference, which setGrade reads on every answer.
        if(prefs.sound) imgSound.setImageDrawable(getDrawable(R.drawable.ic_sound))
        else imgSound.setImageDrawable(getDrawable(R.drawable.ic_no_sound))
        imgSound.setOnClickListener {
            if(prefs.sound) {
                prefs.saveSound(false)
                imgSound.setImageDrawable(getDrawable(R.drawable.ic_no_sound))
            }
            else {
                prefs.saveSound(true)
                imgSound.setImageDrawable(getDrawable(R.drawable.ic_sound))
            }
        }
    }

    /**
     * Clears the shared counters so the next test starts at zero, cancels whichever timers exist,
     * and finishes without calling the superclass.
     */
    override fun onBackPressed() {
        ball = 0
        error = 0
        answerCounter = 0
        questionCounter = 0
        incorrectAnswer = 0
        correctAnswer = 0
        if(isInitCountDown)timer.cancel()
        loadingTimer.cancel()
        finish()
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps ticks and onFinish from touching views after destruction; the
        // counters are not reset on this path.
        if(isInitCountDown)timer.cancel()
        loadingTimer.cancel()
    }

    private fun initStatusBar() {
        // The light status bar flag is applied only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
