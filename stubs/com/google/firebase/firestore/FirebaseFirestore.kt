// Stand-in for Cloud Firestore (FirebaseFirestore, EventListener, ListenerRegistration,
// FirebaseFirestoreException): Firebase's Android SDK is not served by the package registries
// reachable from this build, so the app's calls land on this small in-memory document store.
// One store per process (getInstance()). Every call answers with a completed
// com.google.android.gms.tasks.Task, so kotlinx.coroutines.tasks.await() works unchanged.
// Snapshot listeners get their first snapshot right after they are added and a new one after every
// write that changes their result, posted to the main thread as the real SDK delivers them.
// clearPersistence() here wipes every document and listener, so a test can start from empty.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {

    private val lock = Any()
    /** Document path ("users/u1/analytics/2024-01-31") -> its fields. Stored maps are never mutated. */
    private val documents = HashMap<String, Map<String, Any?>>()
    private val registrations = mutableListOf<Registration<*>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs the function against the current data; its writes are applied together at the end, or none. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> = synchronized(lock) {
        try {
            val transaction = Transaction()
            val result = updateFunction.apply(transaction)
            apply(transaction.writes)
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    fun clearPersistence(): Task<Void> = synchronized(lock) {
        documents.clear()
        registrations.forEach { it.active = false }
        registrations.clear()
        Tasks.forResult(null)
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(lock) { documents[path] }

    /** Id and fields of every document directly in the collection. */
    internal fun documentsIn(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(lock) {
        val prefix = "$collectionPath/"
        documents.filterKeys { it.startsWith(prefix) && '/' !in it.substring(prefix.length) }
            .map { (path, data) -> path.substring(prefix.length) to data }
    }

    internal fun commit(writes: List<Write>): Task<Void> = synchronized(lock) {
        try {
            apply(writes)
            Tasks.forResult(null)
        } catch (e: FirebaseFirestoreException) {
            Tasks.forException(e)
        }
    }

    /** Applies all writes or, if one fails, none; then refreshes the listeners. */
    private fun apply(writes: List<Write>) {
        if (writes.isEmpty()) return
        val now = Timestamp.now()
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (write in writes) {
            val current = if (staged.containsKey(write.path)) staged[write.path] else documents[write.path]
            staged[write.path] = when (write) {
                is Write.Set -> if (write.merge) Values.merge(current ?: emptyMap(), write.data, now) else Values.resolveMap(write.data, current, now)
                is Write.Update -> Values.update(
                    current ?: throw FirebaseFirestoreException("No document to update: ${write.path}"),
                    write.fields, now
                )
                is Write.Delete -> null
            }
        }
        for ((path, data) in staged) if (data == null) documents.remove(path) else documents[path] = data
        registrations.toList().forEach { it.refresh() }
    }

    internal fun <S : Any> listen(compute: () -> S, content: (S) -> Any?, listener: EventListener<S>): ListenerRegistration =
        synchronized(lock) {
            val registration = Registration(compute, content, listener)
            registrations += registration
            registration.refresh()
            ListenerRegistration {
                synchronized(lock) {
                    registration.active = false
                    registrations.remove(registration)
                }
            }
        }

    private class Registration<S : Any>(
        val compute: () -> S,
        val content: (S) -> Any?,
        val listener: EventListener<S>
    ) {
        @Volatile var active = true
        private var lastContent: Any? = this

        /** Posts a new snapshot if the result differs from the last one delivered. */
        fun refresh() {
            val snapshot = compute()
            val now = content(snapshot)
            if (now == lastContent) return
            lastContent = now
            // The error argument is always null here, unlike Firestore, which reports failures
            // such as a denied permission through it.
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(snapshot, null) }
        }
    }

    internal fun autoId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    companion object {
        private val default by lazy { FirebaseFirestore() }
        private val random = java.security.SecureRandom()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = default
    }
}

/** One write of a commit, a batch or a transaction. */
internal sealed class Write(val path: String) {
    class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : Write(path)
    class Update(path: String, val fields: List<Pair<List<String>, Any?>>) : Write(path)
    class Delete(path: String) : Write(path)

    companion object {
        fun update(path: String, data: Map<String, Any?>) =
            Update(path, data.map { (field, value) -> field.split('.') to Values.encode(value) })

        fun update(path: String, field: String, value: Any?, more: Array<out Any?>): Update {
            require(more.size % 2 == 0) { "Missing value in call to update(). There must be an even number of arguments that alternate between field names and values" }
            val pairs = listOf(field, value) + more
            return Update(path, pairs.chunked(2).map { (f, v) ->
                (if (f is FieldPath) f.segments else (f as String).split('.')) to Values.encode(v)
            })
        }
    }
}

fun interface EventListener<T : Any> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/**
 * This takes only a message, unlike Firestore's exception, which also carries a Code read through
 * getCode().
 */
class FirebaseFirestoreException(detailMessage: String) : FirebaseException(detailMessage)
