/*
 * Callback for a tap on a group header, receiving that group.
 */
package listeners

import models.DuplicateGroup

interface DuplicateListener {
    fun onGroupClick(group: DuplicateGroup)
}
