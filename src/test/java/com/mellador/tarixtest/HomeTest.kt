/*
 * Drives HomeActivity's four tabs under Robolectric, against the emptied Firebase database and the
 * app's Room database. homeScreen saves the signed-in phone, starts the activity and selects a tab
 * through the bottom navigation view. The tests then act on the fragment found in navHost: the
 * book list with its locks and admin rights, the version check, the leaderboard and its filters,
 * the message list, and the profile with its edits, avatar upload and account deletion.
 */
package com.mellador.tarixtest

import android.Manifest
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Rect
import android.provider.MediaStore
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.mellador.tarixtest.activity.ChapterActivity
import com.mellador.tarixtest.activity.HomeActivity
import com.mellador.tarixtest.activity.SplashActivity
import com.mellador.tarixtest.data.AppDatabase
import com.mellador.tarixtest.data.entity.UnLockBook
import com.mellador.tarixtest.dialog.NewVersionDialog
import com.mellador.tarixtest.model.AppVersion
import com.mellador.tarixtest.model.Book
import com.mellador.tarixtest.model.Message
import com.mellador.tarixtest.model.User
import com.mellador.tarixtest.ui.home.HomeFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 7, 11 and 14 to 18: the home screen's four tabs. */
class HomeTest : AppTest() {
    private val phone = "+998901112233"
    /**
     * JUnit makes a new test object for each test method, so changes made through apply in one
     * test do not reach another.
     */
    private val me = User("Aziz", "Karimov", "Toshkent shahri", "Chilonzor tumani", "Qatortol mahallasi", phone, "", 3)

    private fun homeScreen(tab: Int = R.id.navigation_home): ActivityController<HomeActivity> {
        prefs.savePhone(phone)
        val home = start(HomeActivity::class.java)
        // Setting selectedItemId runs the item-selected listener, so the chosen tab's fragment
        // replaces the home one; idle lets that transaction and the tab's first loads finish.
        home.get().findViewById<BottomNavigationView>(R.id.navView).selectedItemId = tab
        idle()
        return home
    }

    /**
     * Returns the fragment now in navHost and throws if there is none.
     */
    private fun ActivityController<HomeActivity>.tab(): Fragment = get().supportFragmentManager.findFragmentById(R.id.navHost)!!

    private fun home(tab: Int = R.id.navigation_home): Fragment = homeScreen(tab).tab()

    private fun books(): RecyclerView {
        // The three books are seeded before the home tab opens, so its first load sees them.
        listOf("b1", "b2", "b3").forEach { put("Books/$it", Book(name = "Kitob $it")) }
        return home().requireView().findViewById(R.id.recycler_book)
    }

    @Test
    fun theFirstAndUnlockedBooksOpenTheOthersAreLocked() {
        runBlocking {
            // b3 is unlocked in Room before the screen opens; runBlocking waits for the suspending
            // insert.
            Room.databaseBuilder(app, AppDatabase::class.java, "Database").build().unLockBookDao().insertUnLockBook(UnLockBook(0, "b3"))
        }
        val books = books()
        assertEquals(3, books.adapter!!.itemCount)
        assertEquals("Kitob b2", books.row(1).text(R.id.bookName))
        // The first book opens ChapterActivity with b2 as the next book's id, even though b2 is
        // locked.
        books.row(0).findViewById<View>(R.id.book_id).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ChapterActivity::class.java.name, opened.component!!.className)
        assertEquals("b2", opened.getStringExtra("nextBookId"))
        // A locked book starts nothing, shows this_section_not_available_yet and keeps its lock
        // icon visible.
        books.row(1).findViewById<View>(R.id.book_id).performClick()
        assertNull(nextStarted())
        assertEquals(app.getString(R.string.this_section_not_available_yet), lastToast())
        assertEquals(View.VISIBLE, books.row(1).findViewById<View>(R.id.imgLockBook).visibility)
        books.row(2).findViewById<View>(R.id.book_id).performClick()
        // The last book gets "nnn" as its next book id, the value UploadResultDialog checks before
        // it unlocks a book.
        assertEquals("nnn", shadowOf(app).nextStartedActivity.getStringExtra("nextBookId"))
    }

    @Test
    fun anAdminOpensLockedBooks() {
        // An Admin entry holding the saved phone makes the user an admin once the home tab has
        // loaded.
        put("Admin/a1", mapOf("phone" to phone))
        val books = books()
        assertTrue(prefs.isAdmin())
        books.row(1).findViewById<View>(R.id.book_id).performClick()
        assertEquals(ChapterActivity::class.java.name, nextStarted())
    }

    @Test
    fun aRequiredNewVersionIsAnnounced() {
        // A required version of 1.9 shows no dialog and 2.0 shows one. The same v1 node is written
        // twice, and a fresh home screen opens after each write.
        put("Version/v1", AppVersion("1.9", true))
        home()
        assertNull(ShadowDialog.getLatestDialog())
        put("Version/v1", AppVersion("2.0", true))
        home()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is NewVersionDialog && dialog.isShowing)
        dialog.findViewById<Button>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun anAdminAddsABook() {
        put("Admin/a1", mapOf("phone" to phone))
        val view = home().requireView()
        val add = view.findViewById<View>(R.id.fabAddBook)
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        idle()
        // The add form is a DialogFragment and the home fragment's only child fragment.
        val dialog = view.findFragment().childFragmentManager.fragments.single() as DialogFragment
        val form = dialog.requireView()
        // Pressing add with an empty name sets error_name on the input layout; the later single()
        // check shows that this press stored no book.
        form.findViewById<Button>(R.id.add_btn).performClick()
        assertEquals(app.getString(R.string.error_name), form.findViewById<TextInputLayout>(R.id.eduCenterInputLayout).error)
        form.findViewById<EditText>(R.id.nameBook).setText("9-sinf tarix")
        form.findViewById<Button>(R.id.add_btn).performClick()
        idle()
        val stored = read("Books", Map::class.java)!!.values.single() as Map<*, *>
        // The stored book holds only its name, with no other keys.
        assertEquals(mapOf("name" to "9-sinf tarix"), stored)
        assertEquals(app.getString(R.string.book_added), lastToast())
    }

    /**
     * Finds the fragment that owns the view, which here is the tab's fragment.
     */
    private fun View.findFragment(): Fragment = androidx.fragment.app.FragmentManager.findFragment(this)

    private fun users() {
        // Seeds four users with results 3, 5, 9 and 7. Two of them share region and district, and
        // a third has a region of its own.
        put("Users/$phone", me)
        put("Users/u1", User("Bobur", "A", "Toshkent shahri", "Yunusobod tumani", "", "u1", "", 5))
        put("Users/u2", User("Dilnoza", "B", "Samarqand viloyati", "Urgut tumani", "", "u2", "", 9))
        put("Users/u3", User("Jasur", "C", "Toshkent shahri", "Chilonzor tumani", "", "u3", "", 7))
    }

    @Test
    fun theLeaderboardRanksBestFirstAndFindsTheUsersPlace() {
        // The user is moved before seeding into the region and district of the user with 9, and is
        // given a quarter that no other user has.
        me.apply { region = "Samarqand viloyati"; district = "Urgut tumani"; quarter = "Kamangaron mahallasi" }
        users()
        val view = home(R.id.navigation_stats).requireView()
        val rows = view.findViewById<RecyclerView>(R.id.recyclerStats)
        // All four users are ranked by result, highest first: 9, 7, 5, 3. The user, with 3, is
        // place 4 both in the list and in the own-place field.
        assertEquals(listOf("9", "7", "5", "3"), (0..3).map { rows.row(it).text(R.id.tvUserResult) })
        assertEquals(View.VISIBLE, rows.row(0).findViewById<View>(R.id.imgPlace).visibility)
        assertEquals("4", rows.row(3).text(R.id.tvPLace))
        assertEquals("4", view.text(R.id.tvPLaceOwn))
        assertEquals("Aziz", view.text(R.id.tvUserName))

        // tap sends touch events at the button's centre through the window root, so it reaches the
        // button only if the button is shown there. The region filter keeps the two users in the
        // user's region, 9 and 3.
        tap(view.findViewById<Button>(R.id.btnRegion))
        assertEquals(listOf("9", "3"), (0 until rows.adapter!!.itemCount).map { rows.row(it).text(R.id.tvUserResult) })
        val quarter = view.findViewById<Button>(R.id.btnQuarter)
        // The quarter button is scrolled into view first, since tap reaches only a view shown at
        // that point of the window.
        quarter.requestRectangleOnScreen(Rect(0, 0, quarter.width, quarter.height), true)
        tap(quarter)
        // Only the user has that quarter; the other user in the region has an empty one.
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun tabsLeftBeforeTheirAnswersComeDoNotCrash() {
        users()
        val home = homeScreen().get()
        // Switching tabs quickly and only then letting the pending Firebase answers arrive checks
        // that tabs already replaced do not crash when their callbacks run.
        listOf(R.id.navigation_stats, R.id.navigation_profile, R.id.navigation_home).forEach {
            home.findViewById<View>(it).performClick()
            home.supportFragmentManager.executePendingTransactions()
        }
        idle()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.navHost) is HomeFragment)
    }

    @Test
    fun messagesAreListed() {
        // Seeds two messages with like and view counts; the first row must show the first
        // message's four fields as text.
        put("Messages/m1", Message(title = "Yangi kitob", body = "Qo'shildi", image = "", like = 5, showed = 40))
        put("Messages/m2", Message(title = "Musobaqa", body = "Sovg'a", image = "", like = 2, showed = 17))
        val rows = home(R.id.navigation_message).requireView().findViewById<RecyclerView>(R.id.recyclerMessage)
        assertEquals(2, rows.adapter!!.itemCount)
        val first = rows.row(0)
        assertEquals(listOf("Yangi kitob", "Qo'shildi", "5", "40"),
            listOf(R.id.tvTitleMessage, R.id.tvBodyMessage, R.id.tvLikeCount, R.id.tvShowCount).map { first.text(it) })
    }

    private fun profileScreen(): ActivityController<HomeActivity> {
        // The user's stored image is set to a known URL so that later checks can see whether it is
        // kept.
        put("Users/$phone", me.apply { image = "file:///old.jpg" })
        prefs.saveName("Aziz")
        prefs.saveSurname("Karimov")
        prefs.saveRegion("Toshkent shahri")
        prefs.saveDistrict("Chilonzor tumani")
        return homeScreen(R.id.navigation_profile)
    }

    private fun profile(): View = profileScreen().tab().requireView()

    @Test
    fun theProfileEditsMergeIntoTheUser() {
        val view = profile()
        assertEquals("Karimov", view.text(R.id.edtSurname))
        // The district list offers two entries for the saved region.
        val districts = view.findViewById<AutoCompleteTextView>(R.id.edtDistrict).adapter
        assertEquals(2, districts.count)
        // An empty name is refused with field_empty, and the stored name stays as it was.
        view.findViewById<EditText>(R.id.edtName).setText("")
        view.findViewById<View>(R.id.btnSend).performClick()
        assertEquals(app.getString(R.string.field_empty), lastToast())
        assertEquals("Aziz", read("Users/$phone", User::class.java)!!.name)

        view.findViewById<EditText>(R.id.edtName).setText("Anvar")
        // tapAndPick opens each dropdown by touch and picks a row: the region at index 1, then the
        // first entry of the district and quarter lists that follow.
        view.findViewById<AutoCompleteTextView>(R.id.edtRegion).tapAndPick(1)
        view.findViewById<AutoCompleteTextView>(R.id.edtDistrict).tapAndPick(0)
        view.findViewById<AutoCompleteTextView>(R.id.edtQuarter).tapAndPick(0)
        view.findViewById<View>(R.id.btnSend).performClick()
        idle()
        val stored = read("Users/$phone", User::class.java)!!
        // The edits are merged: name and place change, image and result keep their stored values,
        // and the saved name preference follows the new name.
        assertEquals(listOf("Anvar", "Samarqand viloyati", "Urgut tumani", "Kamangaron mahallasi", "file:///old.jpg", 3),
            listOf(stored.name, stored.region, stored.district, stored.quarter, stored.image, stored.result))
        assertEquals("Anvar", prefs.getName())
    }

    private fun gallery(view: View): DialogFragment {
        // Grants the storage permission, writes a 40 by 40 PNG into the cache dir and registers a
        // MediaStore provider whose every query returns that one file in a Camera bucket, so the
        // gallery lists exactly one image.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val photo = File(app.cacheDir, "photo.png")
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val cursor = MatrixCursor(arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
        cursor.addRow(arrayOf(photo.path, "Camera"))
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = cursor
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        view.findViewById<ImageView>(R.id.imgLoadFromGallery).performClick()
        idle()
        // The picker sheet is the tab fragment's child with the tag "TAG".
        return view.findFragment().childFragmentManager.findFragmentByTag("TAG") as DialogFragment
    }

    @Test
    fun thePickedAvatarIsUploadedAndItsUrlSaved() {
        val view = profile()
        val sheet = gallery(view).requireView()
        // Picking the single image and pressing upload stores a URL under the user's image path.
        sheet.findViewById<RecyclerView>(R.id.recyclerImages).row(0).findViewById<View>(R.id.imgFromGallery).performClick()
        sheet.findViewById<View>(R.id.linearUpload).performClick()
        idle()
        val url = read("Users/$phone/image", String::class.java)!!
        val stored = File(Uri.parse(url).path!!)
        // The URL is passed as the assertion message, so a mismatch shows it.
        assertTrue(url, url.startsWith("file:") && stored.path.endsWith("user_images/$phone.jpg") && stored.exists())
        assertEquals(app.getString(R.string.avatar_chenged), lastToast())
    }

    @Test
    fun uploadWithNoPickLeavesTheProfileAsItWas() {
        val view = profile()
        // Uploading with nothing picked keeps the old image URL.
        gallery(view).requireView().findViewById<View>(R.id.linearUpload).performClick()
        idle()
        assertEquals("file:///old.jpg", read("Users/$phone/image", String::class.java))
    }

    @Test
    fun theAvatarSheetComesBackWhenTheScreenTurns() {
        val screen = profileScreen()
        gallery(screen.tab().requireView())
        // After recreation the new tab fragment must hold the sheet again under the same tag, and
        // uploading from it with nothing picked still leaves the image unchanged.
        screen.recreate()
        idle()
        val sheet = screen.tab().childFragmentManager.findFragmentByTag("TAG") as DialogFragment
        sheet.requireView().findViewById<View>(R.id.linearUpload).performClick()
        idle()
        assertEquals("file:///old.jpg", read("Users/$phone/image", String::class.java))
    }

    @Test
    fun deletingTheAccountClearsItAndRestarts() {
        val view = profile()
        view.findViewById<View>(R.id.btnLogout).performClick()
        // Confirming the alert's positive button must delete the user's record, clear the saved
        // phone and start SplashActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(read("Users/$phone", User::class.java))
        assertNull(prefs.getPhone())
        assertEquals(SplashActivity::class.java.name, nextStarted())
    }
}
