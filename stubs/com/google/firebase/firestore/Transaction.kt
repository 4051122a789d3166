// Stand-in for Cloud Firestore's Transaction and WriteBatch: Firebase's Android SDK is not served
// by the package registries reachable from this build. Writes are collected and applied together
// at the end (commit, or the end of the transaction function); if one fails (update() of a missing
// document) or the function throws, none is applied and the Task fails.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class Transaction internal constructor() {

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = mutableListOf<Write>()

    fun get(documentRef: DocumentReference): DocumentSnapshot {
        check(writes.isEmpty()) { "Firestore transactions require all reads to be executed before all writes." }
        return documentRef.snapshot()
    }

    fun set(documentRef: DocumentReference, data: Any): Transaction =
        add(Write.Set(documentRef.path, Values.encodeDocument(data), false))

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction =
        add(Write.Set(documentRef.path, Values.encodeDocument(data), options.merge))

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction = add(Write.update(documentRef.path, data))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        add(Write.update(documentRef.path, field, value, moreFieldsAndValues))

    private fun add(write: Write) = apply { writes += write }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {

    private val writes = mutableListOf<Write>()

    fun delete(documentRef: DocumentReference): WriteBatch = apply { writes += Write.Delete(documentRef.path) }

    /**
     * Commit can run again, and the batch keeps accepting deletes after it. The real WriteBatch
     * throws IllegalStateException once commit() has been called.
     */
    fun commit(): Task<Void> = firestore.commit(writes.toList())
}
