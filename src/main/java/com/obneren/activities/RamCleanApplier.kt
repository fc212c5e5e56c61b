package com.obneren.activities

/**
 * Forwards the holder unchanged to loadRamData.
 */
internal fun applyRamClean(main: Main, result: Main.ResultHolder) {
    main.loadRamData(result)
}
