/*
 * Stand-in for Firebase Storage (no registry serves it): putFile copies the file into the app's own
 * files dir, under "storage/" and the reference's path, and downloadUrl gives a file: Uri of the copy.
 */
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val path: String) {
    private val file: File
        get() {
            val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            return File(app.filesDir, "storage/$path")
        }

    fun child(name: String) = StorageReference("$path/$name")

    fun putFile(uri: Uri): Task<Uri> = try {
        File(uri.path!!).copyTo(file, overwrite = true)
        Tasks.forResult(uri)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.exists()) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(FileNotFoundException(path))
}

class FirebaseStorage private constructor() {
    fun getReference(path: String) = StorageReference(path)

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
