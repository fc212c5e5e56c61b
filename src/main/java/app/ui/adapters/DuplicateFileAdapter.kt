/*
 * Backs a RecyclerView of duplicate files, where DuplicateGroup headers are each followed by their
 * files wrapped in FileItem. Rows come in three view types: headers, File rows and DocumentFile
 * rows, and the two file types share FileViewHolder. In selection mode, toggleItem and
 * setAllChecked set the check flags kept on each FileItem, and deleteChecked removes the checked
 * files from disk and from the list. checkMd5 hashes one group's files on an IO coroutine, caches
 * each hash in StorageScanner.fileNames, then repaints those rows and calls back on the main
 * thread.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import app.device.StorageScanner
import listeners.DuplicateListener
import listeners.FileActionListener
import listeners.LoadingDoneCallback
import models.DuplicateGroup
import models.FileItem
import app.ui.files.ChecksumHeaderViewHolder
import app.ui.files.FileViewHolder
import com.obneren.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class DuplicateFileAdapter(
    datos: ArrayList<Any>, private val listener: DuplicateListener,
    private val context: Context, private val fileClickListener: FileActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This holds a mix of DuplicateGroup headers and FileItem rows, in the order they are shown.
     */
    private var items: ArrayList<Any>
    /**
     * This flag is passed to every file row at bind time so it can show or hide its check state.
     */
    private var selectionMode = false

    init {
        items = ArrayList()
        // Every entry that is not a DuplicateGroup is wrapped, so later code only needs to test
        // for FileItem or DuplicateGroup.
        for (i in datos) {
            if (i is DuplicateGroup) {
                items.add(i)
            } else {
                items.add(FileItem(i))
            }
        }
    }

    /**
     * Only File and DocumentFile are deleted; any other item returns 0 and leaves the list
     * unchanged.
     */
    fun deleteItem(item: Any): Long {
        var deleteSucess = false
        var fileSize: Long = 0
        if (item is File) {
            fileSize = item.length()
            deleteSucess = item.delete()
        } else if (item is DocumentFile) {
            fileSize = item.length()
            deleteSucess = item.delete()
        }

        if (deleteSucess) {
            // The row is found by equality with its file, and only the first match is removed.
            val position = items.indexOfFirst { it is FileItem && it.file == item }
            if (position >= 0) {
                items.removeAt(position)
            }
            notifyDataSetChanged()
        }
        // The length is read before the delete, so the value is returned whether or not the delete
        // succeeded.
        return fileSize
    }

    /**
     * Rebuilds the list keeping headers, unchecked rows and checked rows whose delete failed. A
     * failed delete leaves the row shown and still checked. Returns the sizes of the deleted
     * files, read before each delete.
     */
    fun deleteChecked(): ArrayList<Long> {
        val list = ArrayList<Any>()
        val deletedSizes = ArrayList<Long>()
        for (item in items) {
            if (item is FileItem) {
                val file: Any? = item.file
                if (item.isChecked) {
                    if (file is File) {
                        val size = file.length()
                        if (file.delete()) {
                            deletedSizes.add(size)
                            // continue skips list.add, so the deleted file's row is left out of
                            // the rebuilt list.
                            continue
                        }
                    } else if (file is DocumentFile) {
                        val size = file.length()
                        if (file.delete()) {
                            deletedSizes.add(size)
                            continue
                        }
                    } else {
                        // Checked entries of any other kind are dropped as well
                        continue
                    }

                }
            }
            // Headers reach this line too, so a group header stays even after all of its files are
            // deleted.
            list.add(item)
        }
        items = list
        notifyDataSetChanged()
        return deletedSizes
    }

    /**
     * Headers have no check flag, so only FileItem rows are counted.
     */
    fun getCheckedCount(): Int {
        var checkedCount = 0
        for (item in items) {
            if (item is FileItem) {
                if (item.isChecked) {
                    checkedCount++
                }
            }
        }
        return checkedCount
    }

    /**
     * No notify is sent here, so each caller refreshes the views itself.
     */
    private fun applyChecked(isChecked: Boolean) {
        for (item in items) {
            if (item is FileItem) {
                item.setChecked(isChecked)
            }
        }
    }

    fun setAllChecked(isChecked: Boolean) {
        applyChecked(isChecked)
        notifyDataSetChanged()
    }


    /**
     * A tap on a header changes nothing but still returns the current checked count.
     */
    fun toggleItem(position: Int): Int {
        if (items[position] is FileItem) {
            var item = items[position] as FileItem

            item.setChecked(!item.isChecked)
            items[position] = item

            notifyItemChanged(position)
        }

        return getCheckedCount()
    }

    /**
     * Leaving selection mode clears every check, so no stale selection remains when it is turned
     * on again.
     */
    fun setSelectionMode(isSectionModeActive: Boolean) {
        selectionMode = isSectionModeActive
        if(!selectionMode) {
            applyChecked(false)
        }
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return items.size
    }


    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        return when {
            // A FileItem wrapping any other kind of object falls through to TYPE_FILE_FS.
            item is FileItem && item.file is File -> TYPE_FILE_FS
            item is FileItem && item.file is DocumentFile -> TYPE_FILE_DOC
            item is DuplicateGroup -> TYPE_HEADER
            else -> TYPE_FILE_FS
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when {
            // Each bind passes the row's check flag and the adapter-wide selection mode, because a
            // recycled holder may still show another row's state.
            holder is FileViewHolder && item is FileItem && item.file is File -> holder.bindFile(
                item.file,
                selectionMode,
                item.isChecked
            )
            holder is FileViewHolder && item is FileItem && item.file is DocumentFile -> holder.bindDocument(
                item.file, selectionMode, item.isChecked
            )
            holder is ChecksumHeaderViewHolder -> holder.bind(items[position] as DuplicateGroup)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Headers get ChecksumHeaderViewHolder with the duplicate listener, and both file types
        // share one layout.
        if (viewType == TYPE_HEADER) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.duplicate_header_file_item, parent, false)
            return ChecksumHeaderViewHolder(v, listener)
        } else {
            val v: View =
                LayoutInflater.from(parent.context).inflate(R.layout.file_item, parent, false)
            return FileViewHolder(v, fileClickListener)
        }
    }


    // Computes the MD5 of every file listed under the matching group header,
    // then refreshes those rows on the main thread.
    private suspend fun checkMd5Suspend(
        groupSize: Long,
        md5CheckerListener: LoadingDoneCallback,
        rows: List<Any>
    ) = withContext(Dispatchers.IO) {
        // Rows are skipped until the header whose size equals groupSize. Counting then stops at the
        // next header, so only that group's files are hashed.
        var headerPosition = -1
        // This counts the file rows after the header, which is how many rows are repainted.
        var repaintFrom = 0
        var headerFound = false

        for ((index, item) in rows.withIndex()) {
            if (!headerFound) {
                if (item is DuplicateGroup && item.size == groupSize) {
                    headerPosition = index
                    headerFound = true
                }
                continue
            }
            when (item) {
                is FileItem -> {
                    when (val file = item.file) {
                        is File -> {
                            // The cache is keyed by absolute path for File and by the uri string
                            // for DocumentFile, so a file hashed before is not read again.
                            if (file.absolutePath !in StorageScanner.fileNames) {
                                val md5 = StorageScanner.computeMd5(file.absolutePath)
                                // A null hash is not stored, so that file is tried again on the
                                // next call.
                                if (md5 != null) {
                                    StorageScanner.fileNames[file.absolutePath] = md5
                                }
                            }
                            // A row is counted even when its hash was already cached, so it is
                            // still repainted.
                            repaintFrom++
                        }
                        is DocumentFile -> {
                            if (file.uri.toString() !in StorageScanner.fileNames) {
                                val md5 = StorageScanner.md5OfDocument(file, context)
                                if (md5 != null) {
                                    StorageScanner.fileNames[file.uri.toString()] = md5
                                }
                            }
                            repaintFrom++
                        }
                    }
                }
                is DuplicateGroup -> break
            }
        }

        withContext(Dispatchers.Main) {
            // If no header has this size, nothing is repainted but the callback still runs.
            if (headerPosition > -1) {
                // Rows deleted meanwhile move the header, so its position is looked up again.
                notifyItemRangeChanged(items.indexOf(rows[headerPosition]) + 1, repaintFrom)
            }
            // For example, a header found at index 4 with three files repaints rows 5 to 7 and
            // then calls onDone.
            md5CheckerListener.onDone()
        }
    }

    fun checkMd5(
        groupSize: Long,
        md5CheckerListener: LoadingDoneCallback
    ) {
        // Starts in a new IO scope and returns at once. The result is reported only through
        // md5CheckerListener. The hashing walks a copy, so deletes on the main thread can't
        // change the list under it.
        val rows = ArrayList(items)
        // The scope is not tied to any lifecycle, so the work keeps running after the view that
        // started it is gone.
        CoroutineScope(Dispatchers.IO).launch {
            checkMd5Suspend(groupSize, md5CheckerListener, rows)
        }
    }

    companion object {
        /**
         * The view types are returned by getItemViewType and compared in onCreateViewHolder.
         */
        const val TYPE_FILE_FS: Int = 0
        const val TYPE_FILE_DOC: Int = 1
        const val TYPE_HEADER: Int = 2
    }
}
