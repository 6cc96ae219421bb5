/*
 * Shows the books as a two-column grid, with a randomly chosen Lottie loading animation until the
 * first list arrives. onCreateView builds a Room database for BookAdapter, inflates the views and
 * obtains HomeViewModel. onViewCreated then starts the view model's three one-shot reads and
 * observes their LiveData with the view lifecycle as owner. Book data hides the animation. The
 * admin list decides whether the add-book button appears and is recorded in PreferenceProvider. A
 * required version record can open NewVersionDialog.
 */
package com.mellador.tarixtest.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.airbnb.lottie.LottieAnimationView
import com.mellador.tarixtest.R
import com.mellador.tarixtest.adapter.BookAdapter
import com.mellador.tarixtest.admin.dialogs.AddBookDialog
import com.mellador.tarixtest.data.AppDatabase
import com.mellador.tarixtest.data.DBNAME
import com.mellador.tarixtest.dialog.NewVersionDialog
import com.mellador.tarixtest.model.Admin
import com.mellador.tarixtest.model.AppVersion
import com.mellador.tarixtest.model.Book
import com.mellador.tarixtest.util.PreferenceProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.random.Random

class HomeFragment : Fragment() {

    /**
     * Assigned in onCreateView, which runs before onViewCreated and the check helpers that read
     * it.
     */
    private lateinit var viewModel: HomeViewModel

    var manager: GridLayoutManager? = null
    private lateinit var mAdapter: BookAdapter

    /**
     * Raw Lottie resources; one is picked at random each time the view is created.
     */
    private val loadingList = listOf(
        R.raw.loading1,
        R.raw.loading2,
        R.raw.loading3,
        R.raw.loading4,
        R.raw.loading5,
        R.raw.loading6,
        R.raw.loading7,
        R.raw.loading8
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        // A new Room database instance is built on every view creation and passed to BookAdapter.
        val db = Room.databaseBuilder(
            requireContext(),
            AppDatabase::class.java, DBNAME
        ).build()

        val view = inflater.inflate(R.layout.fragment_home, container, false)
        manager = GridLayoutManager(context, 2)
        // Every third item spans the full row
        manager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Positions 0, 3 and 6 take both columns, while positions 1 and 2 (and 4 and 5)
                // sit side by side in one row.
                return if (position % 3 == 0) 2 else 1
            }
        }
        mAdapter = BookAdapter(db)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_book)
        recyclerView.adapter = mAdapter

        val animation = view.findViewById<LottieAnimationView>(R.id.loadingLottie)
        // The upper bound is exclusive, so with eight entries the index runs from 0 to 7.
        val animRand = Random.nextInt(0, loadingList.size)
        animation.setAnimation(loadingList[animRand])

        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each call issues a single asynchronous read, and results arrive later on the main
        // thread. Because LiveData keeps its last value, the observers registered below still get
        // data that landed before they subscribed.
        viewModel.loadBook()
        viewModel.checkVersion()
        viewModel.adminPhone()

        checkVersion()
        checkAdmin()

        viewModel.liveBooks.observe(viewLifecycleOwner, object : Observer<List<Book>> {
            override fun onChanged(books: List<Book>) {
                mAdapter.setBooks(books)
                // The animation is hidden on every book update, not only the first.
                val animation = view.findViewById<LottieAnimationView>(R.id.loadingLottie)
                animation.visibility = View.GONE
            }
        })

        // The adapter is already attached in onCreateView; here the grid manager with its span
        // rule is attached as well.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_book)
        recyclerView?.apply {
            setHasFixedSize(true)
            layoutManager = this@HomeFragment.manager
            adapter = mAdapter
        }
    }

    private fun checkAdmin() {
        // A match with the stored phone saves true, shows the add button and stops the loop. Each
        // non-matching admin before it saves false, so the final flag is true only when some admin
        // matches. An empty list saves nothing and leaves any earlier flag as it was.
        viewModel.admins.observe(viewLifecycleOwner, object : Observer<List<Admin>> {
            override fun onChanged(admins: List<Admin>) {
                val preference = PreferenceProvider(requireContext())
                val phone = preference.getPhone()
                for (admin in admins) {
                    if (admin.phone!! == phone) {
                        preference.saveAdmin(true)
                        val fab = requireView().findViewById<FloatingActionButton>(R.id.fabAddBook)
                        fab.visibility = View.VISIBLE
                        break
                    } else {
                        preference.saveAdmin(false)
                    }
                }
            }
        })

        // The listener is attached whether or not the button is visible; visibility alone controls
        // access to the dialog.
        val fabAddBook = requireView().findViewById<FloatingActionButton>(R.id.fabAddBook)
        fabAddBook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val dialog = AddBookDialog()
                dialog.show(childFragmentManager, "")
            }
        })
    }

    private fun checkVersion() {
        viewModel.liveVersion.observe(viewLifecycleOwner, object : Observer<AppVersion> {
            override fun onChanged(appVersion: AppVersion) {
                // Only a record flagged required is compared, and any version string other than
                // "1.9" opens NewVersionDialog, so an optional update never prompts.
                if (appVersion.required) {
                    if ("1.9" != appVersion.version) {
                        NewVersionDialog(requireContext()).show()
                    }
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Redraws every row whenever the fragment returns to the foreground.
        mAdapter.notifyDataSetChanged()
    }
}
