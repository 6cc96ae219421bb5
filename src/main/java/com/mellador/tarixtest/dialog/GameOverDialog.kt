/*
 * Shows an untitled game-over message. The only way out is the OK button, which dismisses the
 * dialog and then asks the listener to finish its activity.
 */
package com.mellador.tarixtest.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import com.mellador.tarixtest.R
import com.mellador.tarixtest.listener.QuestionListener
import kotlinx.android.synthetic.main.dialog_game_over.*

class GameOverDialog(
    context: Context,
    private val message: String,
    private var listener: QuestionListener
) : Dialog(context) {

    init {
        // Back presses and outside taps are both blocked, so btnOk is the only way to close the
        // dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_game_over)

        tvGameOverMessage.text = message
        btnOk.setOnClickListener {
            dismiss()
            listener.onFinishActivity()
        }
    }
}
