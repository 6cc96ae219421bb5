/*
 * Shows books as cards that scale in on each bind. Each card gets the book's name and a cycled
 * picture, then a coroutine started through Coroutines.main looks up the book's unlock state in
 * the database. Only after that lookup does the card get its click listener and lock overlay. A
 * book opens ChapterActivity when it is unlocked, is at position 0, or the admin preference is
 * set; otherwise a toast is shown. Data arrives only through setBooks, and each holder keeps its
 * running lookup in job so that a rebind can cancel it.
 */
package com.mellador.tarixtest.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.activity.ChapterActivity
import com.mellador.tarixtest.data.AppDatabase
import com.mellador.tarixtest.data.PHOTOS
import com.mellador.tarixtest.model.Book
import com.mellador.tarixtest.util.Coroutines
import com.mellador.tarixtest.util.PreferenceProvider
import kotlinx.coroutines.Job

class BookAdapter(
        private val db: AppDatabase
): RecyclerView.Adapter<BookAdapter.BookViewHolder>(){

    /**
     * Starts empty, so the list shows nothing until setBooks replaces it.
     */
    private var books = mutableListOf<Book>()
    var context: Context? = null

    class BookViewHolder(val view: View):RecyclerView.ViewHolder(view){
        /**
         * The unlock lookup currently running for this card, or null before the first bind.
         */
        var job: Job? = null

        fun clearAnimation() {
            view.clearAnimation()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return BookViewHolder(inflater.inflate(R.layout.item_book,parent,false))
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        setScaleAnimation(holder.view)
        holder.view.findViewById<TextView>(R.id.bookName).text = books[position].name
        // Cycles through the PHOTOS entries, e.g. position 7 uses index 2.
        holder.view.findViewById<ImageView>(R.id.bookImage).setImageDrawable(holder.view.context.getDrawable(PHOTOS[position % PHOTOS.size]))
        // The last book has no successor, so it passes "nnn". Every other book passes the next
        // item's id: with 5 books, position 2 sends books[3].id.
        var nextBookId: String? = "nnn"
        if (position != books.size-1){
            nextBookId = books[position+1].id
        }
        // The unlock lookup is a suspend call, so the click listener and lock overlay are set only
        // after it returns.
        // A recycled card drops the lookup of the book it showed before.
        holder.job?.cancel()
        holder.job = Coroutines.main{
            try{
                setOtherView(holder.view,position,nextBookId!!)
            }catch (e:Exception){
                e.stackTrace
            }
        }
    }

    /**
     * Unlock state is read once per bind. The listener captures that value and the position, so a
     * book unlocked later changes only after a rebind.
     */
    private suspend fun setOtherView(view: View, position: Int, nextBookId: String){
        val context = view.context
        val access = PreferenceProvider(context)
        val unLockBook = db.unLockBookDao().getUnLockBookById(books[position].id!!).isNotEmpty()
        view.findViewById<ConstraintLayout>(R.id.book_id).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The first book can always be opened. The admin preference lets locked books
                // open, but it does not clear the overlay below.
                if (unLockBook || position == 0 || access.isAdmin()){
                    val intent =Intent(view.context,ChapterActivity::class.java)
                    // These three extras are what ChapterActivity receives for the chosen book and
                    // its successor.
                    intent.putExtra("bookId",books[position].id)
                    intent.putExtra("nextBookId",nextBookId)
                    intent.putExtra("bookName",books[position].name)
                    view.context.startActivity(intent)
                }else{
                    Toast.makeText(view.context,view.context.getString(R.string.this_section_not_available_yet),Toast.LENGTH_SHORT).show()
                }
            }
        })

        // The overlay depends only on unlock state and position, matching the click rule except
        // for the admin check.
        if (!unLockBook &&  position!=0){
            view.findViewById<CardView>(R.id.cardViewBook).setForeground(view.context.getDrawable(R.drawable.locked))
            view.findViewById<ImageView>(R.id.imgLockBook).visibility = View.VISIBLE
        }else{
            view.findViewById<CardView>(R.id.cardViewBook).setForeground(view.context.getDrawable(R.drawable.unlocked))
            view.findViewById<ImageView>(R.id.imgLockBook).visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return books.size
    }

    fun setBooks(books: List<Book>){
        this.books = books as MutableList<Book>
        // Rebinds every visible card, which restarts its scale animation and its unlock lookup.
        notifyDataSetChanged()
    }

    override fun onViewDetachedFromWindow(holder: BookViewHolder) {
        // Stops a scale-in that is still running when the card scrolls off.
        holder.clearAnimation()
    }

    private fun setScaleAnimation(view: View) {
        // Grows the card from zero to full size around its own centre.
        val anim = ScaleAnimation(
            0.0f, 1.0f, 0.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 500
        view.startAnimation(anim)
    }
}
