/*
 * Shows a ranking of users sorted by result, fills a card with the current user's own data and
 * place, and lets the user switch between the whole republic and their own region, district or
 * quarter. The view creation picks a random loading animation and gets the ViewModel. Then two
 * things start at once: a direct Firebase lookup of the current user by stored phone, which labels
 * and reveals the area buttons, and the ViewModel load, whose `liveUsers` emissions drive the
 * list. Each emission is sorted from highest to lowest result and handed to the adapter, and then
 * `findUserOrder` places the user. The area buttons reload through the ViewModel and recolor
 * themselves.
 */
package com.mellador.tarixtest.ui.stats

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.StatsAdapter
import com.mellador.tarixtest.data.USERS
import com.mellador.tarixtest.model.User
import com.mellador.tarixtest.util.PreferenceProvider
import com.google.android.material.button.MaterialButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Collections
import kotlin.random.Random

class StatsFragment : Fragment() {

    private lateinit var viewModel: StatsViewModel

    /**
     * One of these raw animations is picked at random each time the view is created.
     */
    private val loadingList = listOf(
        R.raw.loading1, R.raw.loading2, R.raw.loading3, R.raw.loading4, 
        R.raw.loading5, R.raw.loading6, R.raw.loading7, R.raw.loading8
    )

    /**
     * Points at the `USERS` node; both phone lookups below query this same reference.
     */
    private val reference = FirebaseDatabase.getInstance().getReference(USERS)

    /**
     * One adapter instance is kept for the fragment; each emission replaces its data through
     * `setUsers`.
     */
    private var mAdapter = StatsAdapter()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view =  inflater.inflate(R.layout.fragment_stats, container, false)
        // The upper bound of `nextInt` is exclusive, so the index falls in 0 until
        // `loadingList.size`, which is 0 to 7 here.
        view.findViewById<LottieAnimationView>(R.id.loadingLottieStat).setAnimation(loadingList[Random.nextInt(0, loadingList.size)])
        viewModel = ViewModelProvider(this@StatsFragment).get(StatsViewModel::class.java)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This lookup and `loadUser` run independently, so their answers may arrive in either
        // order.
        loadCurrentUser(PreferenceProvider(requireContext()).phone)
        viewModel.loadUser()
        viewModel.liveUsers.observe(viewLifecycleOwner){
            // An ascending sort followed by a reverse gives highest first. For example, results 5,
            // 9, 7 become 5, 7, 9 and then 9, 7, 5. Equal results end up in the reverse of their
            // incoming order.
            val users = it.sortedBy { item -> item.result }.toMutableList()
            Collections.reverse(users)
            mAdapter.setUsers(users)
            requireView().findViewById<RecyclerView>(R.id.recyclerStats).adapter = mAdapter
            view.findViewById<LottieAnimationView>(R.id.loadingLottieStat).visibility = View.GONE

            // This relies on `users` being in descending order, so that a position in it is the
            // user's place.
            findUserOrder(users)
        }

        setOnClickAreaButtons()
    }

    private fun findUserOrder(list: MutableList<User>) {
        // Stays true while the current user has not been found in the list
        var isNotInList = true
        // This is a 1-based counter. When the loop breaks, it equals the matched user's place; a
        // match on the third item leaves 3, and that item is read below as `list[2]`.
        var position = 0
        for (item in list) {
            position++
            if (item.phone!! == PreferenceProvider(requireContext()).phone) {
                isNotInList = false
                break
            }
        }
        if (isNotInList){
            // This branch runs when a filtered list, such as another region, does not contain the
            // current user. The record is then fetched on its own.
            findUserOrderFromFirebase(list)

        }else{
            val user = list[position - 1]

            requireView().findViewById<TextView>(R.id.tvUserName).text = user.name
            requireView().findViewById<TextView>(R.id.tvUserSurname).text = user.surname
            requireView().findViewById<TextView>(R.id.tvUserResult).text = user.result.toString()
            requireView().findViewById<TextView>(R.id.tvUserRegion).text = user.region + " , " + user.district
            // The first letter of the name serves as the avatar initial.
            requireView().findViewById<TextView>(R.id.tvFirstCase).text = user.name?.substring(0,1)
            val tvColors = requireContext().resources.getIntArray(R.array.colorProfileBackground)
            // The color index is the first character's code modulo 6. For example, 'A' (65) gives
            // 65 % 6 = 5. The name must be non-empty, and the color array needs at least six
            // entries.
            requireView().findViewById<TextView>(R.id.tvFirstCase).setBackgroundColor(tvColors[user.name!![0].code%6])
            requireView().findViewById<TextView>(R.id.tvUserResult).setBackgroundColor(tvColors[user.name!![0].code%6])
            requireView().findViewById<TextView>(R.id.tvUserResult).setTextColor(Color.WHITE)


            // A photo is loaded only when the image string is non-empty; otherwise `imgUser` keeps
            // whatever it already shows.
            if (user.image!!.isNotEmpty()) {
                Glide.with(requireContext()).load(user.image)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(requireView().findViewById(R.id.imgUser))
            }
            // This raises the place badge above the photo that Glide may have just drawn.
            requireView().findViewById<ImageView>(R.id.imgPlace).bringToFront()

            if (!list.contains(user)) {
                list.add(user)
                if (list.size > 1) {
                    list.sortBy {
                        it.result
                    }
                }
                list.reverse()
            }
            // The shown place is the index plus one. `indexOf` matches by equality and returns the
            // first equal element.
            requireView().findViewById<TextView>(R.id.tvPLaceOwn).text = (list.indexOf(user) + 1).toString()
        }


    }

    private fun findUserOrderFromFirebase(list: MutableList<User>) {

        // This is a one-shot query on the `phone` child for the stored phone; the listener fires
        // once and is then removed.
        reference.orderByChild("phone").equalTo(PreferenceProvider(requireContext()).phone).addListenerForSingleValueEvent(
            object: ValueEventListener{
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The user may have left the screen before the answer came.
                    if (view == null) return
                    // Each matching record rewrites the same card, so with several matches the
                    // last one wins.
                    for (item in snapshot.children){
                        val user = item.getValue(User::class.java)

                        requireView().findViewById<TextView>(R.id.tvUserName).text = user?.name
                        requireView().findViewById<TextView>(R.id.tvUserSurname).text = user?.surname
                        requireView().findViewById<TextView>(R.id.tvUserResult).text = user?.result.toString()
                        requireView().findViewById<TextView>(R.id.tvUserRegion).text = user?.region + " , " + user?.district
                        requireView().findViewById<TextView>(R.id.tvFirstCase).text = user?.name?.substring(0,1)
                        val tvColors = requireContext().resources.getIntArray(R.array.colorProfileBackground)
                        // The same color rule applies as for the list case. The name must be
                        // non-null and non-empty, or `!!` or `[0]` throws.
                        requireView().findViewById<TextView>(R.id.tvFirstCase).setBackgroundColor(tvColors[user?.name!![0].code%6])
                        requireView().findViewById<TextView>(R.id.tvUserResult).setBackgroundColor(tvColors[user?.name!![0].code%6])
                        requireView().findViewById<TextView>(R.id.tvUserResult).setTextColor(Color.WHITE)


                        if (user.image!!.isNotEmpty()) {
                            Glide.with(requireContext()).load(user.image)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .into(requireView().findViewById(R.id.imgUser))
                        }
                        requireView().findViewById<ImageView>(R.id.imgPlace).bringToFront()

                        // The fetched user is appended, and the list is re-sorted to descending
                        // order to find the rank. For example, 9, 7, 5 plus a user with 6 becomes
                        // 9, 7, 5, 6, then 5, 6, 7, 9, then 9, 7, 6, 5, so the place is 3. This
                        // mutates the list passed in.
                        if (!list.contains(user)) {
                            list.add(user)
                            if (list.size > 1) {
                                list.sortBy {
                                    it.result
                                }
                            }
                            list.reverse()
                        }
                        requireView().findViewById<TextView>(R.id.tvPLaceOwn).text = (list.indexOf(user) + 1).toString()
                    }
                }

                // A failed lookup is ignored, and the card keeps its current contents.
                override fun onCancelled(error: DatabaseError) {
                }
            }
        )

    }

    /**
     * This reveals the area buttons only when a record for the phone exists. The record's region
     * and district become the button labels, and those labels are the filter values the click
     * handlers send.
     */
    private fun loadCurrentUser(phone: String){
        reference.orderByChild("phone").equalTo(phone).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The user may have left the screen before the answer came.
                if (snapshot.exists() && view != null) {
                    var user: User? = null
                    // If several records match, the last one read supplies the labels.
                    for (item in snapshot.children) {
                        user = item.getValue(User::class.java)
                    }
                    requireView().findViewById<MaterialButton>(R.id.btnRepublic).visibility = View.VISIBLE
                    requireView().findViewById<MaterialButton>(R.id.btnRegion).visibility = View.VISIBLE
                    requireView().findViewById<MaterialButton>(R.id.btnDistrict).visibility = View.VISIBLE

                    requireView().findViewById<MaterialButton>(R.id.btnRegion).text = user?.region
                    requireView().findViewById<MaterialButton>(R.id.btnDistrict).text = user?.district
                    // Trimming first means a quarter of only spaces counts as empty, so the
                    // quarter button stays in its layout state.
                    if (!user?.quarter?.trim().isNullOrEmpty()){
                        requireView().findViewById<MaterialButton>(R.id.btnQuarter).visibility = View.VISIBLE
                        requireView().findViewById<MaterialButton>(R.id.btnQuarter).text = user?.quarter
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // The database error message is shown in a short toast.
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Each button reloads the list for its scope, then paints itself chestnut and the other three
     * black, so exactly one scope looks selected after a click.
     */
    private fun setOnClickAreaButtons() {

        // This state list has only one state and one color, so the button text takes that color
        // whenever it is enabled.
        val colorStateListChestNut = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_enabled)
            ), intArrayOf(
                ContextCompat.getColor(requireContext(), R.color.colorChestNut)
            )
        )
        val colorStateListBlack = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_enabled)
            ), intArrayOf(
                ContextCompat.getColor(requireContext(), R.color.black)
            )
        )

        // The republic button reloads with the same unfiltered `loadUser` call used at start-up.
        requireView().findViewById<MaterialButton>(R.id.btnRepublic).setOnClickListener {
            viewModel.loadUser()
            requireView().findViewById<MaterialButton>(R.id.btnRepublic).setTextColor(colorStateListChestNut)
            requireView().findViewById<MaterialButton>(R.id.btnDistrict).setTextColor(colorStateListBlack)
            requireView().findViewById<MaterialButton>(R.id.btnQuarter).setTextColor(colorStateListBlack)
            requireView().findViewById<MaterialButton>(R.id.btnRegion).setTextColor(colorStateListBlack)
        }

        requireView().findViewById<MaterialButton>(R.id.btnRegion).setOnClickListener {
            // The field name and the button's current text form the filter. Until
            // `loadCurrentUser` answers, the text is whatever the layout holds.
            viewModel.loadUserByArea("region",requireView().findViewById<MaterialButton>(R.id.btnRegion).text.toString())
            requireView().findViewById<MaterialButton>(R.id.btnRegion).setTextColor(colorStateListChestNut)
            requireView().findViewById<MaterialButton>(R.id.btnDistrict).setTextColor(colorStateListBlack)
            requireView().findViewById<MaterialButton>(R.id.btnQuarter).setTextColor(colorStateListBlack)
            requireView().findViewById<MaterialButton>(R.id.btnRepublic).setTextColor(colorStateListBlack)
        }

        requireView().findViewById<MaterialButton>(R.id.btnDistrict).setOnClickListener {
            viewModel.loadUserByArea("district",requireView().findViewById<MaterialButton>(R.id.btnDistrict).text.toString())
            requireView().findViewById<MaterialButton>(R.id.btnDistrict).setTextColor(colorStateListChestNut)
            requireView().findViewById<MaterialButton>(R.id.btnRepublic).setTextColor(colorStateListBlack)
            requireView().findViewById<MaterialButton>(R.id.btnQuarter).setTextColor(colorStateListBlack)
            requireView().findViewById<MaterialButton>(R.id.btnRegion).setTextColor(colorStateListBlack)
        }

        requireView().findViewById<MaterialButton>(R.id.btnQuarter).setOnClickListener {
            // The quarter button is visible only when the user has a non-blank quarter, so this
            // filter is reachable only in that case.
            viewModel.loadUserByArea("quarter",requireView().findViewById<MaterialButton>(R.id.btnQuarter).text.toString())
            requireView().findViewById<MaterialButton>(R.id.btnQuarter).setTextColor(colorStateListChestNut)
            requireView().findViewById<MaterialButton>(R.id.btnDistrict).setTextColor(colorStateListBlack)
            requireView().findViewById<MaterialButton>(R.id.btnRepublic).setTextColor(colorStateListBlack)
            requireView().findViewById<MaterialButton>(R.id.btnRegion).setTextColor(colorStateListBlack)
        }
    }


}
