/*
 * Turns incoming push messages into system notifications and, whenever a new token arrives,
 * subscribes to a topic and stores the token as a cookie for the web host. onMessageReceived reads
 * the payload and derives an id, buildPendingIntent picks what a tap opens, and showNotification
 * builds and posts the notification. When the payload has an image URL, showNotification calls
 * downloadBitmap, which blocks until the download ends. The web_host string resource ties the
 * parts together: it decides whether a link opens in the app, it names the channel, and it scopes
 * the cookie.
 */
package com.solvivel.demobitrix.services

import app.ui.UrlMatcher

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.CookieManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.presentation.MainActivity

import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

class FirebaseCloudMessagingService : FirebaseMessagingService() {

    /**
     * A URL whose host matches web_host opens MainActivity with the URL in the "redirectUrl"
     * extra. Any other URL goes to whatever app handles ACTION_VIEW. When there is no URL, only
     * MainActivity opens.
     */
    private fun buildPendingIntent(redirectUrl: String?): PendingIntent {
        val intent: Intent
        if (redirectUrl != null) {
            val uri = Uri.parse(redirectUrl)
            val host = uri.host
            val webHost = resources.getString(R.string.web_host)
            if (UrlMatcher.matchesHost(host, webHost)) {
                intent = Intent(this, MainActivity::class.java)
                intent.action = Intent.ACTION_MAIN
                intent.putExtra("redirectUrl", redirectUrl)
            } else {
                intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
            }
        } else {
            intent = Intent(this, MainActivity::class.java)
            intent.action = Intent.ACTION_MAIN
        }

        // CLEAR_TASK only works together with NEW_TASK; the two replace any existing task, so the
        // target starts in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        val flags =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE //Update the existing pending intent and make it immutable
        // The request code follows the URL, so each redirect URL keeps its own PendingIntent and a
        // new notification updates only those that carry the same URL.
        return PendingIntent.getActivity(this, redirectUrl.hashCode(), intent, flags)
    }

    private fun showNotification(
        title: String,
        body: String,
        notificationId: Int,
        pendingIntent: PendingIntent,
        color: String?,
        imageUrl: String?
    ) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Both ids come from web_host; a host h gives channel id "h/firebase" and name
        // "h/channel".
        val channelId = resources.getString(R.string.web_host) + "/firebase"
        val channelName = resources.getString(R.string.web_host) + "/channel"

        var notificationBuilder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
        // If the download fails, downloadBitmap returns null, and that null is passed to
        // bigPicture.
        if (imageUrl != null) {
            val bitmap = downloadBitmap(imageUrl)
            notificationBuilder.setStyle(
                NotificationCompat.BigPictureStyle().bigPicture(bitmap)
            )
        }
        notificationBuilder.setColor(ContextCompat.getColor(baseContext, R.color.primary))
            .setAutoCancel(true) //Dismiss the notification when the user taps it
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pendingIntent)
        // A payload colour overrides the primary colour set above. Color.parseColor throws
        // IllegalArgumentException on an unparsable string, and nothing here catches it.
        if (color != null) notificationBuilder =
            notificationBuilder.setColor(Color.parseColor(color))

        // From API R an existing channel is reused as it is. On older versions, or when the
        // channel is missing, it is created here; creating an id that already exists keeps the
        // user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val userChannel = notificationManager.getNotificationChannel(
                channelId
            )
            if (userChannel != null) {
                notificationManager.notify(notificationId, notificationBuilder.build())
                return
            }
        }
        val channel =
            NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
        channel.enableVibration(false)
        channel.setShowBadge(false)
        channel.description = "Channel for notifications"
        notificationManager.createNotificationChannel(channel)
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val notification = remoteMessage.notification
        //Check if message contains a notification payload
        if (notification != null) {

            val title = notification.title ?: "Оповещение"
            val body = notification.body ?: "Нажмите, чтобы прочитать"
            val imageUrl = notification.imageUrl?.toString()
            val pendingIntent = buildPendingIntent(remoteMessage.data["redirectUrl"])
            val color = notification.color
            val notificationId =
                if (remoteMessage.messageId != null) {
                    try {
                        remoteMessage.messageId!!.toInt()
                    } catch (e: Exception) {
                        Date().time.toInt() % 267840000
                    }
                } else 1

            showNotification(title, body, notificationId, pendingIntent, color, imageUrl)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // This subscription is repeated for every token that is issued.
        FirebaseMessaging.getInstance().subscribeToTopic("allDevices")

        val webHost = resources.getString(R.string.web_host)
        // The leading dot scopes the cookie to the web host and its subdomains, so WebView
        // requests there carry the token.
        val cookieString = "MN_ANDROID_PUSH_TOKEN=$token; domain=.$webHost; path=/"
        val cookieManager = CookieManager.getInstance()
        cookieManager.setCookie("https://$webHost", cookieString)
    }

    //Downloads an image from the given url, returns null on failure
    fun downloadBitmap(imageUrl: String): Bitmap? {
        try {
            val url = URL(imageUrl)
            // The cast holds only for http and https URLs. Other schemes throw ClassCastException,
            // which the catch turns into null.
            val connection = url.openConnection() as HttpURLConnection
            connection.setDoInput(true)
            connection.connect()
            val input = connection.getInputStream()
            // use closes the stream even if decoding throws; decodeStream returns null for data it
            // cannot decode.
            val bitmap = input.use { BitmapFactory.decodeStream(it) }
            connection.disconnect()
            return bitmap
        } catch (e: Exception) {
            Log.e("FirebaseCloudMessaging", "Error in getting notification image: " + e.localizedMessage)
        }

        return null
    }
}
