/*
 * Three nullable RamItem slots, all null until set.
 */
package models

/**
 * One row of up to three closed processes.
 */
class ProcessGroup {
    var first: RamItem? = null
    var second: RamItem? = null
    var third: RamItem? = null
}
