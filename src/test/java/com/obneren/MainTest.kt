/*
 * Exercises Main's screen under Robolectric on the device that MainScreen.prepareDevice sets up,
 * with an ActivityManager shadow that records kill requests in a static list, cleared before each
 * test. Each test launches Main, clicks views or calls its members directly, then uses settle so
 * background work can post its results. It then checks texts, bar widths, lines stored through
 * LogSettings, posted notifications and intents queued by startActivity. Helpers write zero-filled
 * files to external storage, change the reported free space, build battery intents and build
 * process snapshots whose PSS values drive the released sizes.
 */
package com.obneren

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.BatteryManager
import android.os.Debug
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.obneren.MainScreen.Companion.GB
import com.obneren.MainScreen.Companion.launchMain
import com.obneren.MainScreen.Companion.settle
import com.obneren.activities.AboutUs
import com.obneren.activities.AnalyzeDeviceActivity
import com.obneren.activities.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowStatFs
import utils.LogSettings
import java.io.File

/** The device side of ActivityManager: records every kill and reports 2 MB PSS for each pid. */
@Implements(ActivityManager::class)
class DeviceActivityManager : ShadowActivityManager() {
    @Implementation
    override fun killBackgroundProcesses(packageName: String) {
        killed += packageName
    }

    @Implementation
    protected fun getProcessMemoryInfo(pids: IntArray): Array<Debug.MemoryInfo> =
        Array(pids.size) { Debug.MemoryInfo().apply { dalvikPss = 2048 } }

    companion object {
        /**
         * A static list shared by every shadow instance, so it outlives a single test; clearKills
         * empties it before each one.
         */
        val killed = ArrayList<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceActivityManager::class])
class MainTest {
    /**
     * Robolectric builds a fresh application for each test, so this context belongs to the current
     * test only.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access reads the external directory of the current test environment.
     */
    private val root: File get() = Environment.getExternalStorageDirectory()

    @Before
    fun clearKills() = DeviceActivityManager.killed.clear()

    private fun Main.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Main.click(id: Int) = findViewById<View>(id).performClick()
    private fun battery(level: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)

    /**
     * Writes a zero-filled file of the given size, creating missing parent folders, and returns it
     * so the test can check later whether it survived. The default base is the external storage
     * root.
     */
    private fun write(path: String, bytes: Int, dir: File = root) =
        File(dir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }

    private val dcim: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

    /**
     * Keeps the 64 GB total from prepareDevice and changes only the free space; setFree(32) gives
     * 8,388,608 free blocks, so usage reads as 50%.
     */
    private fun setFree(freeGb: Long) = ShadowStatFs.registerStats(
        Environment.getDataDirectory(), (64 * GB / 4096).toInt(), (freeGb * GB / 4096).toInt(), (freeGb * GB / 4096).toInt())

    /**
     * Collects the content text of every notification posted so far.
     */
    private fun notificationTexts() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.map { shadowOf(it).contentText.toString() }

    @Test
    fun mainShowsStorageRamBatteryCpuAndLastLog() {
        // Stored before launch so Main finds the previous clean's lines and the flag value 0 when
        // it starts.
        LogSettings.setStorageLines(context, "Thumbnails + \n", "1.00 MB", " 2026-01-02 03:04:05")
        LogSettings.setEnabled(context, 0)
        val main = launchMain()
        val width = main.screenWidth

        // 16 GB free of 64 GB leaves 48 GB used, which is 75%; the bar width uses integer
        // division, so a 320 px screen gives 240 px.
        assertEquals("64.00 GB", main.text(R.id.tv_total_storage))
        assertEquals("48.00 GB/", main.text(R.id.tv_clean_status))
        assertEquals("75", main.text(R.id.tv_clean_percentage))
        assertEquals(75 * width / 100, main.findViewById<View>(R.id.rl_clean_progressbar).layoutParams.width)
        assertEquals("4.00 GB", main.text(R.id.tv_total_ram))
        // 1 GB available of 4 GB leaves 3 GB used, which is again 75%.
        assertEquals("3.00 GB/", main.text(R.id.tv_ram_status))
        assertEquals("75", main.text(R.id.tv_ram_percentage))
        assertEquals(75 * width / 100, main.findViewById<View>(R.id.rl_ram_progressbar).layoutParams.width)

        assertEquals("80", main.text(R.id.tv_battery_value))
        // The stubbed 315 tenths of a degree are shown as whole degrees, 31.
        assertEquals("31", main.text(R.id.tv_temp_value))
        assertEquals("4100", main.text(R.id.tv_voltage_value))
        assertEquals("0", main.text(R.id.tv_cpu_value))
        assertTrue(main.text(R.id.tv_process_value).toInt() > 0)

        // The last clean's lines are back, and the ticked box was restored.
        assertEquals("Thumbnails + \n1.00 MB", main.text(R.id.tv_log_storage_detail))
        assertEquals(" 2026-01-02 03:04:05", main.text(R.id.tv_log_storage_date))
        assertEquals(context.getString(R.string.log_no_data), main.text(R.id.tv_log_ram_detail))
        // A stored value of 0 shows the box ticked; clicking it unticks the box and stores 1.
        val box = main.findViewById<CheckBox>(R.id.cb_not_again_log)
        assertTrue(box.isChecked)
        box.performClick()
        assertEquals(1, LogSettings.getEnabled(context))
    }

    @Test
    fun batteryIconFollowsLevelBands() {
        val main = launchMain()
        val icon = main.findViewById<ImageView>(R.id.iv_battery_detail)
        // Each band is checked at its top edge and at the level just above it. For example, 5
        // gives the empty icon, 6 gives the quarter icon, and 76 gives the full icon.
        val bands = mapOf(5 to R.drawable.ic_bateria_0, 6 to R.drawable.ic_bateria_25, 25 to R.drawable.ic_bateria_25,
            26 to R.drawable.ic_bateria_50, 50 to R.drawable.ic_bateria_50, 51 to R.drawable.ic_bateria_75,
            75 to R.drawable.ic_bateria_75, 76 to R.drawable.ic_bateria_100)
        for ((level, drawable) in bands) {
            // The new sticky intent replaces the previous one and reaches Main's registered
            // receiver; 50 ms of settling lets it be handled.
            context.sendStickyBroadcast(battery(level))
            settle(50)
            assertEquals("$level", main.text(R.id.tv_battery_value))
            // createdFromResId tells which drawable resource the ImageView currently holds.
            assertEquals("level $level", drawable, shadowOf(icon.drawable).createdFromResId)
        }
    }

    @Test
    fun temperatureSwitchesUnitAndLogsEvent() {
        // The log is cleared first, so events[0] is the first unit switch made in this test.
        ShadowLog.clear()
        val main = launchMain()
        main.click(R.id.rl_temp_detail)
        // 31.5 °C arrives as 31; 31 * 1.8 + 32 = 87.8 is cut to 87.
        assertEquals("87", main.text(R.id.tv_temp_value))
        assertEquals("°F", main.text(R.id.tv_temp_unit))
        main.click(R.id.rl_temp_detail)
        assertEquals("31", main.text(R.id.tv_temp_value))
        assertEquals("°C", main.text(R.id.tv_temp_unit))
        // Analytics events show up as log messages under this tag, and the first must be the
        // switch to Fahrenheit.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.toString(), events[0].contains("change_to_Farenheit") && events[1].contains("change_to_celsius"))
    }

    @Test
    fun splashStaysUntilFirstLoadsEndThenBoostRemovesIt() {
        // The lifecycle is driven step by step here, so the overlay can be tapped before the first
        // loads have run.
        MainScreen.prepareDevice()
        val controller = Robolectric.buildActivity(Main::class.java).create()
        val main = controller.get()
        // Only create has run, so the first loads are not done and the tap must leave the overlay
        // in place.
        main.click(R.id.iv_boost_overlay)
        assertNotNull(main.findViewById(R.id.iv_boost_overlay))
        controller.start().resume().visible()
        settle(5000)
        main.click(R.id.iv_boost_overlay)
        // After the loads finish, the tap removes the overlay from the view tree, so the lookup
        // returns null.
        assertNull(main.findViewById(R.id.iv_boost_overlay))
    }

    @Test
    fun drawerLinksOpenTheirScreens() {
        val main = launchMain()
        val shadow = shadowOf(main)
        main.click(R.id.tv_about_us)
        // nextStartedActivity pops the queue of started intents, so every click must be matched by
        // exactly one read, in the same order.
        assertEquals(AboutUs::class.java.name, shadow.nextStartedActivity.component!!.className)
        main.click(R.id.tv_rate)
        assertEquals("market://details?id=com.obneren", shadow.nextStartedActivity.dataString)
        // With no store app to take the market link, the web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.obneren"))
        shadowOf(context.packageManager).addResolveInfoForIntent(web, browser)
        main.click(R.id.tv_rate)
        assertEquals("http://play.google.com/store/apps/details?id=com.obneren", shadow.nextStartedActivity.dataString)
        // Checking is switched off again, so later starts are recorded without needing a resolver.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        main.click(R.id.tv_privacy_policy)
        assertEquals(Intent.ACTION_VIEW, shadow.nextStartedActivity.action)
        main.click(R.id.rl_circulo_analyze_contenedor)
        assertEquals(AnalyzeDeviceActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }

    @Test
    fun storageCleanSweepsCachesAndThumbnails() {
        // Cache files hold 3072 + 2048 = 5120 bytes and thumbnails 2 × 1024 = 2048 bytes, 7168
        // bytes in all, shown as 7.00 KB. The kept files sit outside both swept places: an app
        // files folder, the DCIM root, and a folder named cache that is not under Android/data.
        val cacheFiles = listOf(write("Android/data/com.a/cache/a.bin", 3072), write("Android/data/com.a/cache/x/y/b.bin", 2048))
        val thumbs = listOf(write(".thumbnails/t1.jpg", 1024, dcim), write(".thumbnails/sub/t2.jpg", 1024, dcim))
        val kept = listOf(write("Android/data/com.a/files/keep.bin", 100), write("photo.jpg", 100, dcim), write("Music/cache/song.mp3", 100))
        val main = launchMain()
        // Set after launch, so only the free-space read after the clean sees 32 GB, which gives
        // 50%.
        setFree(32)
        main.click(R.id.rl_circulo_clean_shadow)
        settle(5000)

        assertTrue((cacheFiles + thumbs).none { it.exists() })
        // Files in nested folders are removed too, but the thumbnails folder itself stays.
        assertTrue(kept.all { it.exists() } && File(dcim, ".thumbnails").isDirectory)
        assertEquals("7.00 KB", main.text(R.id.tv_log_storage_detail))
        val date = main.text(R.id.tv_log_storage_date)
        // The stored date line starts with a space; the notification uses its trimmed form.
        assertTrue(date, Regex(" \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matches(date))
        val thumbnails = " Thumbnails: 2.00 KB (2 files) + \n"
        assertEquals(listOf(thumbnails, "7.00 KB", date), LogSettings.getStorageLines(context))
        // The thumbnails line already ends with a line break, so only the total and the date are
        // joined by newlines.
        assertTrue(notificationTexts().contains("Thumbnails: 2.00 KB (2 files) + \n7.00 KB\n" + date.trim()))
        // The percent and bar follow the free space read after the clean.
        assertEquals("50", main.text(R.id.tv_clean_percentage))
        assertEquals(main.screenWidth / 2, main.findViewById<View>(R.id.rl_clean_progressbar).layoutParams.width)
        assertFalse(main.storageCleaning)
    }

    @Test
    fun storageCleanWithNothingToCleanReportsZero() {
        val main = launchMain()
        main.click(R.id.rl_circulo_clean_shadow)
        settle(5000)
        // With no files written, the clean still ends, reports zero and clears the cleaning flag.
        assertEquals("0.00 KB", main.text(R.id.tv_log_storage_detail))
        assertFalse(main.storageCleaning)
    }

    @Test
    fun boostRunsStorageAndRamClean() {
        write("Android/data/com.a/cache/a.bin", 1024)
        val main = launchMain()
        main.click(R.id.iv_boost)
        settle(5000)
        // The single 1024-byte cache file shows as 1.00 KB, while the RAM part reports a closed
        // count and issues kills through the shadow.
        assertEquals("1.00 KB", main.text(R.id.tv_log_storage_detail))
        assertTrue(main.text(R.id.tv_log_ram_process_closed).endsWith("processes closed)"))
        assertTrue(DeviceActivityManager.killed.isNotEmpty())
    }

    @Test
    fun ramCleanKillsListedProcessesAndReportsResult() {
        val main = launchMain()
        val am = context.getSystemService(ActivityManager::class.java)
        // Raised to 2 GB available before the clean, so the read afterwards shows 2 GB used of 4
        // GB, which is 50%.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4 * GB; availMem = 2 * GB })
        main.click(R.id.rl_circulo_ram_shadow)
        settle(3000)

        val killed = DeviceActivityManager.killed
        // The app never asks to kill its own package.
        assertTrue(killed.isNotEmpty() && "com.obneren" !in killed)
        val closed = Regex("\\((-?\\d+) processes closed\\)").matchEntire(main.text(R.id.tv_log_ram_process_closed))!!
        // The regex allows a negative count; the expected freed text depends only on whether the
        // reported count is positive.
        val freed = if (closed.groupValues[1].toInt() > 0) "1.00 GB" else "0.00 KB"
        assertEquals(freed, main.text(R.id.tv_log_ram_detail))
        val time = main.text(R.id.tv_log_ram_date)
        assertEquals(listOf(freed, time), LogSettings.getRamLines(context))
        // The notification joins the freed amount and the trimmed time with a newline.
        assertTrue(notificationTexts().contains(freed + "\n" + time.trim()))
        assertEquals("2.00 GB/", main.text(R.id.tv_ram_status))
        assertEquals("50", main.text(R.id.tv_ram_percentage))
        assertFalse(main.ramCleaning)
    }

    @Test
    fun killSparesThisAppAndTheHomeLauncher() {
        // Registered for MAIN with category HOME so Main can look up the home launcher's package.
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.home"; name = "Home" } }
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        val main = launchMain()
        DeviceActivityManager.killed.clear()
        // The list holds this app's package, the home package in upper case, a null entry and one
        // other package; only the last may be killed, so matching ignores case and nulls are
        // skipped.
        main.killOtherProcesses(listOf(entry("com.obneren", 1), entry("COM.HOME", 2), null, entry("com.other", 3)))
        assertEquals(listOf("com.other"), DeviceActivityManager.killed)
    }

    @Test
    fun closedProcessesAreThoseMissingAfterTheClean() {
        val main = launchMain()
        val am = context.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4 * GB; availMem = 1536L * 1024 * 1024 })
        // Each pair is a process name with its Dalvik PSS in KB; pids are assigned 1, 2, 3, 4 by
        // position.
        val before = snapshot("com.a" to 1024, "com.b" to 2048, "com.c" to 4096, "com.d" to 512)
        // The after snapshot holds COM.B only, which matches com.b regardless of case, so com.a,
        // com.c and com.d count as closed.
        val holder = Main.ResultHolder().apply { this.before = before; after = snapshot("COM.B" to 1) }
        main.loadRamData(holder)
        settle(1000)

        assertEquals("(3 processes closed)", main.text(R.id.tv_log_ram_process_closed))
        assertEquals("512.00 MB", main.text(R.id.tv_log_ram_detail))
        val list = main.findViewById<com.github.ksoichiro.android.observablescrollview.ObservableListView>(R.id.gv_process_closed)
        // One spacer header, then one row of three.
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list)
        assertEquals("com.a", row.findViewById<TextView>(R.id.tv_name_process_closed_1).text)
        // Slot 2 holds com.c, whose 4096 KB of PSS shows as 4.00 MB.
        assertEquals("Released\n4.00 MB", row.findViewById<TextView>(R.id.tv_size_released_2).text)
        assertEquals("com.d", row.findViewById<TextView>(R.id.tv_name_process_closed_3).text)
    }

    @Test
    fun ramResultEndsWithoutMemoryInfosOrAfterList() {
        val main = launchMain()
        val list = main.findViewById<com.github.ksoichiro.android.observablescrollview.ObservableListView>(R.id.gv_process_closed)
        // No memory infos in the before snapshot: the closed row shows nothing released.
        main.ramCleaning = true
        main.loadRamData(Main.ResultHolder().apply {
            // Without memory infos the closed process has no PSS to report, so its row shows
            // nothing released.
            before = snapshot("com.a" to 1024).apply { memoryInfos = null }; after = snapshot()
        })
        settle(1000)
        assertEquals("(1 processes closed)", main.text(R.id.tv_log_ram_process_closed))
        assertEquals("Released\n0.00 KB", list.adapter.getView(1, null, list).findViewById<TextView>(R.id.tv_size_released_1).text)
        assertFalse(main.ramCleaning)
        // An after snapshot without a list closes nothing, and the clean still ends.
        main.ramCleaning = true
        // This snapshot has no processes list set, so nothing counts as closed and only the header
        // row remains.
        main.loadRamData(Main.ResultHolder().apply { before = snapshot("com.a" to 1024); after = models.ProcessSnapshot() })
        settle(1000)
        assertEquals(1, list.adapter.count)
        assertFalse(main.ramCleaning)
    }

    @Test
    fun closedProcessRowsHoldThreeAndHideEmptySlots() {
        // Four items with sizes 1 to 4 KB; in rows of three this adapter has two rows and no
        // header row.
        val items = (1..4).map { models.RamItem().apply { name = "p$it"; size = 1024L * it } }
        val adapter = app.ui.adapters.ClosedProcessAdapter(context, ArrayList(items))
        assertEquals(2, adapter.count)
        val parent = android.widget.FrameLayout(context)
        val full = adapter.getView(0, null, parent)
        assertEquals(View.VISIBLE, full.findViewById<View>(R.id.rl_pc3).visibility)
        // A recycled full row keeps no stale slots.
        val last = adapter.getView(1, full, parent)
        assertEquals("p4", last.findViewById<TextView>(R.id.tv_name_process_closed_1).text)
        assertEquals(View.INVISIBLE, last.findViewById<View>(R.id.rl_pc2).visibility)
        assertEquals(View.INVISIBLE, last.findViewById<View>(R.id.rl_pc3).visibility)
    }

    private val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" } }

    private fun entry(name: String, pid: Int) = models.ProcessEntry(name, pid)

    /**
     * Processes and memory infos are built in the same order, so the info at index i belongs to
     * the process with pid i + 1.
     */
    private fun snapshot(vararg pss: Pair<String, Int>) = models.ProcessSnapshot().apply {
        processes = ArrayList(pss.mapIndexed { i, (name, _) -> entry(name, i + 1) })
        setMemory(Array(pss.size) { Debug.MemoryInfo().apply { dalvikPss = pss[it].second } })
    }
}
