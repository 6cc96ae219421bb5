/*
 * Shows messages as list rows with a Glide-loaded image, a title, a body, and like and view
 * counts. Each row pops in with a scale animation every time it is bound. setMessages swaps the
 * whole list and redraws every row. When a row leaves the window its animation is cleared, so the
 * recycled view does not carry it into its next bind.
 */
package com.mellador.tarixtest.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.mellador.tarixtest.R
import com.mellador.tarixtest.model.Message

class MessageAdapter : RecyclerView.Adapter<MessageAdapter.MessageHolder>() {
    private var messages : MutableList<Message> = mutableListOf()
    var context: Context? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return MessageHolder(view)
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        // This runs on every bind, including rebinds of recycled rows, so a row grows from nothing
        // whenever it is shown.
        setScaleAnimation(holder.view)
        holder.view.run {
            val data = messages[position]
            // Inside run the row view is the receiver, so context here is the view's own context,
            // not the adapter's context field.
            Glide.with(context).load(data.image).into(findViewById<ImageView>(R.id.imgMessage))
            findViewById<TextView>(R.id.tvTitleMessage).text = data.title
            findViewById<TextView>(R.id.tvBodyMessage).text = data.body
            findViewById<TextView>(R.id.tvLikeCount).text = data.like.toString()
            findViewById<TextView>(R.id.tvShowCount).text = data.showed.toString()
        }
    }

    override fun getItemCount(): Int = messages.size
    fun setMessages(messages : List<Message>){
        this.messages = messages as MutableList<Message>
        notifyDataSetChanged()
    }
    /**
     * Cancelling on detach keeps an unfinished scale from continuing on the holder after it is
     * reused.
     */
    override fun onViewDetachedFromWindow(holder: MessageHolder) {
        holder.clearAnimation()
    }
    private fun setScaleAnimation(view : View){
        // Scales both axes from 0 to 1 around the view's centre, at 0.5 of its own width and
        // height. For a row 300 pixels wide, the pivot sits 150 pixels from its left edge.
        val animation = ScaleAnimation(
            0.0f,
            1.0f,
            0.0f,
            1.0f,
            Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, .5f
        )
        animation.duration = 300
        view.startAnimation(animation)
    }

    class MessageHolder(val view: View) : RecyclerView.ViewHolder(view){
        fun clearAnimation(){
            view.clearAnimation()
        }
    }

}
