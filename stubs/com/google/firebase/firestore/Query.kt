// Stand-in for Cloud Firestore's Query and CollectionReference: Firebase's Android SDK is not
// served by the package registries reachable from this build. A query filters the documents of one
// collection of the in-memory store, orders them (explicit orderBy fields, else the inequality
// fields, then the document id, as Firestore does; values compare in Firestore's order, see
// Values.compare), applies startAt/endAt cursors and the limit.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<FieldPath, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val startAt: List<Any?>? = null,
    private val endAt: List<Any?>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<FieldPath, Direction>> = this.orders,
        limit: Long? = this.limit,
        startAt: List<Any?>? = this.startAt,
        endAt: List<Any?>? = this.endAt
    ) = Query(firestore, collectionPath, filters, orders, limit, startAt, endAt)

    fun where(filter: Filter): Query = copy(filters = filters + filter)

    fun whereEqualTo(field: String, value: Any?): Query = where(Filter.equalTo(field, value))

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = where(Filter.greaterThanOrEqualTo(field, value))

    fun whereGreaterThanOrEqualTo(fieldPath: FieldPath, value: Any): Query =
        where(Filter.FieldFilter(fieldPath, Filter.Operator.GREATER_THAN_OR_EQUAL, value))

    fun whereLessThanOrEqualTo(field: String, value: Any): Query = where(Filter.lessThanOrEqualTo(field, value))

    fun whereLessThanOrEqualTo(fieldPath: FieldPath, value: Any): Query =
        where(Filter.FieldFilter(fieldPath, Filter.Operator.LESS_THAN_OR_EQUAL, value))

    fun orderBy(field: String, direction: Direction): Query = orderBy(FieldPath.fromDotted(field), direction)

    fun orderBy(fieldPath: FieldPath, direction: Direction = Direction.ASCENDING): Query = copy(orders = orders + (fieldPath to direction))

    /**
     * A zero limit gives an empty result, and a negative one fails only when the query runs, in
     * take(). Real Firestore rejects any limit below 1 in limit() with IllegalArgumentException.
     */
    fun limit(limit: Long): Query = copy(limit = limit)

    fun startAt(vararg fieldValues: Any?): Query = copy(startAt = fieldValues.map { Values.encode(it) })

    fun endAt(vararg fieldValues: Any?): Query = copy(endAt = fieldValues.map { Values.encode(it) })

    /**
     * The Task is already complete when it is returned, because the query runs at once on the
     * calling thread. The real get() completes later, from the server or the local cache.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(execute())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ execute() }, { snapshot -> snapshot.documents.map { it.id to it.stored } }, listener)

    internal fun execute(): QuerySnapshot {
        // Ordering: the explicit orderBy fields, else the inequality fields, then the document id.
        val sortOrders = orders.ifEmpty {
            filters.flatMap { it.inequalityFields() }.distinct().sortedBy { it.toString() }.map { it to Direction.ASCENDING }
        } + (FieldPath.documentId() to (orders.lastOrNull()?.second ?: Direction.ASCENDING))

        fun orderValue(id: String, data: Map<String, Any?>, field: FieldPath): Any? =
            if (field.isDocumentId) id else Values.valueAt(data, field.segments).takeIf { it !== Values.MISSING }

        fun compareToCursor(id: String, data: Map<String, Any?>, cursor: List<Any?>): Int {
            for ((i, value) in cursor.withIndex()) {
                val (field, direction) = sortOrders.getOrNull(i) ?: break
                val c = Values.compare(orderValue(id, data, field), value)
                if (c != 0) return if (direction == Direction.DESCENDING) -c else c
            }
            return 0
        }

        var result = firestore.documentsIn(collectionPath).filter { (id, data) ->
            filters.all { it.matches(id, data) } &&
                orders.all { (field, _) -> field.isDocumentId || Values.valueAt(data, field.segments) !== Values.MISSING }
        }
        result = result.sortedWith { (idA, a), (idB, b) ->
            sortOrders.asSequence().map { (field, direction) ->
                val c = Values.compare(orderValue(idA, a, field), orderValue(idB, b, field))
                if (direction == Direction.DESCENDING) -c else c
            }.firstOrNull { it != 0 } ?: 0
        }
        startAt?.let { cursor -> result = result.filter { (id, data) -> compareToCursor(id, data, cursor) >= 0 } }
        endAt?.let { cursor -> result = result.filter { (id, data) -> compareToCursor(id, data, cursor) <= 0 } }
        limit?.let { result = result.take(it.toInt()) }
        return QuerySnapshot(result.map { (id, data) ->
            DocumentSnapshot(DocumentReference(firestore, "$collectionPath/$id"), data)
        })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, val path: String) : Query(firestore, path) {

    init {
        val segments = path.split('/')
        require(segments.size % 2 == 1 && segments.none { it.isEmpty() }) {
            "Invalid collection reference. Collection references must have an odd number of segments, but $path has ${segments.size}"
        }
    }

    /** A new document with a generated 20-character id. */
    fun document(): DocumentReference = document(firestore.autoId())

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")

    fun add(data: Any): Task<DocumentReference> {
        val reference = document()
        val written = reference.set(data)
        return if (written.isSuccessful) Tasks.forResult(reference) else Tasks.forException(written.exception!!)
    }
}

/** A field filter, or an and/or of filters, for Query.where. */
abstract class Filter internal constructor() {

    internal abstract fun matches(id: String, data: Map<String, Any?>): Boolean

    internal abstract fun inequalityFields(): List<FieldPath>

    internal enum class Operator { EQUAL, GREATER_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL }

    /**
     * Accepts null and NaN with >= and <=, and a null bound then matches only fields holding null.
     * Real Firestore throws IllegalArgumentException for these filters and allows null and NaN
     * only in == and != comparisons.
     */
    internal class FieldFilter(private val field: FieldPath, private val operator: Operator, value: Any?) : Filter() {
        // A document-id filter compares ids; other values are stored-form (Int as Long, ...).
        private val value = if (field.isDocumentId) (value as? DocumentReference)?.id ?: value else Values.encode(value)

        override fun matches(id: String, data: Map<String, Any?>): Boolean {
            val actual = if (field.isDocumentId) id else Values.valueAt(data, field.segments)
            // A missing field matches nothing; values of different types never compare.
            if (actual === Values.MISSING || Values.typeOrder(actual) != Values.typeOrder(value)) return false
            val c = Values.compare(actual, value)
            return when (operator) {
                Operator.EQUAL -> c == 0
                Operator.GREATER_THAN_OR_EQUAL -> c >= 0
                Operator.LESS_THAN_OR_EQUAL -> c <= 0
            }
        }

        override fun inequalityFields() = if (operator == Operator.EQUAL || field.isDocumentId) emptyList() else listOf(field)
    }

    private class CompositeFilter(private val and: Boolean, private val filters: List<Filter>) : Filter() {
        override fun matches(id: String, data: Map<String, Any?>) =
            if (and) filters.all { it.matches(id, data) } else filters.any { it.matches(id, data) }

        override fun inequalityFields() = filters.flatMap { it.inequalityFields() }
    }

    companion object {
        @JvmStatic
        fun equalTo(field: String, value: Any?): Filter = FieldFilter(FieldPath.fromDotted(field), Operator.EQUAL, value)

        @JvmStatic
        fun greaterThanOrEqualTo(field: String, value: Any?): Filter =
            FieldFilter(FieldPath.fromDotted(field), Operator.GREATER_THAN_OR_EQUAL, value)

        @JvmStatic
        fun lessThanOrEqualTo(field: String, value: Any?): Filter =
            FieldFilter(FieldPath.fromDotted(field), Operator.LESS_THAN_OR_EQUAL, value)

        @JvmStatic
        fun or(vararg filters: Filter): Filter = CompositeFilter(false, filters.toList())

        @JvmStatic
        fun and(vararg filters: Filter): Filter = CompositeFilter(true, filters.toList())
    }
}

/** A path to a (nested) field, or the document id (documentId()). */
class FieldPath private constructor(internal val segments: List<String>) {

    internal val isDocumentId: Boolean get() = segments == DOCUMENT_ID.segments

    override fun equals(other: Any?) = other is FieldPath && other.segments == segments
    override fun hashCode() = segments.hashCode()
    override fun toString() = segments.joinToString(".")

    companion object {
        private val DOCUMENT_ID = FieldPath(listOf("__name__"))

        @JvmStatic
        fun documentId(): FieldPath = DOCUMENT_ID

        // Splits on every dot without checks, so "a..b" or ".a" yields an empty segment. Real
        // Firestore throws IllegalArgumentException for such paths.
        internal fun fromDotted(path: String) = FieldPath(path.split('.'))
    }
}
