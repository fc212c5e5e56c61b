/*
 * Lists files found on device storage for one of five content categories (large files, downloads,
 * sent WhatsApp files, APKs, OBB files). Users can sort the list by name or size, filter it by
 * extension, and delete files one at a time or as a multi-selection. onCreate reads the category
 * from the intent, binds the views, then launches getData, which scans storage, sorts, filters and
 * installs a new FilesAdapter on the main thread. The sort buttons reorder the adapter's current
 * items through sortData, and item taps arrive through the inner FileItemListener. The flag
 * descending, the checked sort button and the text of tvExtension are shared state read by
 * getData, sortData and filterByExtension.
 */
package com.obneren.activities

import adapters.FilesAdapter
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listeners.FileActionListener
import app.device.StorageScanner

class FilesActivity : Activity() {
    /**
     * One listener instance is handed to every FilesAdapter that getData creates, so clicks from
     * any reload reach the same handlers.
     */
    private val listener = FileItemListener()
    // Cancelled in onDestroy, so a running scan stops with the screen.
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Stays 0 (the large-files category) when the extra is missing; a value outside 0..4 leaves
     * the description unset and makes getData return an empty list.
     */
    private var contentType: Int = 0

    private lateinit var rvBigFiles: RecyclerView
    private lateinit var tvExtension: TextView
    private lateinit var tvDeleteSelection: TextView
    private lateinit var rlLoading: RelativeLayout
    private lateinit var rlToolbarDeleteSelection: RelativeLayout
    private lateinit var rbSortAlphabetical: RadioButton
    private lateinit var rbSortSize: RadioButton
    private lateinit var cbSelectAll: CheckBox

    private var dialog: AlertDialog? = null
    private var adapter: FilesAdapter? = null
    /**
     * One flag is shared by both sort buttons, so every press of either flips it. Starting from
     * size descending, a press on the name button gives name ascending, and a later press on size
     * flips it back to descending.
     */
    private var descending: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.files_activity)

        // Recuperamos el tipo de contenido
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey("content_type")) {
                contentType = extras.getInt("content_type")
            }
        }

        // TOP TOOLBAR
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        rlLoading = findViewById(R.id.rl_loading)
        // An empty click listener makes the loading overlay clickable, so it consumes taps and the
        // list underneath cannot be touched while a scan runs.
        rlLoading.setOnClickListener { }

        // TOP DELETE TOOLBAR
        rlToolbarDeleteSelection = findViewById(R.id.rl_toolbar_delete_selection)
        // Hidden until setSelectionMode(true) is called from a long press.
        rlToolbarDeleteSelection.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
            setSelectionMode(false)
        }

        // FILE TYPES
        findViewById<TextView>(R.id.tv_type).typeface = obneRenApp.typefaceButton
        tvExtension = findViewById(R.id.tv_extension)
        tvExtension.typeface = obneRenApp.typefaceButton
        tvExtension.setOnClickListener {
            // The picker opens only when StorageScanner.extensions holds more than one entry;
            // otherwise a tap on the label does nothing.
            if (StorageScanner.extensions.size > 1) {
                createAlertDialogFileTypes()
            }
        }

        // ORDERING
        rbSortAlphabetical = findViewById(R.id.rb_sort_name)
        rbSortAlphabetical.setOnClickListener {
            // Flips the shared direction before choosing the arrow drawable, so the background
            // always shows the order that sortData is about to apply.
            descending = !descending
            if (descending) {
                rbSortAlphabetical.setBackgroundResource(R.drawable.selector_bg_sort_name_desc)
            } else {
                rbSortAlphabetical.setBackgroundResource(R.drawable.selector_bg_sort_name_asc)
            }
            // Only reorders the items already in the adapter; storage is not scanned again.
            scope.launch {
                // Ordenamos los datos con el nuevo criterio
                sortData()
            }
        }
        rbSortSize = findViewById(R.id.rb_sort_size)
        rbSortSize.setOnClickListener {
            descending = !descending
            if (descending) {
                rbSortSize.setBackgroundResource(R.drawable.selector_bg_sort_size_desc)
            } else {
                rbSortSize.setBackgroundResource(R.drawable.selector_bg_sort_size_asc)
            }
            scope.launch {
                // Ordenamos los datos con el nuevo criterio
                sortData()
            }
        }

        // DESCRIPTION
        val tvDescFiles = findViewById<TextView>(R.id.tv_desc_files)
        tvDescFiles.typeface = obneRenApp.typefaceDescription
        when (contentType) {
            0 -> {
                // The formatted value is inserted into the description text for the large-files
                // category.
                val minSize = StorageScanner.formatSize(50000000L)
                tvDescFiles.text = getString(R.string.large_files_greater_than_x, minSize)
            }
            1 -> {
                tvDescFiles.text = getString(R.string.title_downloaded_files)
            }
            2 -> {
                tvDescFiles.text = getString(R.string.title_sent_whatsapp_files)
            }
            3 -> {
                tvDescFiles.text = getString(R.string.title_apks_found)
            }
            4 -> {
                tvDescFiles.text = getString(R.string.title_obb_files_found)
            }
        }

        // SELECT ALL
        cbSelectAll = findViewById(R.id.cb_select_all_files)
        // Registered before tvDeleteSelection is assigned below; this works because the callback
        // only fires on a later user toggle, by which time the lateinit field is set.
        cbSelectAll.setOnCheckedChangeListener { _, isChecked ->
            adapter?.selectAll(isChecked)
            tvDeleteSelection.text = getString(R.string.msg_delete_x_files, adapter?.selectedCount().toString())
        }

        // DELETE SELECTION
        tvDeleteSelection = findViewById(R.id.tv_delete_selection)
        tvDeleteSelection.typeface = obneRenApp.typefaceDescription
        tvDeleteSelection.setOnClickListener {
            deleteSelectedFiles()
        }

        // FILES: LIST
        rvBigFiles = findViewById(R.id.rv_files)
        rvBigFiles.layoutManager = LinearLayoutManager(this@FilesActivity, LinearLayoutManager.VERTICAL, false)
        rvBigFiles.itemAnimator = DefaultItemAnimator()

        // Both values are set before getData is launched, because its sort reads them; the first
        // list therefore shows the biggest files first.
        descending = true
        rbSortSize.isChecked = true

        // Launched last, since getData touches rlLoading, tvExtension and rvBigFiles, which must
        // already be bound.
        scope.launch {
            // Populate the data
            getData()
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops a running getData or sortData before its main-thread step
        // writes to views of a destroyed screen.
        scope.cancel()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Called after super.finish so the fade-in and slide-out animations replace the default
        // transition.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.left_to_right_out)
    }

    override fun onBackPressed() {
        // While in selection mode, back only leaves that mode; a second press closes the screen.
        if (isSelectAllVisible()) {
            setSelectionMode(false)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Builds a grid with an "all" cell plus one uppercase cell per known extension. Picking a cell
     * writes the choice into tvExtension and runs getData, which scans storage again and then
     * filters by that text.
     */
    private fun createAlertDialogFileTypes() {
        // The single dialog field is shared with the delete dialog, so an open dialog of either
        // kind is closed before a new one replaces it.
        dialog?.dismiss()

        val builder = AlertDialog.Builder(this@FilesActivity)
        val layoutInflater = this@FilesActivity.layoutInflater

        // Cargamos nuestra vista
        val viewDialog = layoutInflater.inflate(R.layout.dialog_file_types, null, false) as LinearLayout

        // TITLE
        val tvDescFileTypes = viewDialog.findViewById<TextView>(R.id.tv_desc_file_types)
        tvDescFileTypes.typeface = obneRenApp.typefaceMessage

        // File types
        val gridLayout = viewDialog.findViewById<GridLayout>(R.id.gl_file_types)

        // Agregamos la celda para todos los tipos
        val textView = layoutInflater.inflate(R.layout.item_file_type, null, false) as TextView
        textView.text = this@FilesActivity.getString(R.string.type_all)
        textView.setOnClickListener {
            tvExtension.text = this@FilesActivity.getString(R.string.type_all)
            dialog?.dismiss()
            scope.launch {
                getData()
            }
        }
        // Each cell is 64dp square with 6dp margins; one LayoutParams instance is reused for every
        // cell.
        val size = StorageScanner.dpToPx(64)
        val layoutParams = LinearLayout.LayoutParams(size, size)
        val margin = StorageScanner.dpToPx(6)
        layoutParams.setMargins(margin, margin, margin, margin)
        layoutParams.gravity = Gravity.CENTER
        gridLayout.addView(textView, layoutParams)

        for (extension in StorageScanner.extensions) {
            val tv = layoutInflater.inflate(R.layout.item_file_type, null, false) as TextView
            tv.text = extension.uppercase()
            // The tag keeps the uppercase extension; filterByExtension adds a dot and matches
            // case-insensitively, so "PDF" matches "report.pdf".
            tv.tag = extension.uppercase()
            tv.setOnClickListener {
                tvExtension.text = tv.tag as String
                dialog?.dismiss()
                scope.launch {
                    getData()
                }
            }
            gridLayout.addView(tv, layoutParams)
        }

        builder.setView(viewDialog)
        builder.setCancelable(true)

        dialog = builder.create()
        // The dialog is not shown if the activity is already finishing, to avoid showing it on a
        // closing window.
        if (!this@FilesActivity.isFinishing) {
            dialog?.show()
        }
    }

    /**
     * The item is either a DocumentFile or a File, and OK passes it to the adapter for deletion.
     * The dialog is not cancelable, so only OK or Cancel closes it.
     */
    private fun showDeleteDialog(item: Any, message: String) {
        dialog?.dismiss()

        val builder = AlertDialog.Builder(this@FilesActivity)
        val layoutInflater = this@FilesActivity.layoutInflater

        // Cargamos nuestra vista
        val viewDialog = layoutInflater.inflate(R.layout.dialog_item_clicked, null, false)

        // TEXT MESSAGE
        val tvMsg = viewDialog.findViewById<TextView>(R.id.tv_msg)
        tvMsg.typeface = obneRenApp.typefaceMessage
        tvMsg.text = message

        // OK
        val tvOk = viewDialog.findViewById<TextView>(R.id.tv_ok)
        tvOk.typeface = obneRenApp.typefaceButton
        tvOk.setOnClickListener {
            adapter?.deleteFile(item)
            dialog?.dismiss()
        }

        // CANCEL
        val tvCancel = viewDialog.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.typeface = obneRenApp.typefaceButton
        tvCancel.setOnClickListener {
            dialog?.dismiss()
        }

        builder.setView(viewDialog)
        builder.setCancelable(false)

        dialog = builder.create()
        if (!this@FilesActivity.isFinishing) {
            dialog?.show()
        }
    }

    /**
     * Deletes whatever the adapter has marked, then leaves selection mode, which hides the
     * checkbox and the delete toolbar.
     */
    private fun deleteSelectedFiles() {
        adapter?.deleteSelected()
        setSelectionMode(false)
    }

    /**
     * Keeps only DocumentFile or File items whose name ends with "." plus the label text, ignoring
     * case; items of any other type are dropped. Example: label "MP4" keeps "clip.mp4" and drops
     * "clip.mkv".
     */
    private fun filterByExtension(list: ArrayList<Any>): ArrayList<Any> {
        val filteredList = ArrayList<Any>()
        val extension = "." + tvExtension.text
        for (item in list) {
            if (item is DocumentFile) {
                if (item.name!!.endsWith(extension, true)) {
                    filteredList.add(item)
                }
            } else if (item is File) {
                if (item.name.endsWith(extension, true)) {
                    filteredList.add(item)
                }
            }
        }
        return filteredList
    }

    private suspend fun getData() {
        withContext(Dispatchers.IO) {
            // The overlay is shown on the main thread before the scan, so it blocks input for as
            // long as the scan and sort take.
            withContext(Dispatchers.Main) {
                // Mostramos el loading
                rlLoading.visibility = View.VISIBLE
            }

            // Obtenemos la información dependiendo si estámos en Android 10 en adelante o no
            var data: ArrayList<Any> = ArrayList()
            // Android 10 and later yield DocumentFile items, and older versions yield File items.
            // The resulting element type later decides which branch sortList takes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val documents: ArrayList<DocumentFile> = ArrayList()

                // Obtenemos los documentos según el tipo
                when (contentType) {
                    0 -> {
                        documents.addAll(StorageScanner.findLargeDocFiles(null))
                    }
                    1 -> {
                        documents.addAll(StorageScanner.getDownloadDocs())
                    }
                    2 -> {
                        documents.addAll(StorageScanner.findWhatsAppSentDocs(null))
                    }
                    3 -> {
                        documents.addAll(StorageScanner.findApkDocs(null))
                    }
                    4 -> {
                        documents.addAll(StorageScanner.findOrphanObbDocs(applicationContext))
                    }
                }
                // The list is sorted with the current button and direction before filtering, so a
                // fresh load keeps the order the user chose.
                data.addAll(sortDocumentFiles(documents))
            } else {
                val files: ArrayList<File> = ArrayList()

                // Obtenemos los archivos según el tipo
                when (contentType) {
                    0 -> {
                        files.addAll(StorageScanner.findLargeFiles(null))
                    }
                    1 -> {
                        files.addAll(StorageScanner.getDownloadFiles())
                    }
                    2 -> {
                        files.addAll(StorageScanner.findWhatsAppSentFiles(null))
                    }
                    3 -> {
                        // The APK scan on the File path also needs the package manager, unlike the
                        // DocumentFile variant.
                        files.addAll(StorageScanner.findApkFiles(null, this@FilesActivity.packageManager))
                    }
                    4 -> {
                        files.addAll(StorageScanner.findOrphanObbFiles(applicationContext))
                    }
                }
                data.addAll(sortFiles(files))
            }

            // Filtramos por la extensión elegida si no están todos los tipos
            val extension = this@FilesActivity.getString(R.string.type_all)
            // Filtering is skipped only when the label shows exactly the localized "all" text.
            if (tvExtension.text != extension) {
                data = filterByExtension(data)
            }

            withContext(Dispatchers.Main) {
                // Renderizamos los datos en la lista
                adapter = FilesAdapter(data, listener)
                rvBigFiles.adapter = adapter

                // Ocultamos la vista de carga
                rlLoading.visibility = View.GONE
            }
        }
    }

    /**
     * Selection mode is inferred from the checkbox visibility that setSelectionMode sets; no
     * separate flag is kept.
     */
    private fun isSelectAllVisible(): Boolean {
        return cbSelectAll.visibility == View.VISIBLE
    }

    /**
     * An inner class, so the handlers can reach the adapter, the labels and the dialogs of the
     * activity.
     */
    inner class FileItemListener: FileActionListener {

        override fun onDocumentClick(documentFile: DocumentFile, position: Int) {
            // Si está visible la selección lo agregamos a la selección
            if (isSelectAllVisible()) {
                // The value returned by toggleSelection is shown as the count in the delete label.
                val selectedItems = adapter?.toggleSelection(position)
                tvDeleteSelection.text = getString(R.string.msg_delete_x_files, selectedItems.toString())
            } else {
                // Mostramos el mensaje de eliminación de ese elemento
                val message = getString(R.string.msg_delete_file, documentFile.name)
                showDeleteDialog(documentFile, message)
            }
        }

        /**
         * A long press switches to selection mode first, so the adapter is in that mode before the
         * pressed item is toggled.
         */
        override fun onDocumentLongClick(documentFile: DocumentFile, position: Int): Boolean {
            // Activamos la selección multiple
            setSelectionMode(true)

            // Agregamos el elemento a la selección
            val selectedItems = adapter?.toggleSelection(position)
            tvDeleteSelection.text = getString(R.string.msg_delete_x_files, selectedItems.toString())
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            return true
        }

        override fun onFileClick(file: File, position: Int) {
            // Si está visible la selección lo agregamos a la selección
            if (isSelectAllVisible()) {
                val selectedItems = adapter?.toggleSelection(position)
                tvDeleteSelection.text = getString(R.string.msg_delete_x_files, selectedItems.toString())
            } else {
                // Mostramos el mensaje de eliminación de ese elemento
                val message = getString(R.string.msg_delete_file, file.name)
                showDeleteDialog(file, message)
            }
        }

        /**
         * Mirrors onDocumentLongClick for File items on versions before Android 10.
         */
        override fun onFileLongClick(file: File, position: Int): Boolean {
            // Activamos la selección multiple
            setSelectionMode(true)

            // Agregamos el elemento a la selección
            val selectedItems = adapter?.toggleSelection(position)
            tvDeleteSelection.text = getString(R.string.msg_delete_x_files, selectedItems.toString())
            return true
        }
    }

    /**
     * Sorts the current adapter items on the IO dispatcher and hands the result back on the main
     * thread, so the list is not rebuilt or rescanned.
     */
    private suspend fun sortData() {
        withContext(Dispatchers.IO) {
            val sortedItems = sortList(adapter!!.items)
            withContext(Dispatchers.Main) {
                adapter!!.setItems(sortedItems)
            }
        }
    }

    /**
     * The checkbox becomes INVISIBLE rather than GONE, so it keeps its layout space, while the
     * delete toolbar is removed from layout entirely.
     */
    private fun setSelectionMode(selectionMode: Boolean) {
        adapter?.setSelectionMode(selectionMode)
        if (selectionMode) {
            cbSelectAll.visibility = View.VISIBLE
            rlToolbarDeleteSelection.visibility = View.VISIBLE
        } else {
            cbSelectAll.visibility = View.INVISIBLE
            rlToolbarDeleteSelection.visibility = View.GONE
        }
    }

    /**
     * The element type is judged from the first item only; a null or empty list gives an empty
     * result. filterIsInstance copies the items into a new list before sorting.
     */
    private fun sortList(list: ArrayList<Any>?): ArrayList<Any> {
        val sortedList = ArrayList<Any>()
        if (list != null && list.size > 0) {
            if (list[0] is DocumentFile) {
                sortedList.addAll(sortDocumentFiles(ArrayList(list.filterIsInstance<DocumentFile>())))
            } else if (list[0] is File) {
                sortedList.addAll(sortFiles(ArrayList(list.filterIsInstance<File>())))
            }
        }
        return sortedList
    }

    /**
     * Sorts the given list in place and returns that same list. When the name button is not
     * checked, size order applies. Name comparison ignores case; descending size turns lengths 10,
     * 300, 45 into 300, 45, 10.
     */
    private fun sortDocumentFiles(list: ArrayList<DocumentFile>): ArrayList<DocumentFile> {
        if (rbSortAlphabetical.isChecked) {
            if (descending) {
                list.sortWith { o1, o2 -> o2.name!!.compareTo(o1.name!!, true) }
            } else {
                list.sortWith { o1, o2 -> o1.name!!.compareTo(o2.name!!, true) }
            }
        } else {
            if (descending) {
                list.sortWith { o1, o2 -> o2.length().compareTo(o1.length()) }
            } else {
                list.sortWith { o1, o2 -> o1.length().compareTo(o2.length()) }
            }
        }
        return list
    }

    /**
     * Same rules as sortDocumentFiles, applied to File items on versions before Android 10.
     */
    private fun sortFiles(list: ArrayList<File>): ArrayList<File> {
        if (rbSortAlphabetical.isChecked) {
            if (descending) {
                list.sortWith { o1, o2 -> o2.name.compareTo(o1.name, true) }
            } else {
                list.sortWith { o1, o2 -> o1.name.compareTo(o2.name, true) }
            }
        } else {
            if (descending) {
                list.sortWith { o1, o2 -> o2.length().compareTo(o1.length()) }
            } else {
                list.sortWith { o1, o2 -> o1.length().compareTo(o2.length()) }
            }
        }
        return list
    }
}
