// Stand-in for Firebase Cloud Messaging, which needs Google Play services and a Firebase project,
// absent here. Only the members that the app calls.
package com.google.firebase.messaging

import android.net.Uri

class RemoteMessage(
    val notification: Notification? = null,
    val data: Map<String, String> = emptyMap(),
    val messageId: String? = null
) {

    class Notification(
        val title: String? = null,
        val body: String? = null,
        val imageUrl: Uri? = null,
        val color: String? = null
    )
}
