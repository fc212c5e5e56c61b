/*
 * Pairs any row object with a checked flag that starts false.
 */
package models

/**
 * A File or DocumentFile row with its checked state.
 */
class FileItem(val file: Any?) {
    private var checked = false

    val isChecked: Boolean
        get() = checked

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }
}
