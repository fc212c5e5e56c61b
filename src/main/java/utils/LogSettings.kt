/*
 * Wraps one private SharedPreferences file holding an enabled flag, which defaults to 1, and two
 * line lists written by the clean-result paths and read back by index. Writes use apply, so they
 * are queued to disk but visible to reads in this process at once.
 */
package utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The log drawer's settings and the lines of the last storage and RAM cleans. Each line list is
 * stored as a count plus one key per line, so empty lines are kept.
 */
object LogSettings {
    private const val PREFS_NAME = "log_settings"
    private const val KEY_ENABLED = "enabled"
    private const val STORAGE = "storage_line"
    private const val RAM = "ram_line"

    @JvmStatic
    fun setEnabled(ctx: Context, value: Int) {
        prefs(ctx).edit().putInt(KEY_ENABLED, value).apply()
    }

    @JvmStatic
    fun getEnabled(ctx: Context): Int = prefs(ctx).getInt(KEY_ENABLED, 1)

    /** thumbnailsText, bytes, date; empty when nothing is stored. */
    @JvmStatic
    fun getStorageLines(ctx: Context): List<String?> = readLines(ctx, STORAGE)

    /** freedRam, time; empty when nothing is stored. */
    @JvmStatic
    fun getRamLines(ctx: Context): List<String?> = readLines(ctx, RAM)

    @JvmStatic
    fun setStorageLines(ctx: Context, thumbnailsText: String, bytes: String, date: String) {
        writeLines(ctx, STORAGE, listOf(thumbnailsText, bytes, date))
    }

    @JvmStatic
    fun setRamLines(ctx: Context, freedRam: String, time: String) {
        writeLines(ctx, RAM, listOf(freedRam, time))
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun writeLines(ctx: Context, key: String, lines: List<String>) {
        val editor = prefs(ctx).edit()
        // setRamLines("50 MB", "10:15") writes ram_line_count as 2, plus ram_line_0 and
        // ram_line_1. Keys past a shorter new count stay stored but are never read.
        editor.putInt("${key}_count", lines.size)
        lines.forEachIndexed { i, line -> editor.putString("${key}_$i", line) }
        editor.apply()
    }

    private fun readLines(ctx: Context, key: String): List<String?> {
        val prefs = prefs(ctx)
        val count = prefs.getInt("${key}_count", 0)
        // A missing key reads as null, hence List<String?>, and a missing count gives an empty
        // list.
        return (0 until count).map { prefs.getString("${key}_$it", null) }
    }
}
