/*
 * Two mutable counters for a header row, both zero until set.
 */
package models

/**
 * Header of a group of files that share one size.
 */
class DuplicateGroup {
    var size: Long = 0
    var count: Int = 0
}
