/*
 * Shows and edits the signed-in user's profile: name, surname, a region/district/quarter address
 * picked from linked drop-downs, and an avatar picked from the device gallery. Address data comes
 * from a bundled regions.json asset, parsed into id and name lists before the views are filled.
 * The user's record sits under USERS, keyed by the phone number kept in PreferenceProvider; saving
 * merges the text fields there and copies them into preferences. A picked image is compressed,
 * stored in Firebase Storage under the phone number, and its download URL is written to the
 * record's image field.
 */
package com.mellador.tarixtest.ui.profile

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.app.AlertDialog
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.mellador.tarixtest.R
import com.mellador.tarixtest.activity.SplashActivity
import com.mellador.tarixtest.data.USERS
import com.mellador.tarixtest.dialog.BottomDialogFragment
import com.mellador.tarixtest.listener.DialogListener
import com.mellador.tarixtest.model.District
import com.mellador.tarixtest.model.Images
import com.mellador.tarixtest.model.Quarter
import com.mellador.tarixtest.model.Region
import com.mellador.tarixtest.model.User
import com.mellador.tarixtest.util.PreferenceProvider
import com.mellador.tarixtest.util.toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import id.zelory.compressor.Compressor

import java.io.File
import java.io.IOException

import org.json.JSONObject

/**
 * Implements DialogListener so BottomDialogFragment can report the gallery image the user picked,
 * through setCheckedItem.
 */
class ProfileFragment : Fragment(), DialogListener {

    private var prefs: PreferenceProvider? = null
    /**
     * Folder in Firebase Storage for avatars; each user's file is named after the phone number, so
     * a new upload replaces the old one.
     */
    var storageReference: StorageReference? = null
    /**
     * Node of user records; reads and writes here use the stored phone number as the child key or
     * as the queried phone field.
     */
    val database = FirebaseDatabase.getInstance().getReference(USERS)
    /**
     * regList and regNameList are filled in the same order, so an index into one names the same
     * region in the other.
     */
    private var regList = mutableListOf<Region>()
    private var distList = mutableListOf<District>()
    private var quarList = mutableListOf<Quarter>()
    private var regNameList = mutableListOf<String>()
    /**
     * Reused for each pick: cleared and refilled, then wrapped in a new adapter.
     */
    private var distNameList = mutableListOf<String>()
    private var quarNameList = mutableListOf<String>()
    /**
     * Index into imgList of the last bottom-sheet pick, or null when nothing was picked.
     */
    private var checkedItem: Int? = null
    /**
     * Set by loadImages just before the bottom sheet opens, so setCheckedItem can index it
     * afterwards.
     */
    private lateinit var imgList: List<Images>
    val TAG = "ProfileFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        // initVars must run first: it loads the address lists that initViews and initPlaceName
        // search.
        initVars(view)
        initViews(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView works here because onViewCreated runs after the view returned by
        // onCreateView is attached.
        requireView().findViewById<ImageView>(R.id.btnLogout).setOnClickListener {
            logout()
        }
    }

    /**
     * Asks for confirmation, then deletes the user's record under the stored phone number; only
     * after the delete succeeds are preferences wiped and the task replaced by SplashActivity, so
     * a failed delete keeps the user signed in and shows a toast.
     */
    private fun logout() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Ogohlantirish!!!")
        builder.setMessage("Akkountingiz. Barcha malumotlaringiz o'chib ketadi.")

        builder.setPositiveButton("O'chirish") { dialog, which ->
            val phone = PreferenceProvider(requireContext()).getPhone()
            database.child(phone!!).removeValue().addOnSuccessListener {
                PreferenceProvider(requireContext()).clearAllData()
                startActivity(Intent(requireContext(), SplashActivity::class.java))
                // finishAffinity closes every activity of this task, so back cannot return to the
                // deleted profile.
                requireActivity().finishAffinity()
            }.addOnFailureListener {
                toast(requireContext(), "Qandaydir xatolik. Keyinroq urinib ko'ring")
            }
        }

        // Empty handler: the dialog closes itself on either button.
        builder.setNegativeButton("Bekor qilish") { dialog, which ->

        }
        val dialog = builder.create()
        // getButton returns the buttons only once the dialog has been shown, so the colours are
        // set after show.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
    }

    private fun initVars(root: View) {
        prefs = PreferenceProvider(root.context)
        storageReference = FirebaseStorage.getInstance().getReference("user_images")

        // Parses the asset and sets the region adapter on the root view before it is returned.
        parseJsonFromAsset(root)
    }

    private fun initViews(root: View) {
        val name = prefs?.getName()
        val surname = prefs?.getSurname()
        root.findViewById<TextInputEditText>(R.id.edtName).setText(name)
        root.findViewById<TextInputEditText>(R.id.edtSurname).setText(surname)

        // Restores the saved address and builds district and quarter adapters that match it.
        initPlaceName(root)

        root.findViewById<AutoCompleteTextView>(R.id.edtDistrict).setOnClickListener {
            if (root.findViewById<AutoCompleteTextView>(R.id.edtDistrict).adapter == null)
                toast(requireContext(), getString(R.string.choose_region_before))
        }

        root.findViewById<AutoCompleteTextView>(R.id.edtQuarter).setOnClickListener {
            // Tapping the quarter field only warns while the district text is empty; it does not
            // block the list.
            if (root.findViewById<AutoCompleteTextView>(R.id.edtDistrict).text.isEmpty())
                toast(requireContext(), getString(R.string.choose_district_brfore))
        }

        // Picking a region rebuilds the district choices for that region, empties the district
        // text and empties the quarter choices, so a district or quarter from another region
        // cannot be picked from the lists; the quarter text itself is not cleared.
        root.findViewById<AutoCompleteTextView>(R.id.edtRegion)
            .setOnItemClickListener { parent, view, position, id ->
                // position counts rows of the shown, possibly filtered, list, so the picked name is
                // looked up.
                val regionId = regList[regNameList.indexOf(parent.getItemAtPosition(position))].id
                distNameList.clear()
                for (i in 0 until distList.size) {
                    // Example: a picked region with id 3 keeps only districts whose region_id is
                    // 3, in asset order.
                    if (distList[i].region_id == regionId) {
                        distNameList.add("${distList[i].name}")
                    }
                }
                root.findViewById<AutoCompleteTextView>(R.id.edtDistrict).clearListSelection()

                val adapter =
                    ArrayAdapter(requireContext(), R.layout.item_address, distNameList)
                root.findViewById<AutoCompleteTextView>(R.id.edtDistrict).setAdapter(adapter)
                root.findViewById<AutoCompleteTextView>(R.id.edtDistrict).setText("")

                quarNameList.clear()
                val quarAdapter =
                    ArrayAdapter(requireContext(), R.layout.item_address, quarNameList)
                root.findViewById<AutoCompleteTextView>(R.id.edtQuarter).setAdapter(quarAdapter)
            }
        root.findViewById<AutoCompleteTextView>(R.id.edtDistrict)
            .setOnItemClickListener { parent, view, position, id ->
                val selectedName = parent.getItemAtPosition(position).toString()
                // Falls back to id 1 when no district name matches; with duplicate names the last
                // match wins.
                var districtId = 1
                for (i in 0 until distList.size) {
                    if (distList[i].name.equals(selectedName)) {
                        districtId = distList[i].id!!
                    }
                }
                quarNameList.clear()
                for (i in 0 until quarList.size) {
                    if (quarList[i].district_id == districtId) {
                        quarNameList.add("${quarList[i].name}")
                    }
                }
                root.findViewById<AutoCompleteTextView>(R.id.edtQuarter).clearListSelection()
                val quarAdapter =
                    ArrayAdapter(requireContext(), R.layout.item_address, quarNameList)
                root.findViewById<AutoCompleteTextView>(R.id.edtQuarter).setAdapter(quarAdapter)
                root.findViewById<AutoCompleteTextView>(R.id.edtQuarter).setText("")
            }

        // Without read-storage permission this tap only asks for it (request code 101) and opens
        // nothing; once granted, a later tap lists the gallery images and shows them in the bottom
        // sheet.
        root.findViewById<ImageView>(R.id.imgLoadFromGallery).setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    101
                )
            } else {
                imgList = loadImages()
                val bottomDialogFragment = BottomDialogFragment(imgList, this)
                bottomDialogFragment.show(childFragmentManager, "TAG")
            }
        }

        // Sends whatever text the fields hold, including text typed rather than picked from a
        // list.
        root.findViewById<ExtendedFloatingActionButton>(R.id.btnSend).setOnClickListener {
            val name = "${root.findViewById<TextInputEditText>(R.id.edtName).text}"
            val surname = "${root.findViewById<TextInputEditText>(R.id.edtSurname).text}"
            val region = root.findViewById<AutoCompleteTextView>(R.id.edtRegion).text.toString()
            val district = root.findViewById<AutoCompleteTextView>(R.id.edtDistrict).text.toString()
            val quarter = root.findViewById<AutoCompleteTextView>(R.id.edtQuarter).text.toString()
            uploadUserData(name, surname, region, district, quarter)
        }

        // One-shot query for records whose phone field equals the stored number; each match loads
        // its image URL into the avatar, so with several matches the last one stays. The !! throws
        // if no phone is stored.
        val phone = PreferenceProvider(requireContext()).getPhone()
        val ref = database.orderByChild("phone").equalTo(phone!!)
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The user may have left the screen before the answer came.
                if (snapshot.exists() && context != null) {
                    for (data in snapshot.children) {
                        val user: User? = data.getValue(User::class.java)

                        Glide.with(requireContext())
                            .load(user?.image)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(root.findViewById<ImageView>(R.id.imgProfile))
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Only name and surname must be non-empty; address parts may be empty strings and are written
     * as such. updateChildren touches only these five keys, leaving image and other fields as they
     * were. Preferences change only after the server write succeeds.
     */
    private fun uploadUserData(
        name: String,
        surname: String,
        region: String,
        district: String,
        quarter: String
    ) {

        val phone = PreferenceProvider(requireContext()).getPhone()

        if (name.isNotEmpty() && surname.isNotEmpty()) {

            val userMap = mutableMapOf<String, Any>()
            userMap["name"] = name
            userMap["surname"] = surname
            userMap["region"] = region
            userMap["district"] = district
            userMap["quarter"] = quarter

            database.child(phone!!).updateChildren(userMap).addOnCompleteListener {
                if (it.isSuccessful) {
                    toast(requireContext(), getString(R.string.successfully_loaded))

                    prefs?.saveRegion(region)
                    prefs?.saveName(name)
                    prefs?.saveSurname(surname)
                    prefs?.saveDistrict(district)
                    prefs?.saveQuarter(quarter)
                }
            }

        } else Toast.makeText(
            requireContext(),
            getString(R.string.field_empty),
            Toast.LENGTH_SHORT
        )
            .show()
    }

    /**
     * Fills the address fields from preferences. regionId and districtId fall back to 1 when a
     * saved name is not found, for example when nothing is saved yet; the lists then offer
     * districts with region_id 1 and quarters with district_id 1. setText with false puts the text
     * in without filtering, so no drop-down opens.
     */
    private fun initPlaceName(view: View) {
        val region = prefs?.getRegion()
        val district = prefs?.getDistrict()
        val quarter = prefs?.getQuarter()

        var regionId = 1
        var districtId = 1

        for (i in 0 until regNameList.size) {
            if (regNameList[i] == region) {
                regionId = regList[i].id!!
            }
        }

        view.findViewById<AutoCompleteTextView>(R.id.edtRegion).setText(region, false)

        // Drops the full district list that parseJsonFromAsset added, leaving only the chosen
        // region's districts.
        distNameList.clear()

        for (i in 0 until distList.size) {
            if (distList[i].region_id == regionId) {
                distNameList.add(distList[i].name!!)
            }
        }

        // Searches every district, not just this region's, so the saved name takes the id of its
        // last match anywhere.
        for (i in 0 until distList.size) {
            if (district.equals(distList[i].name)) {
                districtId = distList[i].id!!
            }
        }

        val distAdapter =
            ArrayAdapter(requireContext(), R.layout.item_address, distNameList)
        view.findViewById<AutoCompleteTextView>(R.id.edtDistrict).setAdapter(distAdapter)
        view.findViewById<AutoCompleteTextView>(R.id.edtDistrict).setText(district, false)

        quarNameList.clear()
        for (i in 0 until quarList.size) {
            if (quarList[i].district_id == districtId) {
                quarNameList.add(quarList[i].name!!)
            }
        }

        val quarAdapter =
            ArrayAdapter(requireContext(), R.layout.item_address, quarNameList)
        view.findViewById<AutoCompleteTextView>(R.id.edtQuarter).setAdapter(quarAdapter)
        view.findViewById<AutoCompleteTextView>(R.id.edtQuarter).setText(quarter, false)
    }

    /**
     * Reads file paths from the DATA column of all external images, newest DATE_TAKEN first, one
     * Images per row; !! throws if the resolver returns a null cursor.
     */
    private fun loadImages(): List<Images> {
        val list = mutableListOf<Images>()
        val imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val cursor: Cursor = requireContext().contentResolver.query(imgUri, projection, null, null, "${MediaStore.Images.ImageColumns.DATE_TAKEN} DESC")!!

        val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
        while (cursor.moveToNext()) {
            list.add(Images(cursor.getString(columnIndex)))
        }
        cursor.close()

        return list
    }

    /**
     * Returns null instead of throwing when the asset cannot be read; use closes the reader either
     * way.
     */
    private fun getJsonDataFromAsset(context: Context, fileName: String): String? {
        val jsonString: String
        try {
            jsonString = context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            return null
        }
        return jsonString
    }

    /**
     * Expects an object with arrays regions, districts and quarters, holding id/name,
     * id/region_id/name and id/district_id/name. The name lists get every name here; initPlaceName
     * narrows the district and quarter lists afterwards.
     */
    private fun parseJsonFromAsset(root: View) {
        val jsonFileString = getJsonDataFromAsset(requireContext(), "regions.json")
        val data = JSONObject(jsonFileString)
        // A view made again for this fragment parses again, so the lists start empty.
        regList.clear()
        regNameList.clear()
        distList.clear()
        quarList.clear()
        val regions = data.getJSONArray("regions")
        val districts = data.getJSONArray("districts")
        val quarters = data.getJSONArray("quarters")

        for (i in 0 until regions.length()) {
            val region = regions.getJSONObject(i)

            val id = region.getInt("id")
            val name = region.getString("name")

            val regionModel = Region(id, name)
            regList.add(regionModel)

            regNameList.add(name)
        }

        // The adapter wraps regNameList itself, so the list must not be replaced while the adapter
        // is in use.
        val adapter =
            ArrayAdapter(requireContext(), R.layout.item_address, regNameList)
        root.findViewById<AutoCompleteTextView>(R.id.edtRegion).setAdapter(adapter)

        for (i in 0 until districts.length()) {
            val district = districts.getJSONObject(i)

            val id = district.getInt("id")
            val regionId = district.getInt("region_id")
            val name = district.getString("name")

            val districtModel = District(id, regionId, name)
            distList.add(districtModel)

            distNameList.add(name)
        }

        for (i in 0 until quarters.length()) {
            val quarter = quarters.getJSONObject(i)

            val id = quarter.getInt("id")
            val districtId = quarter.getInt("district_id")
            val name = quarter.getString("name")

            val quarterModel = Quarter(id, districtId, name)
            quarList.add(quarterModel)

            quarNameList.add(name)
        }
    }

    /**
     * Compresses the picked image, uploads it as the phone number plus .jpg and, once the upload
     * completes, fetches its download URL for uploadImageUrl. A null position does nothing.
     */
    override fun setCheckedItem(position: Int?) {
        checkedItem = position
        if (checkedItem != null) {
        val imageUrl = imgList[checkedItem!!].image
        var imageFile = File(imageUrl)
        // This first pass uses Compressor's default settings.
        var compressedImageFile = Compressor(requireContext()).compressToFile(imageFile)

        // Recompress at lower quality until the image is at most 50 KB, or quality is down to 0
        var quality = 50
        // Size is checked in whole KB: 51,199 bytes gives 49 and passes. Retries go 45, 40 and so
        // on down to 0, at most ten, each a 500×500 JPEG from the original file rather than from
        // the last output.
        while (compressedImageFile.length() / 1024 > 50 && quality > 0) {
            quality -= 5

            compressedImageFile = Compressor(requireContext())
                .setMaxHeight(500)
                .setMaxWidth(500)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setQuality(quality)
                .compressToFile(imageFile)
        }

        val phone = prefs?.getPhone()

            val fileUri = Uri.fromFile(compressedImageFile)
            val uploadTask = storageReference?.child("$phone.jpg")?.putFile(fileUri)
            uploadTask?.addOnCompleteListener(OnCompleteListener {

                if (it.isSuccessful) {
                    // The download URL is asked for only after the upload succeeds, since the
                    // stored object must exist first.
                    storageReference?.child("$phone.jpg")?.downloadUrl?.addOnSuccessListener { uri ->
                        uploadImageUrl(uri)
                    }
                } else {
                    // Failures are only logged; the user sees no message.
                    Log.d(TAG, "${it.exception?.message}")
                }

            })?.addOnFailureListener {
                Log.d(TAG, "${it.message}")
            }
        }
    }

    /**
     * Writes the URL into the image child of the user's record, which the profile query reads to
     * show the avatar; the toasts are the only report of success or failure.
     */
    fun uploadImageUrl(imgUri: Uri) {
        val imageUrl = imgUri.toString()
        val phone = prefs?.getPhone()

        database.child(phone!!)
            .child("image").setValue(imageUrl)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.avatar_chenged),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
            .addOnFailureListener {
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            }
    }
}
