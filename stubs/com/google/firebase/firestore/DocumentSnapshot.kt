// Stand-in for Cloud Firestore's DocumentSnapshot, QuerySnapshot and SnapshotMetadata: Firebase's
// Android SDK is not served by the package registries reachable from this build. A snapshot holds
// the document's fields as they were when it was taken; toObject/toObjects map them into the app's
// classes (see Values).
package com.google.firebase.firestore

import com.google.firebase.Timestamp

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val stored: Map<String, Any?>?
) {
    val id: String get() = reference.id

    fun exists(): Boolean = stored != null

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference.path == reference.path && other.stored == stored
    override fun hashCode() = reference.path.hashCode()

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any?>? get() = stored?.let { Values.copy(it) as Map<String, Any?> }

    /** The value at a field or dotted field path ("a.b"), or null if there is none. */
    operator fun get(field: String): Any? =
        Values.valueAt(stored, FieldPath.fromDotted(field).segments).takeIf { it !== Values.MISSING }?.let { Values.copy(it) }

    fun getString(field: String): String? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    fun <T : Any> toObject(valueType: Class<T>): T? = stored?.let { Values.toObject(it, valueType) }

    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val metadata = SnapshotMetadata()

    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents
    override fun hashCode() = documents.hashCode()

    fun <T : Any> toObjects(clazz: Class<T>): List<T> = documents.map { it.toObject(clazz)!! }
}

/** Every snapshot of the in-memory store is final and local. */
class SnapshotMetadata internal constructor() {
    /**
     * This is always false here, unlike Firestore, which reports true while a snapshot holds local
     * writes the server has not yet acknowledged.
     */
    fun hasPendingWrites(): Boolean = false
}
