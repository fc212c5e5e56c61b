/*
 * Records the total cache size across packages in main.cleanedBytes before clearing caches, so a
 * later refresh can subtract what remains; then stores the clear result and the thumbnail
 * measurement.
 */
package com.obneren.activities

import app.device.StorageScanner
import kotlin.jvm.internal.Ref

internal fun loadStorageSize(
    main: Main,
    remaining: Ref.LongRef,
    sizes: Ref.ObjectRef<LongArray?>,
) {
    try {
        main.cleanedBytes = 0L
        val list = StorageScanner.getPackageStats()
        val size = list.size
        for (i in 0 until size) {
            main.cleanedBytes = main.cleanedBytes + list[i].cacheSize
        }
        remaining.element = StorageScanner.clearAppCaches(main.applicationContext)
        sizes.element = StorageScanner.measureThumbnails()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
