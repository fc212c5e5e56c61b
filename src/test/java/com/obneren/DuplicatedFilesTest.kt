/*
 * Robolectric tests of the duplicate screen and its parts. The main test seeds same-size files
 * with chosen contents and opens the screen through the analysis row. It then follows grouping,
 * per-group hashing, sorting, filtering, and single and selected deletion by reading every
 * laid-out row as text. Two smaller tests check a failed delete by driving DuplicateFileAdapter
 * directly, and check the scanner's hash helpers for zero padding and descriptor use.
 */
package com.obneren

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import app.device.StorageScanner
import app.ui.adapters.DuplicateFileAdapter
import com.obneren.activities.AnalyzeDeviceActivity
import com.obneren.activities.DuplicatedFilesActivity
import listeners.DuplicateListener
import listeners.FileActionListener
import models.DuplicateGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DuplicatedFilesTest {

    private val root: File get() = Environment.getExternalStorageDirectory()

    /**
     * Every byte is the fill character, so equal size and fill give equal content and equal
     * hashes, while a different fill gives a same-size file with another hash.
     */
    private fun seed(name: String, size: Int, fill: Char) =
        File(root, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { fill.code.toByte() }) }

    /** Idles the main looper until cond holds, so IO -> Main work completes. */
    private fun until(what: String, cond: () -> Boolean) {
        // Checks the condition after each idle and, once 15 s pass, fails with the name of the
        // step.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Lays out every row and returns one line per row: the header text or "name md5". */
    private fun rows(rv: RecyclerView): List<String> {
        // A 20000-pixel-tall layout gives every row a holder, not just the first screenful.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.adapter!!.itemCount).map { i ->
            val v = rv.findViewHolderForAdapterPosition(i)!!.itemView
            // Only header rows have the header TextView. The hash is appended only while its view
            // is visible, so rows that have not been hashed read as bare names.
            v.findViewById<TextView>(R.id.tv_duplicated_file_header)?.text?.toString()
                ?: (v.findViewById<TextView>(R.id.tv_name_file).text.toString() +
                    v.findViewById<TextView>(R.id.tv_md5_file).let { if (it.visibility == View.VISIBLE) " " + it.text else "" })
        }
    }

    private fun row(rv: RecyclerView, name: String): View {
        // A name with no matching row gives index -1, and the !! lookup then fails the test.
        val i = rows(rv).indexOfFirst { it.startsWith(name) }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    @Test
    fun duplicateScreenGroupsHashesSortsFiltersAndDeletes() {
        // Empties the scanner's static fileNames list before this scan.
        StorageScanner.fileNames.clear()
        ShadowEnvironment.addExternalDir(root.path)
        // Three 20000-byte files, two of them with equal content, share a size and so form one
        // group.
        seed("a1.jpg", 20000, 'A'); seed("a2.jpg", 20000, 'A'); seed("b.txt", 20000, 'B')
        // These two have equal size but different fill, so they are grouped before any hash tells
        // them apart.
        seed("c1.png", 15000, 'C'); seed("Pictures/c2.png", 15000, 'D')
        // A size that no other file has never forms a group.
        seed("lone.pdf", 30000, 'L')
        seed("e1.jpg", 10240, 'E'); seed("e2.jpg", 10240, 'E') // exactly 10 KB: not over the floor
        // The copy under a dot-folder is left out of the scan, as the three-file group below
        // shows.
        seed(".hidden/a3.jpg", 20000, 'A')

        // Opened from the analysis screen's row, as the app does.
        val analyze = Robolectric.buildActivity(AnalyzeDeviceActivity::class.java).setup().get()
        until("analysis") { analyze.findViewById<View>(R.id.tv_analyze).visibility == View.VISIBLE }
        while (shadowOf(analyze).nextStartedActivity != null) Unit // its all-files-access request
        analyze.findViewById<View>(R.id.tv_duplicated_files).performClick()
        val intent = shadowOf(analyze).nextStartedActivity
        assertEquals(DuplicatedFilesActivity::class.java.name, intent.component!!.className)
        val act = Robolectric.buildActivity(DuplicatedFilesActivity::class.java, intent).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_files)
        val loading = act.findViewById<View>(R.id.rl_loading)
        val desc = act.findViewById<TextView>(R.id.tv_desc_files)
        // The loading layer hiding marks the end of the size scan.
        until("scan") { loading.visibility == View.GONE }

        // Largest size first; the lone size, the 10 KB pair and the dot-folder copy are left out.
        var r = rows(rv)
        // Sizes are divided by 1024, so 20000 bytes gives 19.53 KB and 15000 gives 14.65 KB. The
        // second header sits at index 4, after the three rows of the first group.
        assertEquals(listOf("3 x 19.53 KB", "2 x 14.65 KB"), listOf(r[0], r[4]))
        assertEquals(setOf("a1.jpg", "a2.jpg", "b.txt"), r.subList(1, 4).toSet())
        assertEquals(setOf("c1.png", "c2.png"), r.subList(5, 7).toSet())
        assertEquals(7, r.size)
        // 3 × 20000 + 2 × 15000 = 90000 bytes, which is 87.89 KB over five files, with headers not
        // counted.
        assertEquals("5 duplicated files (87.89 KB)", desc.text.toString())

        // Tapping a header hashes that group only, under the loading layer.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The loading layer shows at once, before any hash result arrives.
        assertEquals(View.VISIBLE, loading.visibility)
        until("md5") { loading.visibility == View.GONE }
        r = rows(rv)
        val md5 = r.subList(1, 4).associate { it.substringBefore(' ') to it.substringAfter(' ', "") }
        // Each hash is 32 lowercase hex digits.
        assertTrue(md5.values.all { it.matches(Regex("[0-9a-f]{32}")) })
        assertEquals(md5["a1.jpg"], md5["a2.jpg"])
        assertNotEquals(md5["a1.jpg"], md5["b.txt"])
        // The group that was not tapped still shows bare names, without hashes.
        assertEquals(setOf("c1.png", "c2.png"), r.subList(5, 7).toSet())

        // The sort button flips the order and rescans.
        var adapter = rv.adapter
        act.findViewById<View>(R.id.rb_sort_size).performClick()
        // Each sort or filter builds a new adapter, so the adapter swap marks that the work is
        // done.
        until("sort") { rv.adapter !== adapter }
        r = rows(rv)
        // The order is now ascending: the 14.65 KB header at 0, and the 19.53 KB header at 3,
        // after the two rows before it.
        assertEquals(listOf("2 x 14.65 KB", "3 x 19.53 KB"), listOf(r[0], r[3]))

        // The extension filter keeps one type; "All" brings the rest back.
        fun pickType(label: String) {
            // Remembering the current adapter lets the wait detect its replacement.
            adapter = rv.adapter
            act.findViewById<View>(R.id.tv_extension).performClick()
            val grid = dialogView(R.id.gl_file_types) as ViewGroup
            (0 until grid.childCount).map { grid.getChildAt(it) as TextView }.first { it.text == label }.performClick()
            until("filter $label") { rv.adapter !== adapter }
        }
        pickType("PNG")
        // Only the PNG header and its two rows remain, and the button shows the chosen label.
        assertEquals(setOf("2 x 14.65 KB", "c1.png", "c2.png"), rows(rv).toSet())
        assertEquals("PNG", act.findViewById<TextView>(R.id.tv_extension).text.toString())
        pickType("All")
        // All brings back all seven rows.
        assertEquals(7, rows(rv).size)

        // Tapping a row asks first; OK deletes it and lowers the count and total.
        row(rv, "b.txt").performClick()
        // A plain tap asks first and names the file.
        assertEquals("Delete b.txt?", (dialogView(R.id.tv_msg) as TextView).text.toString())
        dialogView(R.id.tv_ok).performClick()
        // Idles once so that the posted list and total updates run.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(root, "b.txt").exists())
        assertFalse(rows(rv).any { it.startsWith("b.txt") })
        // 70000 bytes are left, which is 68.36 KB over four files.
        assertEquals("4 duplicated files (68.36 KB)", desc.text.toString())

        // Long press starts selection mode; back leaves it before leaving the screen.
        val selectAll = act.findViewById<View>(R.id.cb_select_all_files)
        val deleteText = act.findViewById<TextView>(R.id.tv_delete_selection)
        row(rv, "c1.png").performLongClick()
        assertEquals(View.VISIBLE, selectAll.visibility)
        // The long-pressed row starts checked.
        assertEquals("Delete 1 files", deleteText.text.toString())
        act.onBackPressed()
        // Back only leaves selection mode, and the screen keeps running.
        assertTrue(selectAll.visibility != View.VISIBLE && !act.isFinishing)

        // Select all, untick the jpg rows, delete the selection.
        row(rv, "c1.png").performLongClick()
        selectAll.performClick()
        // Select-all checks the four file rows, and headers are not counted.
        assertEquals("Delete 4 files", deleteText.text.toString())
        row(rv, "a1.jpg").performClick(); row(rv, "a2.jpg").performClick()
        // Taps in selection mode uncheck rows, leaving two checked.
        assertEquals("Delete 2 files", deleteText.text.toString())
        deleteText.performClick()
        // Only the checked PNGs are deleted, one of them in a subfolder.
        assertFalse(File(root, "c1.png").exists() || File(root, "Pictures/c2.png").exists())
        assertTrue(File(root, "a1.jpg").exists() && File(root, "a2.jpg").exists())
        // Header lines contain " x " and are filtered out, which leaves only the file rows.
        assertEquals(listOf("a1.jpg", "a2.jpg"), rows(rv).filter { it.contains('.') && !it.contains(" x ") }.map { it.substringBefore(' ') }.sorted())
        // The selection toolbar hides after the delete.
        assertEquals(View.GONE, act.findViewById<View>(R.id.rl_toolbar_delete_selection).visibility)
        act.onBackPressed()
        // Out of selection mode, back finishes the screen.
        assertTrue(act.isFinishing)
    }

    @Test
    fun deleteCheckedKeepsRowsWhoseDeleteFails() {
        // Rows are DocumentFiles, as the screen lists them at SDK 35; "gone" is not on disk.
        val gone = DocumentFile.fromFile(File(root, "gone.bin"))
        val real = seed("real.bin", 20000, 'R')
        val noop = object : FileActionListener {
            override fun onFileClick(file: File, position: Int) {}
            override fun onFileLongClick(file: File, position: Int) = true
            override fun onDocumentClick(documentFile: DocumentFile, position: Int) {}
            override fun onDocumentLongClick(documentFile: DocumentFile, position: Int) = true
        }
        val groupListener = object : DuplicateListener { override fun onGroupClick(group: DuplicateGroup) {} }
        // The list mixes a header, a missing file, a real file and a String, so the adapter holds
        // rows of different kinds.
        val adapter = DuplicateFileAdapter(arrayListOf(DuplicateGroup(), gone, DocumentFile.fromFile(real), "other"),
            groupListener, RuntimeEnvironment.getApplication(), noop)
        adapter.setSelectionMode(true)
        adapter.setAllChecked(true)
        adapter.deleteChecked()
        // Header and the failed delete stay, still checked; the deleted file and the odd entry go.
        assertFalse(real.exists())
        assertEquals(2, adapter.itemCount)
        assertEquals(1, adapter.getCheckedCount())
    }

    @Test
    fun md5IsPaddedTo32Digits() {
        // MD5("pad54") starts with a zero byte, so BigInteger's hex drops two digits.
        val f = File(root, "pad.txt").apply { writeText("pad54") }
        val expected = "00a381744ec0279bf3b8d60cf6ede5e8"
        assertEquals(expected, StorageScanner.computeMd5(f.path))
        // The file-path helper and the DocumentFile helper must give the same padded hash.
        assertEquals(expected, StorageScanner.md5OfDocument(DocumentFile.fromFile(f), RuntimeEnvironment.getApplication()))
        // Each hash closes its stream: 50 of each leave no open descriptors behind.
        val fds = { File("/proc/self/fd").list()!!.size }
        // Counts this process's open descriptors through /proc/self/fd.
        val before = fds()
        repeat(50) {
            StorageScanner.computeMd5(f.path)
            StorageScanner.md5OfDocument(DocumentFile.fromFile(f), RuntimeEnvironment.getApplication())
        }
        // The loop runs 100 hashes, so leaking one descriptor per hash would exceed the 25 margin.
        assertTrue("open descriptors grew from $before to ${fds()}", fds() - before < 25)
    }
}
