/*
 * Shows one book's chapters as cards in a RecyclerView and decides, for each card, whether a tap
 * opens the quiz. onBindViewHolder fills in the name and color and resets the counts and stars. It
 * then starts a job that runs setOtherView, which reads the unlock and result tables from db and
 * finishes the card. Each holder keeps its job so that a rebind can cancel it. The list stays
 * empty until setChapters supplies the chapters.
 */
package com.mellador.tarixtest.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.activity.ChapterActivity
import com.mellador.tarixtest.activity.QuestionActivity
import com.mellador.tarixtest.admin.dialogs.AddChapterDialog
import com.mellador.tarixtest.data.AppDatabase
import com.mellador.tarixtest.model.Chapter
import com.mellador.tarixtest.util.Coroutines
import com.mellador.tarixtest.util.PreferenceProvider
import com.mellador.tarixtest.util.toast
import kotlinx.coroutines.Job

/**
 * nextBookId is passed unchanged to QuestionActivity from every chapter card.
 */
class ChapterAdapter(private val db: AppDatabase, private var nextBookId: String) :
    RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder>() {


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chapter, parent, false)


        return ChapterViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ChapterViewHolder,
        position: Int
    ) {

        val item = chapters[position]

        val tvChapterName: TextView = holder.view.findViewById(R.id.chapterName)
        tvChapterName.text = item.name
        val tvCorrect: TextView = holder.view.findViewById(R.id.correctAnswer)
        // Counts and stars are reset here because rows are recycled. setOtherView only overwrites
        // them when a result exists, so without this reset a row with no result would keep the
        // previous chapter's values.
        tvCorrect.text = "0"
        val tvIncorrect: TextView = holder.view.findViewById(R.id.incorrectAnswer)
        tvIncorrect.text = "0"
        val imgRate1: ImageView = holder.view.findViewById(R.id.imgRate1)
        imgRate1.setImageDrawable(holder.view.context.getDrawable(R.drawable.ic_star_unselected))
        val imgRate2: ImageView = holder.view.findViewById(R.id.imgRate2)
        imgRate2.setImageDrawable(holder.view.context.getDrawable(R.drawable.ic_star_unselected))
        val imgRate3: ImageView = holder.view.findViewById(R.id.imgRate3)
        imgRate3.setImageDrawable(holder.view.context.getDrawable(R.drawable.ic_star_unselected))
        val column = holder.view.findViewById<TextView>(R.id.column)
        // Colors cycle by position. With four colors, position 5 uses index 1.
        column.setBackgroundColor(
            ContextCompat.getColor(
                holder.view.context,
                ChapterActivity.colorList[position % ChapterActivity.colorList.size]
            )
        )

        // The quiz gets the id of the chapter after this one. The last chapter, for example
        // position 4 of 5, gets "nextBook" instead.
        val nextChapterId = if (position < chapters.size - 1) {
            chapters[position + 1].id
        } else
            "nextBook"
        // The lookups are suspend calls. If one throws, the row keeps what was already set,
        // starting from the defaults above.
        // A recycled row drops the lookups of the chapter it showed before.
        holder.job?.cancel()
        holder.job = Coroutines.main {
            try {
                setOtherView(holder.view, item, position, nextChapterId!!)
            } catch (e: Exception) {
                e.stackTrace
            }
        }

    }

    /**
     * Runs inside the bound row's job. A chapter counts as unlocked when the unlock table has any
     * row for its book id and chapter id. The first position is open even without such a row.
     */
    suspend fun setOtherView(chapterView: View, ch: Chapter, position: Int, nextChapterId: String) {
        val pref = PreferenceProvider(chapterView.context)
        var unlocked = false
        val unlockFiles = db.unLockDao().getUnLockById(ch.bookId!!, ch.id!!)
        if (unlockFiles.isNotEmpty()) {
            unlocked = true
        }
        // An admin always opens the quiz. Anyone else needs lives above zero and an open chapter.
        // live is read from a new PreferenceProvider at tap time, so lives spent after binding are
        // counted.
        chapterView.findViewById<CardView>(R.id.chapter_id).setOnClickListener {
            if ((PreferenceProvider(chapterView.context).live > 0 && (unlocked || position == 0)) || pref.isAdmin()) {

                val intent = Intent(chapterView.context, QuestionActivity::class.java)
                intent.putExtra("chapterId", ch.id)
                intent.putExtra("bookId", ch.bookId)
                intent.putExtra("chapterName", ch.name)
                intent.putExtra("nextChapterId", nextChapterId)
                intent.putExtra("nextBookId", nextBookId)
                intent.putExtra("position", position)
                chapterView.context.startActivity(intent)
            } else {
                // Locking is checked first, so a locked chapter shows the first toast even when
                // lives are also used up. The second toast covers an open chapter with no lives
                // left.
                if (!unlocked && position != 0) {
                    toast(chapterView.context, "Bu bo'lim hali ochilmagan!")
                } else {
                    toast(
                        chapterView.context,
                        "Tangalaringiz tugagan ertaga sizga 10 tanga taqdim etiladi"
                    )
                }
            }

        }
        // The lock icon and the foreground follow the same rule as the tap check but ignore admin
        // status.
        if (!unlocked && position != 0) {
            val imgLock = chapterView.findViewById<ImageView>(R.id.imgLock)
            imgLock.visibility = View.VISIBLE
            chapterView.findViewById<CardView>(R.id.chapter_id).foreground =
                chapterView.context.getDrawable(R.drawable.locked)
        } else {
            val imgLock = chapterView.findViewById<ImageView>(R.id.imgLock)
            imgLock.visibility = View.GONE
            chapterView.findViewById<CardView>(R.id.chapter_id).foreground =
                chapterView.context.getDrawable(R.drawable.unlocked)
        }

        // Only the first stored result is shown. Incorrect is questions minus correct; for
        // example, 10 questions with 7 correct gives 3.
        val result = db.resultDao().getResultById(ch.bookId!!, ch.id!!)
        if (result.isNotEmpty()) {

            val tvCorrect: TextView =
                chapterView.findViewById(R.id.correctAnswer)
            tvCorrect.text = result[0].correct.toString()
            chapterView.findViewById<TextView>(R.id.incorrectAnswer).text =
                (result[0].questions - result[0].correct).toString()
            val rate = result[0].rate
            // rate fills that many stars from the left. Any value other than 1, 2 or 3 leaves all
            // three stars as they were reset in onBindViewHolder.
            when (rate) {
                1 -> {
                    val imgRate1: ImageView =
                        chapterView.findViewById(R.id.imgRate1)
                    imgRate1.setImageDrawable(chapterView.context.getDrawable(R.drawable.ic_star_selected))
                }
                2 -> {
                    val imgRate1: ImageView =
                        chapterView.findViewById(R.id.imgRate1)
                    imgRate1.setImageDrawable(chapterView.context.getDrawable(R.drawable.ic_star_selected))
                    val imgRate2: ImageView =
                        chapterView.findViewById(R.id.imgRate2)
                    imgRate2.setImageDrawable(chapterView.context.getDrawable(R.drawable.ic_star_selected))
                }
                3 -> {
                    val imgRate1: ImageView =
                        chapterView.findViewById(R.id.imgRate1)
                    imgRate1.setImageDrawable(chapterView.context.getDrawable(R.drawable.ic_star_selected))
                    val imgRate2: ImageView =
                        chapterView.findViewById(R.id.imgRate2)
                    imgRate2.setImageDrawable(chapterView.context.getDrawable(R.drawable.ic_star_selected))
                    val imgRate3: ImageView =
                        chapterView.findViewById(R.id.imgRate3)
                    imgRate3.setImageDrawable(chapterView.context.getDrawable(R.drawable.ic_star_selected))
                }
            }

            // Integer division truncates: 7 correct of 9 gives 700 / 9 = 77, shown as "77%".
            val percentage =
                result[0].correct * 100 / result[0].questions
            chapterView.findViewById<TextView>(R.id.tvPercent).text =
                "$percentage%"

        } else {
            chapterView.findViewById<TextView>(R.id.tvPercent).text =
                "0%"
        }


        if (pref.isAdmin()) {
            // admin
            val llAdmin = chapterView.findViewById<LinearLayout>(R.id.llAdmin)
            llAdmin.visibility = View.VISIBLE
        }

        // Opens AddChapterDialog with this chapter's ids and name under the tag "update". The
        // row's context must be a FragmentActivity for the cast to succeed.
        chapterView.findViewById<ImageView>(R.id.imgEdit).setOnClickListener {
            val fm =
                (chapterView.context as FragmentActivity).supportFragmentManager
            AddChapterDialog(
                ch.bookId,
                ch.id,
                ch.name
            ).show(
                fm,
                "update"
            )
        }
        // Opens the admin QuestionActivity, a different class from the quiz screen above, passing
        // only the chapter and book ids.
        chapterView.findViewById<ImageView>(R.id.imgQuesList).setOnClickListener {
            val intent =
                Intent(chapterView.context, com.mellador.tarixtest.admin.activity.QuestionActivity::class.java)

            intent.putExtra("chapterId", ch.id)
            intent.putExtra("bookId", ch.bookId)
            chapterView.context.startActivity(intent)
        }
    }

    /**
     * Replaced as a whole by setChapters, and holds no items until then.
     */
    private var chapters: MutableList<Chapter> = mutableListOf()

    override fun getItemCount(): Int {
        return chapters.size
    }

    /**
     * Keeps the caller's list itself, since a cast makes no copy, and redraws every row because no
     * diff is computed.
     */
    fun setChapters(chapters: List<Chapter>) {
        this.chapters = chapters as MutableList<Chapter>

        notifyDataSetChanged()
    }

    class ChapterViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the lookup started by the latest bind of this holder, so the next bind can cancel
         * it.
         */
        var job: Job? = null
    }

}
