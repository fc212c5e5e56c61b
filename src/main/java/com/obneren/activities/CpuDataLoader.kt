/*
 * Stores a fresh CPU reading in the shared ref for later display.
 */
package com.obneren.activities

import app.device.CpuUsageReader
import models.CpuStats
import kotlin.jvm.internal.Ref

internal fun loadCpuData(cpu: Ref.ObjectRef<CpuStats?>) {
    cpu.element = CpuUsageReader.readCpuStats()
}
