/*
 * Backs a RecyclerView of File and DocumentFile rows, giving names that end in .apk the APK holder
 * and all other rows the plain one. Selection is a set of the row objects, matched by equals and
 * hashCode, plus a selectionMode flag, and every bind passes both to the holder. A delete touches
 * disk first, and a row leaves the list and the set only when its delete returns true.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import app.ui.files.ApkFileViewHolder
import app.ui.files.FileViewHolder
import com.obneren.R
import listeners.FileActionListener
import java.io.File

/**
 * A list of File or DocumentFile items with multi-selection. APK rows use their own holder.
 */
class FilesAdapter(items: ArrayList<Any>, private val listener: FileActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var data: ArrayList<Any> = items
    private val selected = HashSet<Any>()
    private var selectionMode = false

    /**
     * Returns the adapter's own list, not a copy, so changes made through it bypass the notify
     * calls.
     */
    val items: ArrayList<Any>
        get() = data

    fun setItems(list: ArrayList<Any>) {
        data = list
        notifyDataSetChanged()
    }

    /**
     * Leaving selection mode clears the selection.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
        if (!selectionMode) {
            selected.clear()
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the new selected count.
     */
    fun toggleSelection(position: Int): Int {
        // Removing first and adding only when nothing was removed toggles with one lookup: with a
        // and b selected, toggling a returns 1 and toggling it again returns 2.
        val item = data[position]
        if (!selected.remove(item)) {
            selected.add(item)
        }
        notifyItemChanged(position)
        return selected.size
    }

    fun selectAll(selectAll: Boolean) {
        if (selectAll) {
            selected.addAll(data)
        } else {
            selected.clear()
        }
        notifyDataSetChanged()
    }

    fun selectedCount(): Int = selected.size

    fun deleteFile(item: Any) {
        // Disk comes first, so a failed delete leaves the row and its selection alone. An item not
        // in the list gets index -1 and is only dropped from the set.
        if (delete(item)) {
            selected.remove(item)
            val position = data.indexOf(item)
            if (position >= 0) {
                data.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Rows whose delete failed stay listed.
     */
    fun deleteSelected() {
        // The iterator's own remove keeps the walk valid while rows drop out; removing from data
        // directly inside this loop would throw ConcurrentModificationException.
        val iterator = data.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item in selected && delete(item)) {
                selected.remove(item)
                iterator.remove()
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Anything other than a File or DocumentFile counts as a failed delete and is never removed.
     */
    private fun delete(item: Any): Boolean = when (item) {
        is File -> item.delete()
        is DocumentFile -> item.delete()
        else -> false
    }

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        val name = when (val item = data[position]) {
            is File -> item.name
            is DocumentFile -> item.name
            else -> null
        }
        // The match is case-sensitive and a DocumentFile name may be null, so GAME.APK and a
        // nameless document both get TYPE_FILE.
        return if (name != null && name.endsWith(".apk")) TYPE_APK else TYPE_FILE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_APK) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val v = inflater.inflate(R.layout.apk_file_item, parent, false)
            ApkFileViewHolder(v, listener, parent.context)
        } else {
            val v = inflater.inflate(R.layout.file_item, parent, false)
            FileViewHolder(v, listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        val isSelected = item in selected
        // The view type came from this same row's name, so an APK holder only meets .apk items. A
        // row of any other class binds nothing.
        when {
            holder is ApkFileViewHolder && item is File -> holder.bindFile(item, selectionMode, isSelected)
            holder is ApkFileViewHolder && item is DocumentFile -> holder.bindDocument(item, selectionMode, isSelected)
            holder is FileViewHolder && item is File -> holder.bindFile(item, selectionMode, isSelected)
            holder is FileViewHolder && item is DocumentFile -> holder.bindDocument(item, selectionMode, isSelected)
        }
    }

    companion object {
        const val TYPE_FILE: Int = 0
        const val TYPE_APK: Int = 1
    }
}
