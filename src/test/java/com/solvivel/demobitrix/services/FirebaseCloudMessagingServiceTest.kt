/*
 * Feeds FirebaseCloudMessagingService hand-built RemoteMessage bundles and reads back what it
 * posts through the shadow NotificationManager. It then follows each notification's PendingIntent
 * to the intent it would send. Links on the app's own host, subdomains included, reopen
 * MainActivity carrying redirectUrl, while other hosts get a browser VIEW intent. The token test
 * first builds the default FirebaseApp through its init provider, as process start does, before
 * the token reaches the site cookie.
 */
package com.solvivel.demobitrix.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.solvivel.demobitrix.R
import com.solvivel.demobitrix.presentation.MainActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FirebaseCloudMessagingServiceTest {

    /**
     * setupService creates the service and runs onCreate. One instance serves every message in a
     * test.
     */
    private val service = Robolectric.setupService(FirebaseCloudMessagingService::class.java)

    /**
     * Notifications are looked up by id. The tests expect the id to come from google.message_id
     * (42 for "42") and to be 1 when a message has none.
     */
    private fun posted(id: Int): Notification {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).getNotification(id)
    }

    /**
     * savedIntent is the intent the PendingIntent was built from.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    /** A message as FCM delivers it: a notification payload (gcm.n.*) and data extras. */
    private fun message(vararg extras: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        extras.forEach { (key, value) -> putString(key, value) }
    })

    @Test
    fun ownHostMessageOpensTheAppAtItsUrl() {
        val url = "https://sub.localhost/news/5"
        // The server queues a single response, the stub PNG read relative to the working
        // directory. It is shut down right after delivery, so the image must be fetched during
        // onMessageReceived.
        val images = MockWebServer().apply {
            enqueue(MockResponse().setBody(Buffer().write(File(System.getProperty("user.dir"), "../stubs/config/personal.png").readBytes())))
        }
        val image = Uri.parse(images.url("/push.png").toString())
        service.onMessageReceived(message(
            "gcm.n.title" to "Новости", "gcm.n.body" to "Текст", "gcm.n.image" to image.toString(),
            "gcm.n.color" to "#FF0000", "google.message_id" to "42", "redirectUrl" to url))
        images.shutdown()

        val notification = posted(42)
        assertEquals("Новости", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Текст", notification.extras.getString(Notification.EXTRA_TEXT))
        // The #FF0000 sent in gcm.n.color must come out as Color.RED.
        assertEquals(Color.RED, notification.color)
        // A picture in the extras shows the image was downloaded and attached to the notification.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE))
        val intent = notification.opens()
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(url, intent.getStringExtra("redirectUrl"))

        // A second message, shown beside it, leaves the first one its own link.
        service.onMessageReceived(message("google.message_id" to "43", "redirectUrl" to "https://localhost/news/6"))
        assertEquals("https://localhost/news/6", posted(43).opens().getStringExtra("redirectUrl"))
        assertEquals(url, posted(42).opens().getStringExtra("redirectUrl"))
    }

    @Test
    fun otherHostMessageOpensABrowserWithTheDefaultTexts() {
        // With no title, body or message id, the default texts are used and the id is 1.
        service.onMessageReceived(message("redirectUrl" to "https://example.com/x"))

        val notification = posted(1)
        assertEquals("Оповещение", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Нажмите, чтобы прочитать", notification.extras.getString(Notification.EXTRA_TEXT))
        val intent = notification.opens()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/x"), intent.data)
    }

    @Test
    fun newTokenSetsTheSiteCookie() {
        // As Android does when the app's process starts: the declared provider makes the default FirebaseApp.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.solvivel.demobitrix.firebaseinitprovider")
        assertEquals(service.getString(R.string.google_app_id), FirebaseApp.getInstance().options.applicationId)

        service.onNewToken("token-1")

        val cookie = CookieManager.getInstance().getCookie("https://localhost")
        // The cookie is passed as the failure message, so a failing run shows what was stored.
        assertTrue(cookie, cookie.contains("MN_ANDROID_PUSH_TOKEN=token-1"))
    }
}
