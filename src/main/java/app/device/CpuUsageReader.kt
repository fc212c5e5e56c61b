/*
 * Reads CPU usage by running the top command once and parsing its summary line into a CpuStats
 * object. readCpuStats calls runTopForUser, which returns the first output line beginning with
 * "User", or an empty string. readCpuStats then splits that line into comma-separated fields and
 * stores each recognised percentage. Errors in either step are printed and swallowed, so the
 * caller always gets a CpuStats, possibly only partly filled.
 */
package app.device

import models.CpuStats
import java.io.BufferedReader
import java.io.InputStreamReader

object CpuUsageReader {

    // Parses a summary line of "top" such as "User 5%, System 3%, IOW 0%, IRQ 0%"
    @JvmStatic
    fun readCpuStats(): CpuStats {
        // This object is returned as-is if parsing fails part-way, so fields not yet set keep
        // their initial values.
        var cpuStats: CpuStats = CpuStats()
        try {
            var topLine = runTopForUser()
            // An empty topLine splits to a single empty token, which has one item and is skipped.
            var tokens = topLine.split(Regex(", +")).toTypedArray()
            for (str : String in tokens) {
                var items = str.split(Regex(" +")).toTypedArray()
                if (items.size == 2) {
                    // Drops the trailing "%", so "5%" becomes "5".
                    var title = items[1].substring(0, items[1].length-1)
                    // A non-numeric value throws here, and the catch below abandons all remaining
                    // fields.
                    var percent = Integer.parseInt(title)
                    if (str.startsWith("User")) {
                        cpuStats.setUserPercent(percent)
                    } else if (str.startsWith("System")) {
                        cpuStats.setSystemPercent(percent)
                    } else if (str.startsWith("IOW")) {
                        cpuStats.setIowPercent(percent)
                    } else if (str.startsWith("IRQ")) {
                        cpuStats.setIrqPercent(percent)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cpuStats
    }

    private fun runTopForUser(): String {
        var result = ""
        try {
            var line: String?
            var process = Runtime.getRuntime().exec("top -m 1 -d 1 -n 1")
            val reade = BufferedReader(InputStreamReader(process.inputStream))
            while (true) {
                line = reade.readLine()
                if (line == null) {
                    break
                }
                // Reading stops at the first "User" line and the rest of the output is left
                // unread.
                if (line.startsWith("User")) {
                    result = line
                    break
                }
            }
            reade.close()
            process.waitFor()
        } catch (e : Exception) {
            e.printStackTrace()
        }
        return result
    }
}
