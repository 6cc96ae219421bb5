/*
 * Shows the stored messages in a RecyclerView. onCreateView gets the MessageViewModel, attaches
 * the adapter and observes liveMessages, so every list the ViewModel publishes goes to the
 * adapter. It then starts a load. The observer is bound to the view lifecycle, so updates stop
 * once the view is destroyed.
 */
package com.mellador.tarixtest.ui.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.MessageAdapter

class MessageFragment : Fragment() {
    private lateinit var messageViewModel: MessageViewModel
    /**
     * Created once per fragment instance, so the same adapter is reattached if the view is
     * recreated.
     */
    private var mAdapter = MessageAdapter()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        messageViewModel = ViewModelProvider(this)[MessageViewModel::class.java]
        val root = inflater.inflate(R.layout.fragment_message, container, false)
        val recyclerMessage: RecyclerView = root.findViewById(R.id.recyclerMessage)
        recyclerMessage.adapter = mAdapter
        messageViewModel.liveMessages.observe(viewLifecycleOwner){list ->
            mAdapter.setMessages(list)
        }
        // Runs on every view creation, so each recreated view triggers another one-shot read.
        messageViewModel.loadMessages()
        return root
    }
}
