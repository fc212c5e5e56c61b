/*
 * Mutable row model: name and icon stay null and size stays zero until set.
 */
package models

import android.graphics.drawable.Drawable

/**
 * A closed process as shown in the list: label, freed bytes and icon.
 */
class RamItem {
    var name: String? = null
    var size: Long = 0
    var icon: Drawable? = null
}
