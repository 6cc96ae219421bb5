/*
 * Builds a dialog with no title from dialog_new_version, asking for no title before setContentView
 * as the window requires; its close button only dismisses it.
 */
package com.mellador.tarixtest.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import com.mellador.tarixtest.R
import kotlinx.android.synthetic.main.dialog_new_version.*

/**
 * Says that a required new version is out.
 */
class NewVersionDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_new_version)
        btnClose.setOnClickListener { dismiss() }
    }
}
