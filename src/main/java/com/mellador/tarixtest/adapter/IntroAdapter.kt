/*
 * Binds a list of intro pages to RecyclerView items. Each item is inflated from one layout and
 * filled with a title, body text and, when the page has one, a Lottie animation. setPages replaces
 * the whole list and triggers a full rebind. Every bind restarts the same entrance animation on
 * both text views.
 */
package com.mellador.tarixtest.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.model.IntroPage

class IntroAdapter : RecyclerView.Adapter<IntroAdapter.IntroViewHolder>() {
    private var pages : MutableList<IntroPage> = mutableListOf()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IntroViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_intro, parent, false)
        return IntroViewHolder(view)
    }

    override fun getItemCount(): Int = pages.size

    fun setPages(pages : List<IntroPage>){
        // The given list is kept by reference rather than copied, and every item is redrawn
        // because no per-item change is reported.
        this.pages = pages as MutableList<IntroPage>
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: IntroViewHolder, position: Int) {
        // Only pages with an animation set touch the Lottie view.
        pages[position].animation?.let {
            holder.view.findViewById<LottieAnimationView>(R.id.introLottie).setAnimation(it)
        }
        holder.view.findViewById<TextView>(R.id.introTitle).text = pages[position].title
        holder.view.findViewById<TextView>(R.id.introContent).text = pages[position].content
        // A recycled holder may still carry the animation from the page it showed before, so that
        // animation is cancelled before a new one is attached.
        holder.view.findViewById<TextView>(R.id.introTitle).clearAnimation()
        holder.view.findViewById<TextView>(R.id.introContent).clearAnimation()


        // setAnimation schedules rather than starts, so the animation runs when the view is next
        // drawn. Each text view loads its own instance from the same resource.
        holder.view.findViewById<TextView>(R.id.introTitle).setAnimation(
            AnimationUtils.loadAnimation(holder.view.context, R.anim.intro_anim)
        )
        holder.view.findViewById<TextView>(R.id.introContent).setAnimation(
            AnimationUtils.loadAnimation(holder.view.context, R.anim.intro_anim)
        )

    }


    class IntroViewHolder(val view : View) : RecyclerView.ViewHolder(view){

    }
}
