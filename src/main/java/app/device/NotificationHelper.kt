/*
 * Posts clean results as low-importance notifications on one channel, and the storage path saves
 * its lines to LogSettings before posting. Each kind of result has a fixed id, so a new post
 * replaces the previous notification of that kind.
 */
package app.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.obneren.R
import utils.LogSettings

/**
 * Posts clean results as notifications and stores them as the log lines read on the next start.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "clean_results"
    const val STORAGE_NOTIFICATION_ID = 1
    const val RAM_NOTIFICATION_ID = 2

    @JvmStatic
    fun showCleanNotification(context: Context, bytes: String, thumbnailsText: String, date: String) {
        LogSettings.setStorageLines(context, thumbnailsText, bytes, date)
        // The two texts are joined with no separator, so any spacing must already be inside them.
        post(context, STORAGE_NOTIFICATION_ID, thumbnailsText + bytes, date)
    }

    /**
     * Posts [text] and [date] under [id], creating the channel first on O and later.
     */
    @JvmStatic
    fun post(context: Context, id: Int, text: String, date: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            // Creating a channel that already exists does not add a second one, so this can run on
            // every post.
            manager.createNotificationChannel(channel)
        }
        // Both parts are trimmed, so " 50 MB freed " and "10:15 " give "50 MB freed", a newline,
        // then "10:15".
        val body = text.trim() + "\n" + date.trim()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }
}
