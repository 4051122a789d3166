// Stand-in for Cloud Storage for Firebase (FirebaseStorage, StorageReference, UploadTask):
// Firebase's Android SDK is not served by the package registries reachable from this build.
// putBytes keeps the bytes in a local file under java.io.tmpdir (the app's cache dir on a device,
// a temporary folder under Robolectric), and downloadUrl answers its file:// URI, which Coil's
// AsyncImage loads. Calls answer with completed Tasks.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class FirebaseStorage private constructor() {

    internal val root = File(System.getProperty("java.io.tmpdir"), "firebase-storage")

    fun getReference(location: String): StorageReference = StorageReference(File(root, location.trim('/')))

    companion object {
        private val default by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = default
    }
}

class StorageReference internal constructor(private val file: File) {

    /**
     * Gives a plain completed Task, not Firebase's UploadTask with progress, pause and cancel.
     */
    fun putBytes(bytes: ByteArray): Task<UploadTask.TaskSnapshot> = try {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(UploadTask.TaskSnapshot())
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    /**
     * A missing object fails with FileNotFoundException, where Firebase gives a StorageException.
     */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(FileNotFoundException("Object does not exist at location."))
}

class UploadTask private constructor() {
    class TaskSnapshot internal constructor()
}
