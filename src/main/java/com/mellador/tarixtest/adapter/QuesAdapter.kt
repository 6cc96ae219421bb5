/*
 * Shows a list of four-option quiz questions in a RecyclerView, lets the user answer each one
 * once, and colours the options to show whether the choice was right. Each position pairs a Ques,
 * whose answer1 is treated as the correct text, with a QuesLokal. The QuesLokal supplies the
 * displayed question and option texts and holds the user's choice in checked, where -1 means
 * unanswered. onBindViewHolder first resets the row to a neutral look, then attaches one click
 * listener per option, then either reopens the row for input or repaints a saved choice. A tap
 * reports the option number, its correctness and the position to QuestionListener.setGrade and
 * stores the option number in checked, so a later bind of that position redraws the same result
 * and does not accept a new answer.
 */
package com.mellador.tarixtest.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.listener.QuestionListener
import com.mellador.tarixtest.model.Ques
import com.mellador.tarixtest.model.QuesLokal

/**
 * questionsLokal and questions are both indexed by the same position, but only questions sets the
 * item count. questionsLokal therefore needs at least as many entries as questions, or binding the
 * later rows throws IndexOutOfBoundsException. The click listeners write checked into
 * questionsLokal entries, so that list carries the answer state from one bind to the next.
 */
class QuesAdapter (private val questionsLokal: List<QuesLokal>,
                    private val questions: List<Ques>,
                    private val listener: QuestionListener
                    ): RecyclerView.Adapter<QuesAdapter.QuesViewHolder>() {
    /**
     * Inflates item_question with the parent for layout params but with attachToRoot false, since
     * RecyclerView attaches the row itself. The holder keeps only the root view, so every child is
     * looked up by id on each bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuesViewHolder{
          return  QuesViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false))
        }

    /**
     * The row count comes from questions alone; see the constructor note on the length of
     * questionsLokal.
     */
    override fun getItemCount(): Int {
        return questions.size
    }

    /**
     * Order matters here: reset the look, attach the four listeners, then restore from checked. A
     * recycled holder may still show another position's coloured result, so every bind repaints
     * all four options before anything else.
     */
    override fun onBindViewHolder(holder: QuesViewHolder, position: Int) {
        val itemView = holder.view
        // The Ques for this position, also inside the click listeners.
        val question = questions[position]
        // The shown texts and the saved choice both come from this QuesLokal, while correctness is
        // judged by value against question.answer1. An option is painted as correct when its text
        // equals question.answer1, wherever it sits among the four.
        var answer = questionsLokal.get(position)
        // White tint for the radio circle whenever an option gets the true or false background, so
        // the circle stays visible on the coloured fill. The list has a single state spec,
        // state_enabled.
        val colorStateListTrue = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(ContextCompat.getColor(itemView.context, R.color.white)))
        // Light grey tint used for the neutral, not yet judged look.
        val colorStateListFalse = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)),
            intArrayOf(ContextCompat.getColor(itemView.context, R.color.lightGrey)))

        // The texts come from the QuesLokal, not the Ques. The repaint branch below reads them
        // back from the buttons, so they must be set before that branch runs.
        itemView.findViewById<TextView>(R.id.question).text = answer.ques
        itemView.findViewById<RadioButton>(R.id.answer1).text = answer.answer1
        itemView.findViewById<RadioButton>(R.id.answer2).text = answer.answer2
        itemView.findViewById<RadioButton>(R.id.answer3).text = answer.answer3
        itemView.findViewById<RadioButton>(R.id.answer4).text = answer.answer4

        // Neutral look for all four options: circle_background, dark grey text and light grey
        // tint. This clears the colours left by whatever position the holder showed before.
        itemView.findViewById<RadioButton>(R.id.answer1).background = itemView.context.getDrawable(R.drawable.circle_background)
        itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkGrey))
        itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList = colorStateListFalse

        itemView.findViewById<RadioButton>(R.id.answer2).background = itemView.context.getDrawable(R.drawable.circle_background)
        itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkGrey))
        itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList = colorStateListFalse

        itemView.findViewById<RadioButton>(R.id.answer3).background = itemView.context.getDrawable(R.drawable.circle_background)
        itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkGrey))
        itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList = colorStateListFalse

        itemView.findViewById<RadioButton>(R.id.answer4).background = itemView.context.getDrawable(R.drawable.circle_background)
        itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkGrey))
        itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList = colorStateListFalse

        itemView.findViewById<RadioButton>(R.id.answer1).isClickable = false
        itemView.findViewById<RadioButton>(R.id.answer2).isClickable = false
        itemView.findViewById<RadioButton>(R.id.answer3).isClickable = false
        itemView.findViewById<RadioButton>(R.id.answer4).isClickable = false

        // setOnClickListener replaces the listener from the previous bind, so listeners do not
        // pile up on recycled holders. Each listener captures this bind's position, question and
        // answer, and rebinding refreshes them.
        itemView.findViewById<RadioButton>(R.id.answer1).setOnClickListener(object : View.OnClickListener {
            // Handles a tap on option 1. The three listeners below repeat these steps and differ
            // only in which option is the tapped one and which other three are scanned for the
            // correct text.
            override fun onClick(v: View?) {

                // Locks every option first, so once a choice is made no further tap in this row
                // reaches setGrade or overwrites checked.
                itemView.findViewById<RadioButton>(R.id.answer1).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer2).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer3).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer4).isClickable = false

                // Example: answer.answer3 equals question.answer1 and the user taps option 1.
                // Option 1 gets circle_background_false and option 3 gets circle_background_true.
                // setGrade(1, false, position) is called and checked becomes 1.
                if (question.answer1.equals(answer.answer1)){
                    itemView.findViewById<RadioButton>(R.id.answer1).background = itemView.context.getDrawable(R.drawable.circle_background_true)
                    itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(Color.WHITE)
                    itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList = colorStateListTrue
                    // Correct choice: only the tapped option is coloured, with
                    // circle_background_true, and the other three keep the neutral look from the
                    // bind.
                    listener.setGrade(1, true, position)

                } else {
                    // Wrong choice: the tapped option gets circle_background_false, then each
                    // other option whose text equals question.answer1 gets circle_background_true,
                    // so the user sees the right answer. If several options share that text, all
                    // of them are painted, because each if is checked on its own.
                    itemView.findViewById<RadioButton>(R.id.answer1).background = itemView.context.getDrawable(R.drawable.circle_background_false)
                    itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(Color.WHITE)
                    itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList = colorStateListTrue

                    if (question.answer1.equals(answer.answer2)) {
                        itemView.findViewById<RadioButton>(R.id.answer2).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer3)) {
                        itemView.findViewById<RadioButton>(R.id.answer3).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer4)) {
                        itemView.findViewById<RadioButton>(R.id.answer4).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList =
                            colorStateListTrue
                    }

                    // In both branches setGrade runs after the painting and before checked is
                    // written. A listener that reads questionsLokal during setGrade still sees the
                    // previous checked value.
                    listener.setGrade(1, false, position)
                }
                // Saves the choice in this position's QuesLokal entry, which the repaint branch
                // below reads on the next bind. This is the same entry that answer refers to,
                // unless the list changes between the bind and the tap.
                questionsLokal.get(position).checked = 1
            }

        })

        // Handles a tap on option 2. It checks answer2 against question.answer1, and on a wrong
        // answer it scans options 1, 3 and 4 for the correct text.
        itemView.findViewById<RadioButton>(R.id.answer2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                itemView.findViewById<RadioButton>(R.id.answer1).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer2).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer3).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer4).isClickable = false

                if (question.answer1.equals(answer.answer2)){
                    itemView.findViewById<RadioButton>(R.id.answer2).background = itemView.context.getDrawable(R.drawable.circle_background_true)
                    itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(Color.WHITE)
                    itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList = colorStateListTrue
                    listener.setGrade(2, true, position)

                } else {
                    itemView.findViewById<RadioButton>(R.id.answer2).background = itemView.context.getDrawable(R.drawable.circle_background_false)
                    itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(Color.WHITE)
                    itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList = colorStateListTrue

                    if (question.answer1.equals(answer.answer1)) {
                        itemView.findViewById<RadioButton>(R.id.answer1).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer3)) {
                        itemView.findViewById<RadioButton>(R.id.answer3).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer4)) {
                        itemView.findViewById<RadioButton>(R.id.answer4).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList =
                            colorStateListTrue
                    }

                    listener.setGrade(2, false, position)
                }
                // Stores 2, so the next bind shows option 2 as the chosen one.
                questionsLokal.get(position).checked = 2
            }

        })

        // Handles a tap on option 3. It checks answer3, and on a wrong answer it scans options 1,
        // 2 and 4 for the correct text.
        itemView.findViewById<RadioButton>(R.id.answer3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                itemView.findViewById<RadioButton>(R.id.answer1).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer2).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer3).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer4).isClickable = false

                if (question.answer1.equals(answer.answer3)){
                    itemView.findViewById<RadioButton>(R.id.answer3).background = itemView.context.getDrawable(R.drawable.circle_background_true)
                    itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(Color.WHITE)
                    itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList = colorStateListTrue
                    listener.setGrade(3, true, position)


                } else {
                    itemView.findViewById<RadioButton>(R.id.answer3).background = itemView.context.getDrawable(R.drawable.circle_background_false)
                    itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(Color.WHITE)
                    itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList = colorStateListTrue


                    if (question.answer1.equals(answer.answer1)) {
                        itemView.findViewById<RadioButton>(R.id.answer1).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList =
                            colorStateListTrue


                    }

                    if (question.answer1.equals(answer.answer2)) {
                        itemView.findViewById<RadioButton>(R.id.answer2).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList =
                            colorStateListTrue


                    }

                    if (question.answer1.equals(answer.answer4)) {
                        itemView.findViewById<RadioButton>(R.id.answer4).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList =
                            colorStateListTrue


                    }

                    listener.setGrade(3, false, position)
                }
                // Stores 3 for the repaint branch.
                questionsLokal.get(position).checked = 3
            }

        })

        // Handles a tap on option 4. The scan for the correct text visits options 1, 3 and then 2,
        // and each match is painted on its own, so the order does not change the result.
        itemView.findViewById<RadioButton>(R.id.answer4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                itemView.findViewById<RadioButton>(R.id.answer1).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer2).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer3).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer4).isClickable = false

                if (question.answer1.equals(answer.answer4)){
                    itemView.findViewById<RadioButton>(R.id.answer4).background = itemView.context.getDrawable(R.drawable.circle_background_true)
                    itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(Color.WHITE)
                    itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList = colorStateListTrue
                    listener.setGrade(4, true, position)
                } else {
                    itemView.findViewById<RadioButton>(R.id.answer4).background = itemView.context.getDrawable(R.drawable.circle_background_false)
                    itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(Color.WHITE)
                    itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList = colorStateListTrue

                    if (question.answer1.equals(answer.answer1)) {
                        itemView.findViewById<RadioButton>(R.id.answer1).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer3)) {
                        itemView.findViewById<RadioButton>(R.id.answer3).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer2)) {
                        itemView.findViewById<RadioButton>(R.id.answer2).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList =
                            colorStateListTrue
                    }

                    listener.setGrade(4, false, position)
                }


                // Each listener writes only a value from 1 to 4 into checked, so after any tap
                // this position takes the repaint branch on its next bind.
                questionsLokal.get(position).checked = 4
            }
        })




        // checked == -1 means no answer yet, and the row is reopened for input. Any other value is
        // treated as a saved answer, and the row is repainted and then locked.
        if (answer.checked == -1) {

            // Explicitly unlocks the options, because a recycled holder may have been locked by a
            // tap on another position.
            itemView.findViewById<RadioButton>(R.id.answer1).isClickable = true
            itemView.findViewById<RadioButton>(R.id.answer2).isClickable = true
            itemView.findViewById<RadioButton>(R.id.answer3).isClickable = true
            itemView.findViewById<RadioButton>(R.id.answer4).isClickable = true

            // Clears any radio selection left over from the position this holder showed before, so
            // a fresh question does not appear already selected.
            itemView.findViewById<RadioGroup>(R.id.radioGroup).clearCheck()


            itemView.findViewById<RadioButton>(R.id.answer1).background = itemView.context.getDrawable(R.drawable.circle_background)
            itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkGrey))
            itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList = colorStateListFalse

            itemView.findViewById<RadioButton>(R.id.answer2).background = itemView.context.getDrawable(R.drawable.circle_background)
            itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkGrey))
            itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList = colorStateListFalse

            itemView.findViewById<RadioButton>(R.id.answer3).background = itemView.context.getDrawable(R.drawable.circle_background)
            itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkGrey))
            itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList = colorStateListFalse

            itemView.findViewById<RadioButton>(R.id.answer4).background = itemView.context.getDrawable(R.drawable.circle_background)
            itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(ContextCompat.getColor(itemView.context, R.color.darkGrey))
            itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList = colorStateListFalse

        } else {
                // Restores the visible selection for the saved choice. A value outside 1 to 4
                // selects no button.
                if (answer.checked == 1) itemView.findViewById<RadioButton>(R.id.answer1).isChecked = true
                if (answer.checked == 2) itemView.findViewById<RadioButton>(R.id.answer2).isChecked = true
                if (answer.checked == 3) itemView.findViewById<RadioButton>(R.id.answer3).isChecked = true
                if (answer.checked == 4) itemView.findViewById<RadioButton>(R.id.answer4).isChecked = true

                // javob holds the text of the saved option, read back from the button that was set
                // from answer.answerN above. It is compared by value with question.answer1, the
                // same test a tap makes. Example: checked is 2 and answer.answer2 equals
                // question.answer1, so javob matches and option 2 gets circle_background_true.
                var javob: String = ""
                when(answer.checked){
                    1 -> javob =  itemView.findViewById<RadioButton>(R.id.answer1).text.toString()
                    2 -> javob =  itemView.findViewById<RadioButton>(R.id.answer2).text.toString()
                    3 -> javob =  itemView.findViewById<RadioButton>(R.id.answer3).text.toString()
                    4 -> javob =  itemView.findViewById<RadioButton>(R.id.answer4).text.toString()
                }

                // Correct saved answer: only the chosen option is coloured, and the other three
                // keep the neutral look from the reset at the top.
                if (javob == question.answer1){
                    if (answer.checked == 1) {
                        itemView.findViewById<RadioButton>(R.id.answer1).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList =
                            colorStateListTrue
                    }

                    if (answer.checked == 2) {
                        itemView.findViewById<RadioButton>(R.id.answer2).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList =
                            colorStateListTrue
                    }

                    if (answer.checked == 3) {
                        itemView.findViewById<RadioButton>(R.id.answer3).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList =
                            colorStateListTrue
                    }

                    if (answer.checked == 4) {
                        itemView.findViewById<RadioButton>(R.id.answer4).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList =
                            colorStateListTrue
                    }



                } else {

                    // Wrong saved answer: the chosen option gets circle_background_false, then
                    // every option whose text equals question.answer1 gets circle_background_true,
                    // which reproduces what the tap showed. Example: checked is 3 and
                    // question.answer1 equals answer.answer1, so option 3 gets the false
                    // background and option 1 gets the true one.
                    if (answer.checked == 1) {
                        itemView.findViewById<RadioButton>(R.id.answer1).background =
                            itemView.context.getDrawable(R.drawable.circle_background_false)
                        itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList =
                            colorStateListTrue
                    }

                    if (answer.checked==2){
                        itemView.findViewById<RadioButton>(R.id.answer2).background = itemView.context.getDrawable(R.drawable.circle_background_false)
                        itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList = colorStateListTrue
                    }

                    if (answer.checked==3){
                        itemView.findViewById<RadioButton>(R.id.answer3).background = itemView.context.getDrawable(R.drawable.circle_background_false)
                        itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList = colorStateListTrue
                    }

                    if (answer.checked==4){
                        itemView.findViewById<RadioButton>(R.id.answer4).background = itemView.context.getDrawable(R.drawable.circle_background_false)
                        itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList = colorStateListTrue
                    }

                    // These checks run after the chosen option is painted. javob, the chosen
                    // option's text, already differs from question.answer1, so the chosen option
                    // does not match here and its false background stays.
                    if (question.answer1.equals(answer.answer1)) {
                        itemView.findViewById<RadioButton>(R.id.answer1).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer1).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer1).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer2)) {
                        itemView.findViewById<RadioButton>(R.id.answer2).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer2).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer2).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer3)) {
                        itemView.findViewById<RadioButton>(R.id.answer3).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer3).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer3).buttonTintList =
                            colorStateListTrue
                    }

                    if (question.answer1.equals(answer.answer4)) {
                        itemView.findViewById<RadioButton>(R.id.answer4).background =
                            itemView.context.getDrawable(R.drawable.circle_background_true)
                        itemView.findViewById<RadioButton>(R.id.answer4).setTextColor(Color.WHITE)
                        itemView.findViewById<RadioButton>(R.id.answer4).buttonTintList =
                            colorStateListTrue


                    }
                }
                // These lines run after the four setOnClickListener calls, which make a
                // non-clickable view clickable again (documented View behaviour). Moving them
                // above the listeners would leave an answered row tappable.
                itemView.findViewById<RadioButton>(R.id.answer1).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer2).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer3).isClickable = false
                itemView.findViewById<RadioButton>(R.id.answer4).isClickable = false

            }

    }


    /**
     * Holds only the inflated root view. onBindViewHolder and the click listeners look up the
     * question text, the four RadioButtons and radioGroup with findViewById each time they run.
     */
    class QuesViewHolder(val view: View): RecyclerView.ViewHolder(view)
}
