// Stand-in for Firebase Cloud Messaging, which needs Google Play services and a Firebase project,
// absent here. Only the members that the app calls.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {

    /** Every topic subscribed to so far. */
    val subscribedTopics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String) {
        subscribedTopics.add(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
