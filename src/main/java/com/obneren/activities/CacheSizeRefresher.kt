/*
 * Recomputes storage after a clean: it waits for package stats, sets percent to used storage over
 * total, and sets remaining to bytes freed, main.cleanedBytes minus the new cache sum, plus
 * extraBytes.
 */
package com.obneren.activities

import app.device.StorageMonitor
import app.device.StorageScanner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun refreshCacheSize(
    percent: Ref.DoubleRef,
    main: Main,
    remaining: Ref.LongRef,
    extraBytes: Long,
) {
    try {
        var cacheSum = 0L
        var retryCount = 0
        var list = StorageScanner.getPackageStats()

        // retry until stats for every package are in, at most 5 times
        while (list.size < StorageScanner.packageCount) {
            // Gives up after five retries 500 ms apart and uses partial stats.
            if (retryCount >= 5) break
            retryCount++
            delay(500)
            list = StorageScanner.getPackageStats()
        }

        val size = list.size
        for (i in 0 until size) {
            cacheSum += list[i].cacheSize
        }

        val totalStorage = Main.totalStorage
        val availableStorage = StorageMonitor.getFreeStorage(main.applicationContext)
        val totalStorage1 = Main.totalStorage
        percent.element = (((totalStorage - availableStorage) * 100.0) / totalStorage1)

        val cleanTotal = main.cleanedBytes
        if (cleanTotal > 0L) {
            // E.g. 300 cleaned, 120 still cached gives 180; a cache sum above cleanedBytes gives
            // 0.
            remaining.element = if (cacheSum < main.cleanedBytes) (main.cleanedBytes - cacheSum) else 0L
            main.cleanedBytes = 0L
        }

        remaining.element += extraBytes
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
