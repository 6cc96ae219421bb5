/*
 * Runs a timed multiple-choice test for one chapter. onCreate reads the chapter and book ids from
 * the intent, starts a loading animation and queries the QUESTIONS database node for entries with
 * a matching chapterId. When the result arrives, each question is copied into a QuesLokal with its
 * four answers shuffled. Both lists go to a QuesAdapter on the ViewPager, and a countdown of 30
 * seconds per question starts. The adapter reports each answer through setGrade, which updates the
 * score counters in the companion object, takes a coin through PreferenceProvider on a wrong
 * answer, plays sounds and opens the result dialog after the last question. For some entry
 * positions a rewarded interstitial ad is loaded and shown; earning its reward adds 10 coins, and
 * closing it without the reward leaves the test.
 */
package com.mellador.tarixtest.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.QuesAdapter
import com.mellador.tarixtest.data.QUESTIONS
import com.mellador.tarixtest.dialog.GameOverDialog
import com.mellador.tarixtest.dialog.UploadResultDialog
import com.mellador.tarixtest.listener.QuestionListener
import com.mellador.tarixtest.model.Ques
import com.mellador.tarixtest.model.QuesLokal
import com.mellador.tarixtest.util.PreferenceProvider
import com.mellador.tarixtest.util.toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.activity_ques.*
import kotlin.random.Random

class QuestionActivity : AppCompatActivity(),QuestionListener,OnUserEarnedRewardListener{
    /**
     * Queried once per screen in loadQues, filtered on the chapterId child of each entry.
     */
    val database = FirebaseDatabase.getInstance().getReference(QUESTIONS)
    companion object{
        // Companion fields belong to the class, not the screen, so their values outlive a finished
        // activity. In the shown code only onBackPressed resets them. ball and error are the
        // totals shown in tvSuccess and tvError, and answerCounter is the current run of correct
        // answers.
        var ball: Int = 0
        var error: Int = 0
        var answerCounter: Int = 0
        var questionCounter: Int = 0
        var correctAnswer: Int = 0
        var incorrectAnswer: Int = 0
    }

    /**
     * questions keeps the fetched items in query order, and questionsLokal keeps their shuffled
     * copies at the same indexes. The size of questionsLokal decides when setGrade ends the test.
     */
    private val questions = mutableListOf<Ques>()
    private val questionsLokal = mutableListOf<QuesLokal>()
    /**
     * Created only in initCountDown, after questions arrive. isInitCountDown records that, so
     * cancel is never called on an uninitialized lateinit when loading never completed.
     */
    private lateinit var timer: CountDownTimer
    private lateinit var loadingTimer: CountDownTimer
    private var isInitCountDown = false
    /**
     * These are filled with toString() on a nullable extra, so a missing extra becomes the text
     * "null" rather than an exception.
     */
    private lateinit var chapterId: String
    private lateinit var nextChapterId: String
    private lateinit var bookId: String
    private lateinit var nextBookId: String
    private lateinit var prefs: PreferenceProvider

    //Admob
    var isUserEarned = false
    /**
     * Set in onAdLoaded and shown at once; it stays null when loading fails or the position rule
     * skips loading.
     */
    var rewardedInterstitialAd: RewardedInterstitialAd? = null
    val TAG = "QuestionAcitvity"
    //--------


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ques);
        //Ads
        MobileAds.initialize(this) {}
        //Shared preferences
        prefs = PreferenceProvider(applicationContext)
        //----
        initStatusBar()

        // initMobileAds reads the "position" extra itself, so it does not depend on the fields
        // read below.
        initMobileAds()
        chapterId = intent.extras?.getString("chapterId").toString()
        nextBookId = intent.extras?.getString("nextBookId").toString()
        nextChapterId = intent.extras?.getString("nextChapterId").toString()
        bookId = intent.extras?.getString("bookId").toString()
        title = intent.extras?.getString("chapterName")

        // The query result comes back through a callback, while initLoading below starts the
        // animation that this callback later cancels.
        loadQues(chapterId)
        initLoading()
        initSound()
        // tvDiamond shows the coin count stored as prefs.live.
        tvDiamond.text = prefs.live.toString()
    }

    /**
     * The loading text is redrawn every 150 ms for up to 600000 ms, which is ten minutes. If no
     * questions have arrived by then, onFinish closes the screen.
     */
    private fun initLoading(){
        var animString = ""

        val anim = listOf("Y","u","k","l","a","n","m","o","q","d","a",".",".",".")
        loadingTimer = object :CountDownTimer(600000,150){
            @SuppressLint("SetTextI18n")
            override fun onTick(millisLeft: Long) {
                animString = ""
                // Number of letters shown grows by one every tick, cycling over the word
                val i = ( anim.lastIndex - (millisLeft/150)%anim.size ).toInt()
                if(i>=0){
                    // (millisLeft/150)%14 is 0..13, so i is 13..0. E.g. millisLeft=1950 gives 13,
                    // i=0, showing "Y"; millisLeft below 150 gives i=13, showing all 14 symbols.
                    for(j in 0..i){
                        animString += anim[j]
                    }
                }
                tvLoading.text = animString
            }
            override fun onFinish() {
                finish()
            }
        }
        loadingTimer.start()
    }

    /**
     * Each matching child is read as a Ques. Children that read as null are skipped, so list may
     * be shorter than the number of matches.
     */
    private fun loadQues(chapterId:String){
        database.orderByChild("chapterId").equalTo(chapterId)
            .addListenerForSingleValueEvent(object :ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    val list = mutableListOf<Ques>()
                    // On an empty result the loading text stays up until loadingTimer finishes the
                    // activity.
                    if(snapshot.exists()){
                        for (quesSnapshot in snapshot.children){
                            val ques = quesSnapshot.getValue(Ques::class.java)
                            // The database key is not part of the stored value, so it is copied
                            // into id by hand.
                            ques?.id = quesSnapshot.key
                            ques?.let { list.add(it) }
                        }
                        linearLoading.setVisibility(View.GONE)
                        questions.addAll(list)
                        // The test allows 30 seconds per question, e.g. 12 questions give 360
                        // seconds, shown first as "06:00".
                        initCountDown(questions.size*30)
                        startTest(questions)
                        // Cancelling stops the ten-minute loading timer from closing the screen in
                        // the middle of the test.
                        loadingTimer.cancel()
                    }
                }
                // On failure only a toast is shown; the loading text stays until loadingTimer
                // finishes the activity.
                override fun onCancelled(error: DatabaseError) {
                    toast(this@QuestionActivity, error.message)
                }
            })

    }

    private fun startTest(questions: MutableList<Ques>){
        var first: Int
        var second: Int
        var third: Int
        var fourth: Int

        for(i in questions.indices){
            // Pick a random order of the four answers
            first = Random.nextInt(0,4)
            do {
                second = Random.nextInt(0,4)
            }while (first==second)
            do {
                third = Random.nextInt(0,4)
            }while (first==third || second==third)
            do {
                fourth = Random.nextInt(0,4)
            }while (first==fourth || second==fourth || third==fourth)
            // The original Ques is left unchanged, so the adapter gets both the shuffled copy and
            // the source at the same index.
            val ques = QuesLokal()
            ques.ques = questions[i].ques
            if(first == 0){ques.answer1 = questions[i].answer1}
            if(first == 1){ques.answer1 = questions[i].answer2}
            if(first == 2){ques.answer1 = questions[i].answer3}
            if(first == 3){ques.answer1 = questions[i].answer4}
            if(second == 0){ques.answer2 = questions[i].answer1}
            if(second == 1){ques.answer2 = questions[i].answer2}
            if(second == 2){ques.answer2 = questions[i].answer3}
            if(second == 3){ques.answer2 = questions[i].answer4}
            if(third == 0){ques.answer3 = questions[i].answer1}
            if(third == 1){ques.answer3 = questions[i].answer2}
            if(third == 2){ques.answer3 = questions[i].answer3}
            if(third == 3){ques.answer3 = questions[i].answer4}
            if(fourth == 0){ques.answer4 = questions[i].answer1}
            if(fourth == 1){ques.answer4 = questions[i].answer2}
            if(fourth == 2){ques.answer4 = questions[i].answer3}
            if(fourth == 3){ques.answer4 = questions[i].answer4}
            // Both checked and correct start at -1 for every new item before it reaches the
            // adapter.
            ques.checked = -1
            ques.correct = -1
            questionsLokal.add(ques)
        }
        // Passing this as the listener is how answers reach setGrade.
        val adapter = QuesAdapter(questionsLokal,questions,this)
        viewPager.adapter = adapter
    }

    @SuppressLint("SetTextI18n")
    private fun initCountDown(time: Int){
        // time*1000L is computed as a Long, so the millisecond value cannot overflow Int.
        timer = object : CountDownTimer(time*1000L,1000){
            override fun onTick(millisLeft: Long) {
                val min = (millisLeft / 1000/60).toString()
                val sec = (millisLeft / 1000%60).toString()
                var minString = min
                var secString = sec
                // Pads to two digits, e.g. millisLeft=65000 gives min "1" and sec "5", shown as
                // "01:05".
                if(min.length == 1){minString = "0$min"}
                if(sec.length == 1){secString = "0$sec"}
                val countDown = "$minString:$secString"
                tvCountDown.text = countDown
            }
            // The same message is written to tvCountDown and passed to the game-over dialog.
            override fun onFinish() {
                tvCountDown.text = getString(R.string.finish_your_time)
                finishLevelForTimeLimit(getString(R.string.finish_your_time))
            }
        }.start()
        isInitCountDown = true
    }
    fun finishLevelForTimeLimit(message: String){
        val dialogGameOver = GameOverDialog(this,message,this)
        dialogGameOver.show()
    }

    private fun initStatusBar(){
        // The light status bar flag exists from API level M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * The page change is posted with a 1500 ms delay, which leaves time for the animations and
     * sounds below before the next question appears.
     */
    override fun setGrade(checked: Int, isCorrect: Boolean,position: Int) {

        Handler(Looper.getMainLooper()).postDelayed(object:Runnable {
            override fun run() {
                viewPager.currentItem = position + 1
            }
        },1500)

        // Every call counts as one answered question, whether it is right or wrong.
        questionCounter++
        // Set grade
        if(isCorrect){
            ball++
            answerCounter++
            correctAnswer++
            lottieCorrect.playAnimation()
        }else{
            incorrectAnswer++
            error++
            answerCounter = 0
            lottieIncorrect.playAnimation()
            //Take one coin for the wrong answer
            prefs.saveLive(prefs.live - 1)
            val tv = findViewById<TextView>(R.id.tvDiamond)
            tv.text = prefs.live.toString()

            if(prefs.live < 1){
                GameOverDialog(this,getString(R.string.coins_finished),this).show()
            }
        }
        //Find error answers count
        var tv =  findViewById<TextView>(R.id.tvError)
        tv.text = error.toString()

        //Find correct answers count
        tv =  findViewById<TextView>(R.id.tvSuccess)
        tv.text = ball.toString()

        // The check is true at runs of 5, 10, 15 and so on. The first condition keeps a reset run
        // of 0 from passing, since 0 % 5 is also 0.
        if(answerCounter > 0 && answerCounter % 5 == 0){
            lottieAplouse.playAnimation()
        }



        //If current question is the last one
        if (questionCounter == questionsLokal.size){
            playEndGame()
            // The dialog receives the current and the next book and chapter ids read in onCreate.
            UploadResultDialog(this,bookId,chapterId,nextChapterId,nextBookId,this).show()
        }else if (answerCounter > 0 && answerCounter % 5 == 0){
            // Applause for every five correct answers in a row
            lottieAplouse.playAnimation()
            playApplause()
        }


        // prefs.sound is read on each answer, so a change made with the sound button applies from
        // the next answer.
        if(prefs.sound){
            // if Sound of correct answer
            if(isCorrect){
                playCorrect()
            }else{
                playWrong() // if Sound of incorrect answer
            }
        }

    }

    override fun onUpload(message: String) {
        toast(this,message)
    }

    /**
     * Going through onBackPressed resets the companion counters and cancels the timers before the
     * screen closes.
     */
    override fun onFinishActivity() {
        onBackPressed()
    }

    // Sound of incorrect answer
    private fun playWrong(){
        // Each sound gets its own player, which frees itself when playback completes. The raw
        // resource is looked up by name, so a file called "wrong" must exist in res/raw.
        val mp = MediaPlayer.create(this, resources.getIdentifier("wrong", "raw", packageName))
        mp.isLooping = false
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    // Sound of End of Game
    private fun playEndGame(){
        val mp = MediaPlayer.create(this, resources.getIdentifier("endgame", "raw", packageName))
        mp.isLooping = false
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }
    // Sound of correct answer
    private fun playCorrect(){
        val mp = MediaPlayer.create(this, resources.getIdentifier("correct", "raw", packageName))
        mp.isLooping = false
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    // Applause sound
    private fun playApplause(){
        val mp = MediaPlayer.create(this, resources.getIdentifier("applouse", "raw", packageName))
        mp.isLooping = false
        mp.setOnCompletionListener { it.release() }
        mp.start()
    }

    /**
     * The icon is set from the saved setting first. Each tap flips the setting, saves it and swaps
     * the icon.
     */
    private fun initSound(){
        if(prefs.sound){
            imgSound.setImageDrawable(ContextCompat.getDrawable(applicationContext,R.drawable.ic_sound))
        }else{
            imgSound.setImageDrawable(ContextCompat.getDrawable(applicationContext,R.drawable.ic_no_sound))
        }
        imgSound.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if(prefs.sound){
                    prefs.saveSound(false)
                    imgSound.setImageDrawable(ContextCompat.getDrawable(applicationContext,R.drawable.ic_no_sound))
                }else{
                    prefs.saveSound(true)
                    imgSound.setImageDrawable(ContextCompat.getDrawable(applicationContext,R.drawable.ic_sound))
                }
            }
        })
    }

    /**
     * The counters are cleared here because they live in the companion object and would otherwise
     * carry over into the next test. finish() is called directly instead of the superclass method.
     */
    override fun onBackPressed() {
        ball = 0
        error = 0
        answerCounter = 0
        questionCounter = 0
        incorrectAnswer = 0
        correctAnswer = 0
        if (isInitCountDown) {
            timer.cancel()
        }
        loadingTimer.cancel()
        finish()
    }

    override fun onResume() {
        super.onResume()
        // A fade transition is applied each time the screen resumes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also when the screen goes without back, e.g. on rotation, so no timer outlives it.
        if (isInitCountDown) {
            timer.cancel()
        }
        loadingTimer.cancel()
    }



    //________________________Ad____________________________________________
    private fun initMobileAds(){
        // The ad is loaded only when (position + 2) is a multiple of 3, e.g. positions 1, 4 and 7.
        // The !! throws if the activity was started with no extras.
        MobileAds.initialize(this) {
            if((intent.extras!!.getInt("position")+2)%3 == 0){
                loadAd()
            }
        }
    }





    private fun loadAd() {
        var adRequest = AdRequest.Builder().build()
        RewardedInterstitialAd.load(this,"YOUR_AD_UNIT_ID", adRequest, object : RewardedInterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedInterstitialAd) {
                // Handle the ad loaded event.
                rewardedInterstitialAd = ad
                // The callbacks are attached before show, so the dismiss check below also covers
                // this showing.
                rewardedInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when the ad failed to show full screen content.
                        Log.i(TAG, "onAdFailedToShowFullScreenContent")
                    }
                    override fun onAdShowedFullScreenContent() {
                        // Called when ad showed the full screen content.
                        Log.i(TAG, "onAdShowedFullScreenContent")
                    }
                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad dismissed full screen content.
                        Log.i(TAG, "onAdDismissedFullScreenContent")
                        // isUserEarned is set only in onUserEarnedReward; closing the ad without
                        // it ends the test as back does, resetting the counters and timers.
                        if(!isUserEarned){
                            toast(this@QuestionActivity,"Testni davom ettirish uchun reklamani oxirigacha ko'ring")
                            onBackPressed()
                        }
                    }
                }
                // The ad is shown as soon as it loads, with this screen as the reward listener.
                rewardedInterstitialAd?.show(this@QuestionActivity,this@QuestionActivity)

            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error.
                Log.e(TAG, "onAdFailedToLoad")
            }
        })
    }





    /**
     * isUserEarned is set here, so the dismiss callback lets the test go on. The 10 coins are
     * added to the stored count through a new PreferenceProvider.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        isUserEarned = true
        val coins = PreferenceProvider(applicationContext).live + 10
        PreferenceProvider(applicationContext).saveLive(coins)
        toast(this,"Sizga 10 tanga taqdim etildi")
    }



}
