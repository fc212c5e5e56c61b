/*
 * Pushes a fresh storage reading to the screen. A background thread animates the percentage from
 * the stored value to the new one, and the progress bar is scaled to that share of the screen
 * width. When two sizes are given, the log date, the freed-bytes text and a notification are
 * shown. It then clears storageCleaning and sends the storage status.
 */
package com.obneren.activities

import com.obneren.R
import app.device.MemoryBarAnimation
import app.device.NotificationHelper
import app.device.StorageScanner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * All steps share one try, so a null view hitting !! skips every later step, including
 * storageCleaning and the status refresh.
 */
internal fun updateCacheSizeUi(
    main: Main,
    percent: Ref.DoubleRef,
    sizes: LongArray?,
    remaining: Ref.LongRef,
) {
    try {
        Thread(
            main.CleanAnimator(
                main.storagePercent.toInt(),
                percent.element
            )
        ).start()

        // Saved only after the animator has captured the old value as its start.
        main.storagePercent = percent.element
        // E.g. a screen width of 1080 at 50.0 percent gives a 540-pixel bar.
        val barWidth = ((main.screenWidth * percent.element) / 100.0).toInt()
        MemoryBarAnimation(main.cleanProgressLayout!!, barWidth).apply {
            duration = 400
            main.cleanProgressLayout!!.startAnimation(this)
        }

        main.scheduleCleanReset()

        if (sizes != null && sizes.size == 2) {
            val currentDate = " " + SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            ).format(Date())

            main.tvLogStorageDate.text = currentDate
            // The freed total adds sizes[0] to remaining.
            val formattedBytes = StorageScanner.formatSize(remaining.element + sizes[0])
            // Empty when sizes[0] is zero, so the notification then carries no thumbnails line.
            val formattedThumbnails = if (sizes[0] > 0) {
                " ${
                    main.getString(
                        R.string.thumbnails_files_deleted,
                        StorageScanner.formatSize(sizes[0]),
                        sizes[1].toString()
                    )
                }" + " + \n"
            } else ""

            main.tvLogStorageDetail.text = formattedBytes
            NotificationHelper.showCleanNotification(
                main.applicationContext,
                formattedBytes,
                formattedThumbnails,
                currentDate
            )
            main.hideOverlay()
            main.cleanIcon.startAnimation(main.cleanScaleInAnimation)
            main.openLeftDrawerIfNeeded()
        }

        main.storageCleaning = false
        main.sendStorageStatus()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
