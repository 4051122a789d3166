// Stand-in for Cloud Firestore's DocumentReference: Firebase's Android SDK is not served by the
// package registries reachable from this build. Reads and writes go to the in-memory store of
// FirebaseFirestore; each answers with a completed Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {

    init {
        val segments = path.split('/')
        require(segments.size % 2 == 0 && segments.none { it.isEmpty() }) {
            "Invalid document reference. Document references must have an even number of segments, but $path has ${segments.size}"
        }
    }

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    /**
     * The task is already complete with the stored fields, unlike Firestore, whose get() finishes
     * later after reading the server or the cache.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = firestore.commit(listOf(Write.Set(path, Values.encodeDocument(data), false)))

    fun set(data: Any, options: SetOptions): Task<Void> =
        firestore.commit(listOf(Write.Set(path, Values.encodeDocument(data), options.merge)))

    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(Write.update(path, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        firestore.commit(listOf(Write.update(path, field, value, moreFieldsAndValues)))

    fun delete(): Task<Void> = firestore.commit(listOf(Write.Delete(path)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ snapshot() }, { it.stored }, listener)

    internal fun snapshot() = DocumentSnapshot(this, firestore.read(path))
}
