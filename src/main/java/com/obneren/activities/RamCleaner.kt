package com.obneren.activities

import kotlinx.coroutines.delay

internal suspend fun cleanRam(result: Main.ResultHolder, main: Main) {
    try {
        result.begin(Main.batteryIcon(main))
        delay(100L)
        // getResult() must be non-null here, or the exception skips end().
        Main.adManager(main, result.getResult()!!.getValue())
        result.end(Main.batteryIcon(main))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
