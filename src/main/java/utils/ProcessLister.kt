/*
 * Walks /proc once per call and returns a new list of pid and command-name pairs, skipping entries
 * that vanish or cannot be read.
 */
package utils

import models.ProcessEntry
import java.io.File
import java.io.FileInputStream

/**
 * Lists running processes from /proc, named by their cmdline.
 */
object ProcessLister {
    @JvmStatic
    fun list(): List<ProcessEntry> {
        val result = ArrayList<ProcessEntry>()
        val dirs = File("/proc").listFiles() ?: return result
        for (dir in dirs) {
            // Non-numeric entries such as self are not processes.
            val pid = dir.name.toIntOrNull() ?: continue
            if (!dir.isDirectory) {
                continue
            }
            // cmdline is NUL-separated and reports length 0, so it is read to the end.
            val name = try {
                // Only the text before the first NUL counts, which is the program name without its
                // arguments.
                FileInputStream(File(dir, "cmdline")).use { String(it.readBytes()) }
                    .substringBefore('\u0000').trim()
            } catch (e: Exception) {
                continue
            }
            // Kernel threads have an empty cmdline and are left out.
            if (name.isNotEmpty()) {
                result.add(ProcessEntry(name, pid))
            }
        }
        return result
    }
}
