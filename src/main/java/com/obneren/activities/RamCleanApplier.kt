package com.obneren.activities

/**
 * Forwards the holder unchanged to storageCleaning.
 */
internal fun applyRamClean(main: Main, result: Main.ResultHolder) {
    main.storageCleaning(result)
}
