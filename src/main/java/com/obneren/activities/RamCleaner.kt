package com.obneren.activities

import kotlinx.coroutines.delay

internal suspend fun cleanRam(result: Main.ResultHolder, main: Main) {
    try {
        result.before = main.buildProcessMemory()
        delay(100L)
        // before must be non-null here, or the exception skips the after snapshot.
        main.killOtherProcesses(result.before!!.processes)
        result.after = main.buildProcessMemory()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
