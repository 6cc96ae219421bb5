/*
 * Renders a ranked list of users, one row each, showing name, surname, result, region and
 * district, a first-letter badge and a place marker. The row colour comes from an array resource
 * and is picked from the first character of the name, so equal first letters get equal colours.
 * The first three positions show medal images and the rest show their place number. setUsers
 * replaces the list and redraws all rows, so the order the caller gives is the ranking shown.
 */
package com.mellador.tarixtest.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.model.User

class StatsAdapter : RecyclerView.Adapter<StatsAdapter.StatsViewHolder>() {
    var context : Context? = null
    private var users : MutableList<User> = mutableListOf()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_stats, parent, false)
        return StatsViewHolder(view)
    }

    override fun getItemCount(): Int = users.size

    override fun onBindViewHolder(holder: StatsViewHolder, position: Int) {
        val user = users[position]
        holder.view.run {
            findViewById<TextView>(R.id.tvUserName).text = user.name
            findViewById<TextView>(R.id.tvUserSurname).text = user.surname
            findViewById<TextView>(R.id.tvUserResult).text = user.result.toString()
            findViewById<TextView>(R.id.tvUserRegion).text = "${user.region} , ${user.district}"
            // Takes the first UTF-16 character, so "Anna" gives "A".
            val letter = user.name?.substring(0,1)
            findViewById<TextView>(R.id.tvFirstCase).text = letter
            val colors = holder.view.context.resources.getIntArray(R.array.colorProfileBackground)
            // The character code modulo 6 gives an index from 0 to 5 into the colour array. For
            // example, 'A' is 65 and 65 % 6 = 5, so the sixth colour is used. The badge and the
            // result label share this colour.
            val index = (user.name!![0].code % 6)
            findViewById<TextView>(R.id.tvFirstCase).setBackgroundColor(colors[index])
            findViewById<TextView>(R.id.tvUserResult).setBackgroundColor(colors[index])
            findViewById<TextView>(R.id.tvUserResult).setTextColor(Color.WHITE)
            // Moves the medal image to the top of its parent's drawing order, so it is drawn over
            // any sibling that overlaps it.
            findViewById<ImageView>(R.id.imgPlace).bringToFront()
            // Every branch sets the visibility of both the medal image and the number view,
            // because a recycled row may still hold the other state from its previous position.
            when (position){
                0 -> {
                    findViewById<TextView>(R.id.tvPLace).visibility = View.GONE
                    findViewById<ImageView>(R.id.imgPlace).visibility = View.VISIBLE
                    // Inside run the row view is the receiver, so context here is the view's own
                    // context, not the adapter's context field.
                    findViewById<ImageView>(R.id.imgPlace).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_first_medal))
                }
                1 -> {
                    findViewById<TextView>(R.id.tvPLace).visibility = View.GONE
                    findViewById<ImageView>(R.id.imgPlace).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.imgPlace).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_second_medal))
                }
                2 -> {
                    findViewById<TextView>(R.id.tvPLace).visibility = View.GONE
                    findViewById<ImageView>(R.id.imgPlace).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.imgPlace).setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_bronze_medal))
                }
                else -> {
                    findViewById<ImageView>(R.id.imgPlace).visibility = View.GONE
                    findViewById<TextView>(R.id.tvPLace).visibility = View.VISIBLE
                    // Positions start at 0, so the row at position 3 shows 4.
                    findViewById<TextView>(R.id.tvPLace).text = (position+1).toString()
                }

            }

        }
    }

    fun setUsers(users : List<User>){
        this.users = users as MutableList<User>
        notifyDataSetChanged()
    }
    class StatsViewHolder(val view : View) : RecyclerView.ViewHolder(view){

    }
}
