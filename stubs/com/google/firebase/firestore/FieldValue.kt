// Stand-in for Cloud Firestore's FieldValue, SetOptions and PropertyName: Firebase's Android SDK
// is not served by the package registries reachable from this build. A FieldValue is resolved when
// its write is applied: serverTimestamp() becomes the commit time, increment(n) adds n to the
// stored number (or becomes n if there is none).
package com.google.firebase.firestore

import com.google.firebase.Timestamp

abstract class FieldValue internal constructor() {

    internal abstract fun resolve(old: Any?, now: Timestamp): Any?

    private object ServerTimestamp : FieldValue() {
        // This becomes the local commit time at once, whereas Firestore sets it on the server and,
        // by default, reads the field as null while the write is pending.
        override fun resolve(old: Any?, now: Timestamp) = now
    }

    private class Increment(private val operand: Number) : FieldValue() {
        override fun resolve(old: Any?, now: Timestamp): Any = when {
            old is Long && operand is Long -> old + operand
            old is Number -> old.toDouble() + operand.toDouble()
            else -> operand
        }
    }

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)
    }
}

/** merge(): set() changes only the fields it names, nested maps field by field. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        private val MERGE = SetOptions(true)

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

/** The name a field or property has in the document (on a field, or a getter/setter). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class PropertyName(val value: String)
