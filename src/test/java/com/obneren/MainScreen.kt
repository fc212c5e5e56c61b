/*
 * Boots the app's launcher activity on a device with stubbed storage, RAM and battery figures,
 * taps away the splash layer, prints every visible non-blank text and renders the window to a PNG.
 * The companion helpers are shared with MainTest. prepareDevice must run before the activity is
 * created, so its first reads see the stubbed figures. launchMain resolves the launcher from the
 * manifest and drives the full lifecycle. settle pumps the paused main looper in 20 ms steps
 * against the wall clock, so background threads that post back to the main thread get real time to
 * finish.
 */
package com.obneren

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obneren.activities.Main
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Starts the app under Robolectric, its host here: launches Main (the manifest's launcher) on a
 * 64 GB data partition with 16 GB free, 4 GB of RAM with 1 GB available and a 80% battery, prints
 * the texts the main screen shows and writes target/main-screen.png.
 * Run with: mvn -q test -Dtest=MainScreen
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreen {

    @Test
    fun start() {
        // launchMain has already settled for 5 s, so the first loads are done before the tap and
        // the overlay can be dismissed.
        val activity = launchMain()
        // The splash layer stays until its boost button is tapped, as a person would.
        activity.findViewById<View>(R.id.iv_boost_overlay).performClick()
        // One more second of looper time lets the overlay removal and any running animation finish
        // before measuring and drawing.
        settle(1000)
        // The decor view is the window root, so both the text dump and the bitmap cover the whole
        // window, not just the content layout.
        val root = activity.window.decorView
        printTexts(root)
        // The bitmap takes the laid-out size of the root; with native graphics mode the Canvas
        // draws real pixels rather than a recorded stub.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 has no effect; use closes the stream
        // even if compress throws, and the target directory must already exist.
        FileOutputStream(File("target/main-screen.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/main-screen.png")
    }

    /**
     * Pre-order depth-first walk; isShown is false when the view or any ancestor is not VISIBLE,
     * so a hidden subtree is pruned at its root and none of its children are visited.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        // Subclasses of TextView such as buttons and check boxes match too, so their labels are
        // printed as well.
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        /**
         * Bytes in a binary gigabyte (1,073,741,824), kept as Long so products such as 64 * GB do
         * not overflow Int.
         */
        const val GB = 1024L * 1024L * 1024L

        /** Sets the device figures, launches Main and lets its first loads finish. */
        fun launchMain(): Main {
            val context = prepareDevice()
            // The manifest's launcher names the activity to start.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Main>
            // setup() runs create, start, postCreate, resume and visible in order, and passing the
            // launch intent makes it the activity's getIntent().
            val main = Robolectric.buildActivity(launcher, launch).setup().get()
            settle(5000)
            return main
        }

        /** 64 GB storage with 16 GB free, 4 GB RAM with 1 GB available, battery 80%, 31.5 °C, 4100 mV. */
        fun prepareDevice(): Context {
            val context = RuntimeEnvironment.getApplication()
            // Environment.isExternalStorageManager() reads the first external dir.
            ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
            // Arguments are block count, free blocks and available blocks in 4096-byte blocks: 64
            // GB gives 16,777,216 blocks and 16 GB gives 4,194,304. Both are computed in Long and
            // fit in Int after toInt.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), (64 * GB / 4096).toInt(), (16 * GB / 4096).toInt(), (16 * GB / 4096).toInt())
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // With 4 GB total and 1 GB available, the main screen reports 3 GB used, which is 75%.
            shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4 * GB; availMem = 1 * GB })
            // A sticky broadcast is kept by the system and handed to any receiver registered later
            // for this action, so the activity sees the battery state as soon as it registers.
            context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
                putExtra(BatteryManager.EXTRA_LEVEL, 80)
                putExtra(BatteryManager.EXTRA_SCALE, 100)
                // Battery temperature is given in tenths of a degree Celsius, and voltage in
                // millivolts.
                putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
            })
            return context
        }

        /**
         * Runs the main looper, its clock keeping pace, while the IO stages, the counting threads
         * and the animations finish.
         */
        fun settle(millis: Long = 3000) {
            // The deadline is on the wall clock, not the looper's clock, because background
            // threads need real time to run.
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) {
                // idleFor advances the paused main looper by 20 ms and runs every message due in
                // that span, moving delayed posts and animations forward. The sleep then gives
                // worker threads 20 ms of real time, so settle(1000) makes about 50 rounds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
        }
    }
}
