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
 * headerHeight and cpuPercent.
 */
internal fun updateCacheSizeUi(
    main: Main,
    percent: Ref.DoubleRef,
    sizes: LongArray?,
    remaining: Ref.LongRef,
) {
    try {
        Thread(
            com.obneren.activities.CleanAnimator(
                Main.getRamPercent(main).toInt(),
                percent.element
            )
        ).start()

        main.ramTotal = percent.element
        // The result is truncated toward zero. For example, 200 with percent 42.5 gives 85.
        val clickCount = ((Main.ramRowLayout(main) * percent.element) / 100.0).toInt()
        MemoryBarAnimation(Main.getRamRowLayout(main)!!, clickCount).apply {
            duration = 400
            Main.getRamRowLayout(main)!!.startAnimation(this)
        }

        Main.refreshRamAfterClean(main)

        // The date, result text and notification appear only when sizes has exactly two entries:
        // bytes at index 0 and a count at index 1.
        if (sizes != null && sizes.size == 2) {
            val currentDate = " " + SimpleDateFormat(
                "yyyy-MM-dd hh:mm:ss",
                Locale.getDefault()
            ).format(Date())

            Main.getRamTitleView(main)!!.text = currentDate
            // The displayed total is remaining plus the thumbnail bytes in sizes[0].
            val formattedBytes = StorageScanner.formatSize(remaining.element + sizes[0])
            // The thumbnail line stays empty when sizes[0] is zero or negative.
            val formattedThumbnails = if (sizes[0] > 0) {
                " ${
                    main.getString(
                        R.string.thumbnails_files_deleted,
                        StorageScanner.formatSize(sizes[0]),
                        sizes[1].toString()
                    )
                }" + " + \n"
            } else ""

            Main.cleanRect(main)!!.text = formattedBytes
            NotificationHelper.showCleanNotification(
                main.applicationContext,
                formattedBytes,
                formattedThumbnails,
                currentDate
            )
            Main.ramCleaning(main)
            Main.getScreenWidth(main)!!.startAnimation(Main.cleanAdapter(main))
            Main.cleanedBytes(main)
        }

        Main.headerHeight(main, false)
        Main.cpuPercent(main)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
