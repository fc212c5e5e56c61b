package app.common

/**
 * Last battery values, filled by monitors.AdManager.
 */
class ScanHelper {
    /** Percent. */
    var level: Int = 0

    /** Whole degrees Celsius. */
    var temperature: Int = 0

    /** Millivolts. */
    var voltage: Int = 0
}
