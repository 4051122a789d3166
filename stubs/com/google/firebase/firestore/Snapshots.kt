// Stand-in for the Cloud Firestore Kotlin extension snapshots() on Query: Firebase's Android SDK
// is not served by the package registries reachable from this build. The flow emits what
// addSnapshotListener delivers and removes the listener when collection stops.
package com.google.firebase.firestore

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Takes no MetadataChanges argument. The real extension accepts one, defaulting to
 * MetadataChanges.EXCLUDE.
 */
fun Query.snapshots(): Flow<QuerySnapshot> = callbackFlow {
    val registration = addSnapshotListener { snapshot, error ->
        if (error != null) close(error) else if (snapshot != null) trySend(snapshot)
    }
    awaitClose { registration.remove() }
}
