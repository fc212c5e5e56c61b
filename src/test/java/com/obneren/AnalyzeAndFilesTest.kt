/*
 * Robolectric tests that create files of set sizes under the shadowed external storage root, start
 * the analysis and file-list screens, and wait for their background scans by idling the main
 * looper in a polling loop. They check the analysis totals and the content_type each row sends,
 * the list's sort orders, its extension filter, confirm-delete and multi-select delete, the APK
 * list's holders, when the type dialog opens, and the big-file scan's threshold and cap.
 */
package com.obneren

import adapters.FilesAdapter
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import app.device.StorageScanner
import app.ui.files.ApkFileViewHolder
import app.ui.files.FileViewHolder
import com.obneren.activities.AnalyzeDeviceActivity
import com.obneren.activities.DuplicatedFilesActivity
import com.obneren.activities.FilesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class AnalyzeAndFilesTest {
    private val root get() = Environment.getExternalStorageDirectory()

    @Before
    fun storage() {
        // Registers the root with the shadow environment as an external storage dir.
        ShadowEnvironment.addExternalDir(root.path)
        // Download/ lives under the storage root, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
    }

    /**
     * setLength gives the exact byte size without writing any content, so mk("Movies/big.mkv",
     * 60_000_000) yields a 60,000,000-byte file, with its folders created first.
     */
    private fun mk(path: String, size: Long) =
        File(root, path).apply { parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(size) } }

    private fun await(cond: () -> Boolean) {
        // Polls for up to 10 s and runs queued main-looper work each round, so results posted from
        // background scans land. The final assert fails with "timed out" if cond never held.
        val end = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue("timed out", cond())
    }

    @Test
    fun analyzeShowsFoundGroupsAndOpensTheirLists() {
        // Only the 60,000,000-byte movie passes the big-file threshold, so the row counts one big
        // file and small.txt stays under it.
        mk("Movies/big.mkv", 60_000_000); mk("small.txt", 1000)
        // The subfolder counts too: 3000 + 5000 = 8000 bytes of downloads.
        mk("Download/a.pdf", 3000); mk("Download/sub/b.zip", 5000)
        // Only the 4096-byte obb of the uninstalled package counts. The other folder's name
        // differs from the installed com.kept.app only in case, and its 2048 bytes are left out.
        mk("Android/obb/com.gone.game/patch/main.obb", 4096); mk("Android/obb/com.Kept.App/main.obb", 2048)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.kept.app"; applicationInfo = ApplicationInfo().apply { packageName = "com.kept.app" }
        })
        // These folders are expected to total 1500 + 2500 = 4000 bytes, so the 700-byte .nomedia
        // file is left out.
        mk("WhatsApp/Media/WhatsApp Images/Sent/a.jpg", 1500); mk("WhatsApp/Media/WhatsApp Images/Sent/.nomedia", 700)
        mk("WhatsApp/Media/WhatsApp Video/Sent/v.mp4", 2500)
        val a = Robolectric.buildActivity(AnalyzeDeviceActivity::class.java).setup().get()
        fun v(id: Int) = a.findViewById<TextView>(id)
        // The analyze button reappearing marks the end of the scan.
        await { v(R.id.tv_analyze).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.pb_analyze).visibility)
        assertEquals("1 big files", v(R.id.tv_big_files).text)
        assertEquals("Downloads: " + StorageScanner.formatSize(8000), v(R.id.tv_downloads_files).text)
        assertEquals("OBB files: " + StorageScanner.formatSize(4096), v(R.id.tv_obb_files).text)
        assertEquals("WhatsApp files: " + StorageScanner.formatSize(4000), v(R.id.tv_whatsapp_files).text)
        val sa = shadowOf(a)
        while (sa.nextStartedActivity != null) Unit // the all-files-access settings request
        // Every row opens the same list screen, and the rows are told apart only by content_type 0
        // to 4.
        for ((id, type) in listOf(R.id.tv_big_files to 0, R.id.tv_downloads_files to 1, R.id.tv_whatsapp_files to 2,
                R.id.tv_apk_files to 3, R.id.tv_obb_files to 4)) {
            v(id).performClick()
            val i = sa.nextStartedActivity
            assertEquals(FilesActivity::class.java.name, i.component!!.className)
            assertEquals(type, i.getIntExtra("content_type", -1))
        }
        v(R.id.tv_duplicated_files).performClick()
        assertEquals(DuplicatedFilesActivity::class.java.name, sa.nextStartedActivity.component!!.className)

        // A rescan over emptied storage hides the counted rows; duplicates and APKs stay.
        listOf("Movies", "Download", "Android", "WhatsApp").forEach { File(root, it).deleteRecursively() }
        v(R.id.tv_analyze).performClick()
        // Waits for the end of the rescan and for the big-files row to hide.
        await { v(R.id.tv_analyze).visibility == View.VISIBLE && v(R.id.tv_big_files).visibility == View.GONE }
        for (id in listOf(R.id.tv_downloads_files, R.id.tv_obb_files, R.id.tv_whatsapp_files))
            assertEquals(View.GONE, v(id).visibility)
        assertEquals(View.VISIBLE, v(R.id.tv_duplicated_files).visibility)
        assertEquals(View.VISIBLE, v(R.id.tv_apk_files).visibility)
    }

    private fun launchFiles(type: Int): Pair<FilesActivity, RecyclerView> {
        // The list fills asynchronously, so the test waits for the adapter before reading any row.
        val a = Robolectric.buildActivity(FilesActivity::class.java, Intent().putExtra("content_type", type)).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_files)
        await { rv.adapter != null }
        return a to rv
    }

    /**
     * Every row is read as a DocumentFile, so a File row would throw ClassCastException here.
     */
    private fun names(rv: RecyclerView) = (rv.adapter as FilesAdapter).items.map { (it as DocumentFile).name }

    private fun row(rv: RecyclerView, i: Int): RecyclerView.ViewHolder {
        // A fixed 1080 by 1920 layout makes RecyclerView create holders for the visible rows. Rows
        // that were not laid out have no holder, and the !! then fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!
    }

    private fun dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    @Test
    fun filesListSortsFiltersAndDeletes() {
        mk("Download/b.zip", 5000); mk("Download/a.pdf", 3000); mk("Download/x.apk", 2000); mk("Download/c.pdf", 1000)
        val (a, rv) = launchFiles(1)
        // The default order is by size, largest first.
        assertEquals(listOf("b.zip", "a.pdf", "x.apk", "c.pdf"), names(rv))
        assertTrue(row(rv, 0) is FileViewHolder)
        assertTrue(row(rv, 2) is ApkFileViewHolder)
        a.findViewById<View>(R.id.rb_sort_size).performClick()
        // The size button changes the order to smallest first.
        await { names(rv) == listOf("c.pdf", "x.apk", "a.pdf", "b.zip") }
        a.findViewById<View>(R.id.rb_sort_name).performClick()
        // The name button sorts in reverse alphabetical order.
        await { names(rv) == listOf("x.apk", "c.pdf", "b.zip", "a.pdf") }

        val tvExtension = a.findViewById<View>(R.id.tv_extension)
        tvExtension.performClick()
        val tiles = dialogView(R.id.gl_file_types) as ViewGroup
        (0 until tiles.childCount).map { tiles.getChildAt(it) as TextView }.first { it.text == "PDF" }.performClick()
        // The PDF tile keeps the two PDFs in the current name order.
        await { names(rv) == listOf("c.pdf", "a.pdf") }
        tvExtension.performClick()
        (dialogView(R.id.gl_file_types) as ViewGroup).getChildAt(0).performClick() // "All"
        await { names(rv).size == 4 }

        // A plain tap outside selection mode asks for confirmation. OK then deletes x.apk, first
        // in name order, from both the disk and the list.
        row(rv, 0).itemView.performClick()
        dialogView(R.id.tv_ok).performClick()
        assertFalse(File(root, "Download/x.apk").exists())
        assertEquals(listOf("c.pdf", "b.zip", "a.pdf"), names(rv))

        val cbAll = a.findViewById<CheckBox>(R.id.cb_select_all_files)
        val tvDelete = a.findViewById<TextView>(R.id.tv_delete_selection)
        // A long press enters selection mode with that row already checked.
        row(rv, 0).itemView.performLongClick()
        assertEquals(View.VISIBLE, cbAll.visibility)
        assertTrue(row(rv, 0).itemView.findViewById<CheckBox>(R.id.cb_delete_file_item).isChecked)
        row(rv, 1).itemView.performClick()
        // In selection mode a tap toggles the row: 2 selected, then 1 again.
        assertEquals("Delete 2 files", tvDelete.text)
        row(rv, 1).itemView.performClick()
        assertEquals("Delete 1 files", tvDelete.text)
        // Back leaves selection mode instead of closing the screen.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertTrue(cbAll.visibility != View.VISIBLE)

        row(rv, 0).itemView.performLongClick()
        cbAll.performClick()
        // Select-all checks the three remaining rows.
        assertEquals("Delete 3 files", tvDelete.text)
        tvDelete.performClick()
        // Deleting the selection empties both the list and the folder, and it ends selection mode.
        assertEquals(0, rv.adapter!!.itemCount)
        assertEquals(0, File(root, "Download").list()!!.size)
        assertTrue(cbAll.visibility != View.VISIBLE)
    }

    @Test
    fun apkListBindsApkRows() {
        mk("tool.apk", 3000); mk("Download/game.apk", 9000); mk("notes.txt", 5000)
        val (_, rv) = launchFiles(3)
        // The APK list searches every folder, keeps only .apk names, and orders them by size, 9000
        // bytes before 3000.
        assertEquals(listOf("game.apk", "tool.apk"), names(rv))
        val h = row(rv, 0)
        assertTrue(h is ApkFileViewHolder)
        assertEquals("game.apk", h.itemView.findViewById<TextView>(R.id.tv_name_apk_file).text)
    }

    @Test
    fun typeDialogNeedsTwoRecordedExtensions() {
        // Extensions are the text after the last dot, recorded once and only when under 5 characters.
        mk("Download/a.pdf", 10); mk("Download/b.pdf", 20); mk("Download/film.backup", 30)
        val (a, rv) = launchFiles(1)
        assertEquals(3, names(rv).size)
        // pdf is recorded once and the six-character backup extension not at all, which leaves a
        // single type, so the dialog never opens.
        assertEquals(listOf("pdf"), StorageScanner.extensions)
        a.findViewById<View>(R.id.tv_extension).performClick()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun bigFileScanHasAStrictThresholdAndStopsAtTenHits() {
        // The threshold is strict: exactly 50,000,000 bytes is not big, but one byte more is.
        mk("edge.iso", 50_000_000); mk("d/over.bin", 50_000_001)
        assertEquals(listOf("over.bin"), StorageScanner.findLargeDocFiles(null).map { it.name })
        assertEquals(listOf("bin"), StorageScanner.extensions)
        for (i in 1..11) mk("m$i/big$i.mkv", 60_000_000)
        // Eleven more hits exist, but the scan stops at ten.
        assertEquals(10, StorageScanner.findLargeDocFiles(null).size)
    }
}
