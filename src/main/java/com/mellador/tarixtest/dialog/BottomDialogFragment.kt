package com.mellador.tarixtest.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.BottomDialogAdapter
import com.mellador.tarixtest.listener.DialogListener
import com.mellador.tarixtest.model.Images
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.dialog_bottom.view.*

/**
 * The defaults give the no-argument constructor with which the system recreates the sheet, e.g. on
 * rotation; it then lists no images and upload passes nothing on.
 */
class BottomDialogFragment(private val imgList: List<Images> = emptyList(), private var listener: DialogListener? = null) :
    BottomSheetDialogFragment(), DialogListener {
    // Stays null until the adapter reports a pick, so upload can forward null to the outer
    // listener.
    private var checkedItem: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_bottom, container, false)
        // The fragment is the adapter's listener, so picks are held here and only passed on when
        // upload is tapped.
        val adapter = BottomDialogAdapter(imgList, this)
        view.recyclerImages.adapter = adapter

        view.linearUpload.setOnClickListener {
            listener?.setCheckedItem(checkedItem)
            dismiss()
        }
        return view
    }

    override fun setCheckedItem(position: Int?) {
        checkedItem = position
    }
}
