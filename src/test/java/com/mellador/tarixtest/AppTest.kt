package com.mellador.tarixtest

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.arch.core.executor.TaskExecutor
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.mellador.tarixtest.util.PreferenceProvider
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Each test starts with an empty database stand-in, Room's work on one thread of its own, and a validated
 * network, whose sounds play; views are measured and drawn natively, as on a device; helpers drive the
 * main looper and the touch screen as the device would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceProvider(app)
    val db get() = FirebaseDatabase.getInstance().reference

    @Before
    fun resetWorld() {
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) {
                io.execute(runnable)
            }
            override fun postToMainThread(runnable: Runnable) {
                Handler(Looper.getMainLooper()).post(runnable)
            }
            override fun isMainThread() = Looper.getMainLooper().isCurrentThread
        })
        db.removeValue()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED).forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        idle()
    }

    /** Lets millis pass on the main looper, with Room's work and what it posts back done. */
    fun idle(millis: Long = 200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        repeat(4) {
            io.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Writes a value into the database stand-in, as the app would. */
    fun put(path: String, value: Any?) {
        db.child(path).setValue(value)
        idle()
    }

    /** What the database stand-in holds at path, mapped as the app maps it. */
    fun <T> read(path: String, type: Class<T>): T? {
        var value: T? = null
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                value = snapshot.getValue(type)
            }

            override fun onCancelled(error: DatabaseError) {}
        })
        idle(0)
        return value
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T = start(type, intent).get()

    /** Opens the screen as launch does; its controller turns it, as a rotation does. */
    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { idle() }

    fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Taps the middle of view as a finger does: the touch enters at the window's root, so only a view shown there gets it. */
    fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        idle()
    }

    /** Taps the field, then row index of the list that the tap opens. */
    fun AutoCompleteTextView.tapAndPick(index: Int) {
        tap(this)
        assertTrue(isPopupShowing)
        val list = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
        list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index))
        idle()
    }

    private companion object {
        val io = Executors.newSingleThreadExecutor()
    }

    fun nextStarted(): String? = shadowOf(app).nextStartedActivity?.component?.className

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()
}
