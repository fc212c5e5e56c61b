/*
 * Scans external storage for files larger than 10 KiB and groups them by exact byte length,
 * keeping only lengths shared by two or more files. Each group is shown in a RecyclerView as a
 * header row followed by its files. Scans run on an IO coroutine scope: onCreate starts one, and
 * each change of sort order or extension filter starts another; the results are moved into fields
 * and views on the main thread. Two inner handlers route adapter events. A header tap asks the
 * adapter to compare hashes for that size, a file tap offers to delete the file or toggles its
 * check, and a long press enters selection mode. A single dialog field holds whichever dialog is
 * open, so any earlier one is dismissed before the next is shown.
 */
package com.obneren.activities

import app.ui.adapters.DuplicateFileAdapter
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obneren.R
import com.obneren.obneRenApp
import java.io.File
import java.util.Comparator
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.DuplicateListener
import listeners.FileActionListener
import listeners.LoadingDoneCallback
import models.DuplicateGroup
import app.device.StorageScanner

class DuplicatedFilesActivity : Activity() {

    private lateinit var loadingLayout: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Stays null until the first scan finishes, and every use goes through a safe call, so taps
     * before then do nothing.
     */
    private var fileAdapter: DuplicateFileAdapter? = null
    /**
     * This total and the count below describe the list now shown. getData replaces both at once,
     * and each successful delete lowers them.
     */
    private var totalSize: Long = 0
    private var duplicateCount: Int = 0
    /**
     * onCreate sets this to true before the first scan, so the first list is ordered largest size
     * first.
     */
    private var sortDescending: Boolean = false
    /**
     * Holds the upper-cased extension from a dialog cell's tag, without the dot; null means all
     * types. It also decides whether a scan rebuilds the extension list in StorageScanner.
     */
    private var extensionFilter: String? = null

    /**
     * Shared by the file-type dialog and the delete dialog; because it is lateinit, callers check
     * isInitialized before dismissing it when no dialog has been built yet.
     */
    private lateinit var dialog: AlertDialog

    // Cancelled in onDestroy, so a running scan stops with the screen.
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Each adapter that getData builds receives these same two handler instances.
     */
    private val scanResultHandler = ScanResultHandler()
    private val itemClickHandler = FileItemClickHandler()

    private lateinit var deleteSelectionLayout: RelativeLayout
    private lateinit var selectAllCheckBox: CheckBox
    private lateinit var deleteSelectionText: TextView
    private lateinit var descView: TextView
    private lateinit var sortSizeRadio: RadioButton
    private lateinit var extensionView: TextView

    private fun showFileTypeDialog() {
        if (::dialog.isInitialized) dialog.dismiss()
        val context: Context = this
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_file_types, null, false) as LinearLayout
        val tvDesc = view.findViewById<TextView>(R.id.tv_desc_file_types)
        tvDesc.setTypeface(obneRenApp.fontRegular)
        val glFileTypes = view.findViewById<GridLayout>(R.id.gl_file_types)
        // The "all" cell has no tag, so it gets its own listener that clears the filter instead of
        // reading a tag.
        var layout = inflater.inflate(R.layout.item_file_type, null, false) as TextView
        layout.text = getString(R.string.type_all)
        layout.setOnClickListener { onAllTypesSelected(it) }

        // Every cell uses one shared params object, giving a 64dp square with 6dp margins on all
        // sides.
        val sizePx = StorageScanner.dpToPx(64)
        val layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
        val marginPx = StorageScanner.dpToPx(6)
        layoutParams.setMargins(marginPx, marginPx, marginPx, marginPx)
        layoutParams.gravity = android.view.Gravity.CENTER

        glFileTypes.addView(layout, layoutParams)

        // The extensions offered here are the ones collected by the most recent scan that ran
        // without a filter.
        for (ext in StorageScanner.getExtensions()) {
            layout = inflater.inflate(R.layout.item_file_type, null, false) as TextView
            layout.text = ext.uppercase()
            // The tag is what onFileTypeSelected reads; it is upper-cased, but the scan compares
            // names ignoring case.
            layout.setTag(ext.uppercase())
            layout.setOnClickListener { onFileTypeSelected(it) }
            glFileTypes.addView(layout, layoutParams)
        }
        builder.setView(view)
        builder.setCancelable(true)
        dialog = builder.create()
        if (!isFinishing) dialog.show()
    }

    private fun onFileTypeSelected(v: View) {
        this.extensionView.text = v.tag as String
        // A filtered scan keeps the stored extension list, so the dialog still offers every type
        // afterwards.
        this.extensionFilter = v.tag as String
        this.dialog.dismiss()
        scope.launch { getData() }
    }

    private fun onAllTypesSelected(v: View) {
        this.extensionView.text = getString(R.string.type_all)
        this.extensionFilter = null
        this.dialog.dismiss()
        scope.launch { getData() }
    }

    /**
     * The item is either a File or a DocumentFile, whichever the click handler received. The
     * dialog is not cancelable, so only Ok or Cancel closes it.
     */
    private fun showDeleteConfirmation(item: Any, msg: String) {
        if (::dialog.isInitialized) this.dialog.dismiss()

        val context: Context = this
        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_item_clicked, null, false)

        val tvMsg = view.findViewById<TextView>(R.id.tv_msg)
        tvMsg.setTypeface(obneRenApp.fontRegular)
        tvMsg.text = msg

        val tvOk = view.findViewById<TextView>(R.id.tv_ok)
        tvOk.setTypeface(obneRenApp.fontBold)
        tvOk.setOnClickListener { onDeleteConfirmed(item, it) }

        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setTypeface(obneRenApp.fontBold)
        tvCancel.setOnClickListener { onDeleteCancelled(it) }

        builder.setView(view)
        builder.setCancelable(false)
        this.dialog = builder.create()
        if (!isFinishing) this.dialog.show()
    }

    /**
     * A positive size returned by the adapter counts as a deletion. For example, a total of 30720
     * bytes across 3 files, after deleting a 10240-byte file, becomes 20480 bytes across 2 files.
     * A zero return leaves the totals as they are.
     */
    private fun onDeleteConfirmed(item: Any, v: View) {
        fileAdapter?.let {
            val deletedSize = it.deleteItem(item)
            if (deletedSize > 0) {
                totalSize -= deletedSize
                duplicateCount--
                descView.text = getString(R.string.title_x_duplicated_files, duplicateCount.toString(), StorageScanner.formatSize(totalSize))
            }
        }
        this.dialog.dismiss()
    }

    private fun onDeleteCancelled(v: View) {
        this.dialog.dismiss()
    }

    /**
     * deleteChecked yields one size per removed file, so sizes [12288, 20480] lower the total by
     * 32768 and the count by 2. Selection mode is left even when there is no adapter.
     */
    private fun deleteSelected() {
        fileAdapter?.deleteChecked()?.let {
            totalSize -= it.sum()
            duplicateCount -= it.size
            descView.text = getString(R.string.title_x_duplicated_files, duplicateCount.toString(), StorageScanner.formatSize(totalSize))
        }
        setSelectionMode(false)
    }

    /**
     * Walks the tree recursively and skips any entry whose name starts with a dot, including whole
     * hidden folders. It keeps only files strictly larger than 10 * 1024 = 10240 bytes, so a file
     * of exactly 10240 bytes is left out.
     */
    private fun collectDocumentFiles(grouped: MutableMap<Long, ArrayList<Any>>, dir: DocumentFile) {
        val files = dir.listFiles()

        for (file in files) {
            if (file.name!!.startsWith(".")) continue

            if (file.isDirectory) {
                collectDocumentFiles(grouped, file)
            } else if (file.length() > 10 * 1024) {

                // The filter matches the suffix "." plus the extension, ignoring case, so the
                // filter MP4 matches clip.mp4.
                if (extensionFilter != null && !file.name!!.endsWith(".$extensionFilter", ignoreCase = true)) {
                    continue
                }

                val size = file.length()
                // getOrPut safely fetches existing or creates a new ArrayList
                grouped.getOrPut(size) { ArrayList() }.add(file)
            }
        }
    }

    private fun collectFiles(grouped: MutableMap<Long, ArrayList<Any>>, dir: File) {
        // listFiles returns null for a folder that cannot be listed, and that whole subtree is
        // then skipped.
        val files = dir.listFiles() ?: return

        for (file in files) {
            if (file.name.startsWith(".")) continue

            if (file.isDirectory) {
                collectFiles(grouped, file)
            } else if (file.length() > 10 * 1024) {

                if (extensionFilter != null && !file.name.endsWith(".$extensionFilter", ignoreCase = true)) {
                    continue
                }

                val size = file.length()
                grouped.getOrPut(size) { ArrayList() }.add(file)
            }
        }
    }

    /**
     * Rescans storage and rebuilds the whole list; totals start at 0 in locals of this scan and
     * replace the shown ones at the end, so two scans running at once can't mix their counts.
     * Files are grouped by exact byte size only, so a group holds files that share a size, not
     * necessarily the same content.
     */
    private suspend fun getData() = withContext(Dispatchers.IO) {
        // These locals shadow the fields on purpose, so a scan builds its own totals and only
        // copies them into the fields at the end.
        var totalSize = 0L
        var duplicateCount = 0

        // Only an unfiltered scan clears the extension list, and the find methods refill it from
        // the files that end up in duplicate groups.
        if (this@DuplicatedFilesActivity.extensionFilter == null) {
            StorageScanner.setExtensions(ArrayList())
        }

        // From Android Q onward the walk goes through DocumentFile wrappers of the same root;
        // older versions use java.io.File directly.
        val groupedFiles: Map<Long, ArrayList<Any>> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findDocumentDuplicates()
        } else {
            findFileDuplicates()
        }

        val list = ArrayList<Any>()
        // The list alternates headers and members. For example, {4096: [a, b], 20480: [c, d, e]}
        // sorted descending gives [G(20480, 3), c, d, e, G(4096, 2), a, b], with a count of 5 and
        // a total of 3 * 20480 + 2 * 4096 = 69632.
        if (groupedFiles.isNotEmpty()) {
            val sortedEntries = if (sortDescending) groupedFiles.entries.sortedWith(DescendingSizeComparator())
            else groupedFiles.entries.sortedWith(AscendingSizeComparator())

            for (entry in sortedEntries) {
                val group = DuplicateGroup()
                group.size = entry.key
                list.add(group)

                var count = 0
                // count ends equal to the group's list size, and every member adds the group's
                // byte length to the total.
                for (docFile in entry.value) {
                    count++
                    duplicateCount++
                    list.add(docFile)
                    totalSize += entry.key
                }
                group.count = count
            }
        }

        // Views may only be touched on the main thread. Entering this context also checks for
        // cancellation, so after onDestroy cancels the scope the views are not updated.
        withContext(Dispatchers.Main) {
            this@DuplicatedFilesActivity.totalSize = totalSize
            this@DuplicatedFilesActivity.duplicateCount = duplicateCount
            descView.text = getString(R.string.title_x_duplicated_files, duplicateCount.toString(), StorageScanner.formatSize(totalSize))
            // Every scan builds a new adapter over the new list rather than changing the old one.
            fileAdapter = DuplicateFileAdapter(list, scanResultHandler, applicationContext, itemClickHandler)
            recyclerView.adapter = fileAdapter
            loadingLayout.visibility = View.GONE
        }
    }

    private fun findFileDuplicates(): Map<Long, ArrayList<Any>> {
        val initialGroups = LinkedHashMap<Long, ArrayList<Any>>()
        val rootDir = Environment.getExternalStorageDirectory()

        collectFiles(initialGroups, rootDir)

        // Filter out sizes that only have 1 file
        val duplicateGroups = LinkedHashMap<Long, ArrayList<Any>>()
        // Sizes seen only once are dropped here, so a lone file never reaches the screen.
        for ((size, files) in initialGroups) {
            if (files.size > 1) {
                duplicateGroups[size] = files
                // If building the file type list
                if (extensionFilter == null) {
                    for (f in files) {
                        // Extensions come only from files in duplicate groups, so the type dialog
                        // never lists a type that has no duplicates.
                        if (f is File) StorageScanner.addExtension(f.name)
                    }
                }
            }
        }
        return duplicateGroups
    }

    private fun findDocumentDuplicates(): Map<Long, ArrayList<Any>> {
        val initialGroups = LinkedHashMap<Long, ArrayList<Any>>()
        val rootDir = DocumentFile.fromFile(Environment.getExternalStorageDirectory())

        collectDocumentFiles(initialGroups, rootDir)

        val duplicateGroups = LinkedHashMap<Long, ArrayList<Any>>()
        for ((size, files) in initialGroups) {
            if (files.size > 1) {
                duplicateGroups[size] = files
                if (extensionFilter == null) {
                    for (f in files) {
                        if (f is DocumentFile) StorageScanner.addExtension(f.name!!)
                    }
                }
            }
        }
        return duplicateGroups
    }

    /**
     * The loading overlay stays up from the header tap until checkMd5 reports onDone.
     */
    inner class ScanResultHandler : DuplicateListener {
        override fun onGroupClick(value: DuplicateGroup) {
            loadingLayout.visibility = View.VISIBLE
            fileAdapter?.checkMd5(value.size, object : LoadingDoneCallback {
                override fun onDone() {
                    loadingLayout.visibility = View.GONE
                }
            })
        }
    }

    inner class FileItemClickHandler : FileActionListener {
        override fun onDocumentClick(documentFile: DocumentFile, position: Int) {
            // In selection mode a tap toggles the item, and toggleItem's return is shown as the
            // number of files checked.
            if (isSelectionActive()) {
                val checkedCount = fileAdapter?.toggleItem(position)
                deleteSelectionText.text = getString(R.string.msg_delete_x_files, checkedCount.toString())
            } else {
                val msg = getString(R.string.msg_delete_file, documentFile.name)
                showDeleteConfirmation(documentFile, msg)
            }
        }

        override fun onFileClick(file: File, position: Int) {
            if (isSelectionActive()) {
                val checkedCount = fileAdapter?.toggleItem(position)
                deleteSelectionText.text = getString(R.string.msg_delete_x_files, checkedCount.toString())
            } else {
                val msg = getString(R.string.msg_delete_file, file.name)
                showDeleteConfirmation(file, msg)
            }
        }

        /**
         * A long press enters selection mode and checks the pressed item at once. Returning true
         * consumes the event, so no click follows it.
         */
        override fun onDocumentLongClick(documentFile: DocumentFile, position: Int): Boolean {
            setSelectionMode(true)
            val checkedCount = fileAdapter?.toggleItem(position)
            deleteSelectionText.text = getString(R.string.msg_delete_x_files, checkedCount.toString())
            return true
        }

        override fun onFileLongClick(file: File, position: Int): Boolean {
            setSelectionMode(true)
            val checkedCount = fileAdapter?.toggleItem(position)
            deleteSelectionText.text = getString(R.string.msg_delete_x_files, checkedCount.toString())
            return true
        }
    }

    /**
     * Selection mode has no flag of its own; it is read from the select-all checkbox, which
     * setSelectionMode shows and hides.
     */
    private fun isSelectionActive(): Boolean {
        return selectAllCheckBox.visibility == View.VISIBLE
    }

    private fun onBackClick(v: View) {
        onBackPressed()
    }

    /**
     * Clicks landing on the overlay are consumed here, so rows underneath cannot be tapped during
     * loading.
     */
    private fun onLoadingClick(v: View) {
        // Consume click so it doesn't pass through to the views underneath
    }

    private fun onCancelSelectionClick(v: View) {
        setSelectionMode(false)
    }

    private fun onSelectAllChanged(buttonView: CompoundButton, isChecked: Boolean) {
        fileAdapter?.setAllChecked(isChecked)
        deleteSelectionText.text = getString(R.string.msg_delete_x_files, fileAdapter?.getCheckedCount().toString())
    }

    private fun onDeleteSelectionClick(v: View) {
        deleteSelected()
    }

    /**
     * The dialog opens only when more than one extension is recorded.
     */
    private fun onExtensionClick(v: View) {
        if (StorageScanner.getExtensions().size > 1) {
            showFileTypeDialog()
        }
    }

    /**
     * Changing the order starts a full new storage scan rather than reordering the current list.
     */
    private fun onSortSizeClick(v: View) {
        sortDescending = !sortDescending
        if (sortDescending) {
            sortSizeRadio.setBackgroundResource(R.drawable.selector_bg_sort_size_desc)
        } else {
            sortSizeRadio.setBackgroundResource(R.drawable.selector_bg_sort_size_asc)
        }
        scope.launch { getData() }
    }

    private fun setSelectionMode(enabled: Boolean) {
        fileAdapter?.setSelectionMode(enabled)
        if (enabled) {
            selectAllCheckBox.visibility = View.VISIBLE
            deleteSelectionLayout.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the checkbox's space in the toolbar, while the delete bar is removed
            // with GONE.
            selectAllCheckBox.visibility = View.INVISIBLE
            deleteSelectionLayout.visibility = View.GONE
        }
    }

    /**
     * Runs on every finish, including back presses, so the exit always uses this fade and slide.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.abc_fade_in, R.anim.left_to_right_out)
    }

    /**
     * When selection mode is active, back first leaves that mode instead of closing the screen.
     */
    override fun onBackPressed() {
        if (isSelectionActive()) {
            setSelectionMode(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.files_activity)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClick(it) }

        loadingLayout = findViewById(R.id.rl_loading)
        loadingLayout.setOnClickListener { onLoadingClick(it) }
        // The overlay shows from the start until the first scan hides it.
        loadingLayout.visibility = View.VISIBLE

        deleteSelectionLayout = findViewById(R.id.rl_toolbar_delete_selection)
        deleteSelectionLayout.visibility = View.GONE

        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener { onCancelSelectionClick(it) }

        selectAllCheckBox = findViewById(R.id.cb_select_all_files)
        selectAllCheckBox.setOnCheckedChangeListener { buttonView, isChecked -> onSelectAllChanged(buttonView, isChecked) }

        deleteSelectionText = findViewById(R.id.tv_delete_selection)
        deleteSelectionText.typeface = obneRenApp.fontMedium
        deleteSelectionText.setOnClickListener { onDeleteSelectionClick(it) }

        findViewById<TextView>(R.id.tv_type).typeface = obneRenApp.fontBold

        extensionView = findViewById(R.id.tv_extension)
        extensionView.typeface = obneRenApp.fontBold
        extensionView.setOnClickListener { onExtensionClick(it) }

        descView = findViewById(R.id.tv_desc_files)
        descView.typeface = obneRenApp.fontMedium
        descView.text = getString(R.string.title_duplicated_files)

        recyclerView = findViewById(R.id.rv_files)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()

        // The name sort is hidden, so size is the only order offered.
        findViewById<RadioButton>(R.id.rb_sort_name).visibility = View.GONE

        sortSizeRadio = findViewById(R.id.rb_sort_size)
        sortSizeRadio.setOnClickListener { onSortSizeClick(it) }
        sortDescending = true
        sortSizeRadio.isChecked = true

        scope.launch { getData() }
    }

    override fun onDestroy() {
        // Cancelling the scope before teardown keeps the main-thread part of a pending scan from
        // reaching the destroyed views.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Keys are unique map keys, so the comparison never sees a tie.
     */
    class AscendingSizeComparator : Comparator<Map.Entry<Long, ArrayList<Any>>> {
        override fun compare(o1: Map.Entry<Long, ArrayList<Any>>, o2: Map.Entry<Long, ArrayList<Any>>): Int {
            return o1.key.compareTo(o2.key)
        }
    }

    class DescendingSizeComparator : Comparator<Map.Entry<Long, ArrayList<Any>>> {
        override fun compare(o1: Map.Entry<Long, ArrayList<Any>>, o2: Map.Entry<Long, ArrayList<Any>>): Int {
            return o2.key.compareTo(o1.key)
        }
    }

    companion object {}
}
