/*
 * One callback with no arguments; the listener reads the values from the shared helper instead of
 * receiving them.
 */
package listeners

/**
 * Told by monitors.AdManager each time new battery values are in StorageScanner.helper.
 */
interface AdListener {
    fun onUpdate()
}
