/*
 * Fills the RAM refs: used is total minus available, and percent is its share; e.g. total 4000 and
 * available 1000 give used 3000 and 75.0.
 */
package com.obneren.activities

import app.device.StorageMonitor
import kotlin.jvm.internal.Ref

internal fun loadRamSnapshot(
    main: Main,
    available: Ref.LongRef,
    used: Ref.LongRef,
    percent: Ref.DoubleRef,
) {
    try {
        available.element = StorageMonitor.getAvailableMemory(main.applicationContext)
        used.element = Main.totalRam - available.element
        percent.element = (used.element * 100.0) / Main.totalRam
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
