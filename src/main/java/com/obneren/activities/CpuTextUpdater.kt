/*
 * Shows the CPU value and process count, then reposts refreshCpuData 20 seconds later, giving a
 * recurring update.
 */
package com.obneren.activities

import android.os.Handler
import android.os.Looper
import com.obneren.R
import models.CpuStats
import kotlin.jvm.internal.Ref

internal fun updateCpuText(cpu: Ref.ObjectRef<CpuStats?>, main: Main) {
    val background = Runnable { main.refreshCpuData() }
    try {
        main.tvCpuValue.text = cpu.element?.let { it.displayValue().toString() }
            ?: main.getString(R.string.not_available)
        main.tvProcessValue.text = (main.processList()?.size ?: 0).toString()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // In finally, so the cycle goes on even when a view update throws.
        Handler(Looper.getMainLooper()).postDelayed(background, 20000L)
    }
}
