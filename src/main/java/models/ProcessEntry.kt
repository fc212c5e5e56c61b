/*
 * Immutable name and pid, where ProcessLister fills the name from cmdline.
 */
package models

class ProcessEntry(val packageName: String, val pid: Int)
