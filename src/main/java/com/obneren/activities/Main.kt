/*
 * Drives the device dashboard screen: it shows storage and RAM usage, battery, temperature,
 * voltage, CPU and process counts, and runs a storage clean and a RAM clean that stops other apps'
 * background processes. Slow work runs in coroutines on the IO dispatcher and switches to the main
 * dispatcher for UI updates. The percentage labels count up or down through worker threads that
 * post each step to main-looper handlers. A RAM clean compares a before and an after process
 * snapshot held in a ResultHolder and lists the processes that disappeared in the left drawer.
 * onCreate starts both loading animations and sets both busy flags, and onResume then refreshes
 * the cache size and RAM figures.
 */
package com.obneren.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.view.animation.ScaleAnimation
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.github.ksoichiro.android.observablescrollview.ObservableListView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState
import com.github.ksoichiro.android.observablescrollview.ScrollUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.obneren.R
import com.obneren.obneRenApp
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.device.StorageMonitor
import app.device.StorageScanner
import app.device.MemoryBarAnimation
import utils.LogSettings
import utils.ProcessLister
import app.ui.adapters.ClosedProcessAdapter
import listeners.AdListener
import monitors.AdManager
import models.ProcessEntry
import models.CpuStats
import models.ProcessSnapshot
import models.RamItem
import util.notifyResult
import app.common.ScanHelper

/**
 * Implements AdListener, whose onUpdate refreshes the battery readings, and
 * ObservableScrollViewCallbacks, whose onScrollChanged moves the header as the closed-process list
 * scrolls.
 */
class Main : Activity(), AdListener, ObservableScrollViewCallbacks {

    internal var cleanProgressLayout: RelativeLayout? = null
    private var ramProgressLayout: RelativeLayout? = null
    private var cleanRowLayout: RelativeLayout? = null
    private var ramRowLayout: RelativeLayout? = null
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var rightDrawer: RelativeLayout
    private lateinit var leftDrawer: RelativeLayout
    /**
     * Display width in pixels, set in onCreate. The storage and RAM bars scale their target widths
     * from it.
     */
    internal var screenWidth: Int = 0
    private lateinit var tvCleanPercentage: TextView
    private lateinit var tvCleanStatus: TextView
    private lateinit var tvRamPercentage: TextView
    private lateinit var tvRamStatus: TextView
    private lateinit var tvTempValue: TextView
    private lateinit var tvTempUnit: TextView
    private lateinit var batteryIcon: ImageView
    private lateinit var ramShadow: ImageView
    internal lateinit var cleanScaleInAnimation: Animation
    private lateinit var ramScaleAnimation: Animation
    private lateinit var ramShrinkAnimation: Animation
    private lateinit var cleanFadeAnimation: Animation
    internal lateinit var cleanIcon: ImageView
    private lateinit var ramIcon: ImageView
    private lateinit var boostIcon: ImageView
    /**
     * Captured from boostIcon's layout position the first time the overlay is removed, and never
     * replaced after that.
     */
    private var boostBounds: Rect? = null
    private var cleanAdapter: ClosedProcessAdapter? = null
    private var overlayView: View? = null
    private var tvPopup: TextView? = null
    private var cleanAnimator: ValueAnimator? = null
    private lateinit var cleanLoadingIcon: ImageView
    private var ramAnimator: ValueAnimator? = null
    private lateinit var ramLoadingIcon: ImageView
    private var adManager: AdManager? = null
    /**
     * The RAM and storage busy flags. While either one is true, the overlay's boost button does
     * nothing.
     */
    internal var ramCleaning: Boolean = false
    internal var storageCleaning: Boolean = false
    /**
     * Last storage usage as a percentage from 0 to 100, computed in onCreate.
     */
    internal var storagePercent: Double = 0.0
    /**
     * Last RAM percentage shown. The next RamAnimator counts from its truncated value, so the
     * label moves from the old figure to the new one.
     */
    private var ramPercent: Double = 0.0
    private lateinit var tvBatteryValue: TextView
    internal var cleanedBytes: Long = 0L
    internal lateinit var tvCpuValue: TextView
    internal lateinit var tvProcessValue: TextView
    private lateinit var tvVoltageValue: TextView
    private var processListView: ObservableListView? = null
    /**
     * Available RAM recorded at the end of the previous loadRamDataSuspend run. It starts at 0, so
     * the first run has no earlier value to compare against.
     */
    private var lastAvailableRam: Long = 0L
    /**
     * Height in pixels of the list's spacer header. onScrollChanged also divides by it to fade the
     * header background.
     */
    private var headerHeight: Int = 0
    internal lateinit var tvLogStorageDate: TextView
    private lateinit var tvLogRamDate: TextView
    internal lateinit var tvLogStorageDetail: TextView
    private lateinit var tvLogRamDetail: TextView
    private lateinit var tvLogRamProcessClosed: TextView
    private lateinit var panelLayout: RelativeLayout
    private lateinit var overlayBackground: View
    /**
     * Package that resolves the HOME intent. killOtherProcesses skips it so the launcher keeps
     * running.
     */
    private var homePackage: String? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * true shows the temperature in Celsius and false in Fahrenheit. toggleTemperatureUnit flips
     * it.
     */
    private var isCelsius: Boolean = true
    private val mainDispatcher = Dispatchers.Main
    private val ioDispatcher = Dispatchers.IO
    /**
     * Every launch in this class starts on the IO dispatcher, and each step switches with
     * withContext. onDestroy cancels this scope.
     */
    private val scope = CoroutineScope(ioDispatcher)
    /**
     * Each handler is bound to the main looper, so the worker threads in CleanAnimator and
     * RamAnimator can update labels through them.
     */
    private val ramHandler = RamHandler()
    private val cleanHandler = CleanHandler()
    private val cleanStatusHandler = CleanStatusHandler(this)
    /**
     * Scale applied to both loading-icon matrices before their horizontal translation.
     */
    private val screenDensity = 1f
    private var cleanMatrix = Matrix()
    /**
     * 1 means the next sweep moves the drawable left, and 2 means it moves back to offset 0. Each
     * finished sweep switches the value.
     */
    private var cleanDirection = 1
    private var cleanRect = RectF()
    private var ramMatrix = Matrix()
    private var ramDirection = 1
    private var ramRect = RectF()

    /**
     * Fades the storage loading icon in over one second. The icon becomes VISIBLE only when the
     * fade ends.
     */
    private fun showCleanLoading() {
        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 1000
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    cleanLoadingIcon.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
        }
        cleanLoadingIcon.startAnimation(fadeIn)
    }

    private fun showRamLoading() {
        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 1000
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    ramLoadingIcon.visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
        }
        ramLoadingIcon.startAnimation(fadeIn)
    }

    /**
     * Builds the start overlay over the whole rl_main layout. Its root swallows taps, and its
     * boost image calls onOverlayBoostClicked.
     */
    private fun setCleanPanel() {
        val mainLayout = findViewById<RelativeLayout>(R.id.rl_main)
        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay, null).apply {
            setOnClickListener { onOverlayClicked(it) }
        }
        overlayView!!.findViewById<ImageView>(R.id.iv_boost_overlay).setOnClickListener { onOverlayBoostClicked(this@Main, it) }
        overlayView!!.findViewById<TextView>(R.id.tv_name).typeface = obneRenApp.labelTypeface
        overlayView!!.findViewById<TextView>(R.id.tv_slogan).typeface = obneRenApp.secondaryTypeface
        tvPopup = overlayView!!.findViewById(R.id.tv_popup)
        tvPopup!!.typeface = obneRenApp.primaryTypeface
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        mainLayout.addView(overlayView, params)
    }

    // Swallows taps so they do not reach the views below the overlay
    private fun onOverlayClicked(v: View) {
    }

    /**
     * Dismisses the overlay and plays the boost animations only when neither clean is running.
     * Because onCreate sets both flags, this waits until both cleans have cleared them.
     */
    private fun onOverlayBoostClicked(thisMain: Main, v: View) {
        if (!thisMain.storageCleaning && !thisMain.ramCleaning) {
            hideOverlayAndAnimate()
        }
    }

    /**
     * Marks the storage row as selected and starts the loading sweep. The matrix setup is posted
     * so it runs after the icon has been laid out and has a width.
     */
    private fun showCleanAnimation() {
        cleanRowLayout!!.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_background_selected))
        showCleanLoading()
        cleanLoadingIcon.post {
            applyCleanMatrix(this@Main)
        }
    }

    /**
     * Scales the storage icon's matrix, applies it to the image, then starts the first sweep
     * through animateCleanBounds.
     */
    private fun applyCleanMatrix(thisMain: Main) {
        thisMain.cleanMatrix.apply {
            val d = thisMain.screenDensity
            postScale(d, d)
            thisMain.cleanLoadingIcon.imageMatrix = thisMain.cleanMatrix
            thisMain.animateCleanBounds()
        }
    }

    /**
     * Maps the drawable's bounds through the current matrix, then animates its left edge.
     * Direction 1 moves it left until its right edge meets the view's right edge. For example, a
     * mapped drawable 600 wide at left 0 in a view 200 wide moves from 0 to -400. Direction 2
     * moves it back to 0. Because the rect is mapped through the matrix, the second sweep starts
     * from -400.
     */
    private fun animateCleanBounds() {
        updateCleanBoundsMatrix()
        if (cleanDirection == 1) {
            animateCleanTranslation(cleanRect.left, cleanRect.left - (cleanRect.right - cleanLoadingIcon.width))
        } else {
            animateCleanTranslation(cleanRect.left, 0f)
        }
    }

    private fun showRamAnimation() {
        ramRowLayout!!.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_background_selected))
        showRamLoading()
        ramLoadingIcon.post {
            applyRamMatrix(this@Main)
        }
    }

    /**
     * Runs one five-second sweep of the storage loading drawable. The end listener flips
     * cleanDirection and starts the next sweep, so the sweeps repeat until resetCleanState removes
     * the listener.
     */
    private fun animateCleanTranslation(from: Float, to: Float) {
        cleanAnimator = ValueAnimator.ofFloat(from, to).apply {
            addUpdateListener { onCleanAnimationUpdate(this@Main, it) }
            duration = 5000L
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    cleanDirection = if (cleanDirection == 1) 2 else 1
                    animateCleanBounds()
                }
            })
        }
        cleanAnimator!!.start()
    }

    /**
     * Matches applyCleanMatrix, but for the RAM loading icon.
     */
    private fun applyRamMatrix(thisMain: Main) {
        thisMain.ramMatrix.apply {
            val d = thisMain.screenDensity
            postScale(d, d)
            thisMain.ramLoadingIcon.imageMatrix = thisMain.ramMatrix
            thisMain.updateRamBounds()
        }
    }

    /**
     * Rebuilds the matrix on each animation frame, scaling it and then translating it by the
     * animated x offset, so the translations never add up.
     */
    private fun onCleanAnimationUpdate(thisMain: Main, animation: ValueAnimator) {
        val t = animation.animatedValue as Float
        thisMain.cleanMatrix.reset()
        thisMain.cleanMatrix.apply {
            val d = thisMain.screenDensity
            postScale(d, d)
            thisMain.cleanMatrix.postTranslate(t, 0f)
            thisMain.cleanLoadingIcon.imageMatrix = thisMain.cleanMatrix
        }
    }

    /**
     * Stops the storage loading animation half a second later, on the main thread.
     */
    internal fun scheduleCleanReset() {
        Handler(Looper.getMainLooper()).postDelayed({ resetCleanState(this@Main) }, 500L)
    }

    /**
     * Matches animateCleanBounds, but uses the RAM icon, rect and direction.
     */
    private fun updateRamBounds() {
        updateRamBoundsMatrix()
        if (ramDirection == 1) {
            animateRamTranslation(ramRect.left, ramRect.left - (ramRect.right - ramLoadingIcon.width))
        } else {
            animateRamTranslation(ramRect.left, 0f)
        }
    }

    /**
     * Does nothing unless a storage sweep is running. Otherwise it resets the matrix, the
     * direction and the rect so the next sweep starts fresh. The listeners are removed before
     * cancel, because cancel ends the animator and the end listener would start a new sweep. It
     * then fades the icon out and restores the row colour.
     */
    private fun resetCleanState(thisMain: Main) {
        if (thisMain.cleanAnimator != null) {
            thisMain.cleanMatrix = Matrix()
            thisMain.cleanDirection = 1
            thisMain.cleanRect = RectF()
            thisMain.cleanAnimator!!.removeAllListeners()
            thisMain.cleanAnimator!!.cancel()
            thisMain.cleanAnimator = null
            fadeOutCleanLoading()
            thisMain.cleanRowLayout!!.setBackgroundColor(ContextCompat.getColor(thisMain, R.color.blue_primary))
        }
    }

    /**
     * Matches animateCleanTranslation, but for the RAM loading icon. It repeats until
     * resetRamState removes the listener.
     */
    private fun animateRamTranslation(from: Float, to: Float) {
        ramAnimator = ValueAnimator.ofFloat(from, to).apply {
            addUpdateListener { onRamAnimationUpdate(this@Main, it) }
            duration = 5000L
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    ramDirection = if (ramDirection == 1) 2 else 1
                    updateRamBounds()
                }
            })
        }
        ramAnimator!!.start()
    }

    /**
     * Stops the RAM loading animation half a second later. loadRamDataSuspend calls it when the
     * RAM figures have been shown.
     */
    private fun scheduleRamReset() {
        Handler(Looper.getMainLooper()).postDelayed({ resetRamState(this@Main) }, 500L)
    }

    private fun onRamAnimationUpdate(thisMain: Main, animation: ValueAnimator) {
        val t = animation.animatedValue as Float
        thisMain.ramMatrix.reset()
        thisMain.ramMatrix.apply {
            val d = thisMain.screenDensity
            postScale(d, d)
            thisMain.ramMatrix.postTranslate(t, 0f)
            thisMain.ramLoadingIcon.imageMatrix = thisMain.ramMatrix
        }
    }

    /**
     * Matches resetCleanState, including removing listeners before cancel so the end listener does
     * not restart the sweep.
     */
    private fun resetRamState(thisMain: Main) {
        if (thisMain.ramAnimator != null) {
            thisMain.ramMatrix = Matrix()
            thisMain.ramDirection = 1
            thisMain.ramRect = RectF()
            thisMain.ramAnimator!!.removeAllListeners()
            thisMain.ramAnimator!!.cancel()
            thisMain.ramAnimator = null
            thisMain.ramRowLayout!!.setBackgroundColor(ContextCompat.getColor(thisMain, R.color.blue_primary))
            fadeOutRamLoading()
        }
    }

    /**
     * Lists processes through ActivityManager.runningAppProcesses. A null result gives an empty
     * list, never null.
     */
    private fun getRunningProcessesLegacy(): MutableList<ProcessEntry>? {
        val list = mutableListOf<ProcessEntry>()
        val activityManager = getSystemService("activity") as ActivityManager
        activityManager.runningAppProcesses?.forEach { info ->
            list.add(ProcessEntry(info.processName, info.pid))
        }
        return list
    }

    /**
     * Reads level, temperature and voltage from StorageScanner.helper. The icon takes the first
     * threshold the level does not exceed. For example, level 30 passes 25 and stops at 50, and
     * level 5 gives the empty icon. Any exception is printed, and the labels set before it stay as
     * they are.
     */
    private fun refreshBatteryInfo() {
        try {
            val level = StorageScanner.helper.level
            tvBatteryValue.text = level.toString()
            updateTemperature(StorageScanner.helper)
            tvVoltageValue.text = StorageScanner.helper.voltage.toString()

            when {
                level <= 5 -> batteryIcon.setImageResource(R.drawable.ic_bateria_0)
                level <= 25 -> batteryIcon.setImageResource(R.drawable.ic_bateria_25)
                level <= 50 -> batteryIcon.setImageResource(R.drawable.ic_bateria_50)
                level <= 75 -> batteryIcon.setImageResource(R.drawable.ic_bateria_75)
                else -> batteryIcon.setImageResource(R.drawable.ic_bateria_100)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lists processes on Lollipop and later from ProcessLister, keeping the package name and pid.
     * It returns null if the listing throws.
     */
    private fun getRunningProcessesModern(): MutableList<ProcessEntry>? {
        return try {
            ProcessLister.list().map { ProcessEntry(it.packageName, it.pid) }.toMutableList()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Measures package sizes first, then launches the async refresh. If measurePackages throws,
     * the refresh is skipped.
     */
    internal fun refreshCacheSize(bytes: LongArray?, value: Long) {
        try {
            StorageScanner.measurePackages(this)
            refreshCacheSizeAsync(bytes, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Converts and truncates. For example, 25 gives 77, and 37 gives 98.6, shown as 98.
     */
    private fun celsiusToFahrenheit(temp: Int): Int = (temp * 1.8 + 32).toInt()

    /**
     * Sets cleanRect to the drawable's intrinsic bounds after the current matrix is applied, so
     * its left edge includes any translation already made.
     */
    private fun updateCleanBoundsMatrix() {
        cleanRect.set(0f, 0f, cleanLoadingIcon.drawable.intrinsicWidth.toFloat(), cleanLoadingIcon.drawable.intrinsicHeight.toFloat())
        cleanMatrix.mapRect(cleanRect)
    }

    private fun cleanRam() {
        scope.launch {
            cleanRamSuspend()
        }
    }

    private fun updateRamBoundsMatrix() {
        ramRect.set(0f, 0f, ramLoadingIcon.drawable.intrinsicWidth.toFloat(), ramLoadingIcon.drawable.intrinsicHeight.toFloat())
        ramMatrix.mapRect(ramRect)
    }

    /**
     * Runs in three steps: UI setup on the main thread, the clean on IO, then the result on the
     * main thread. ramCleaning is set first, so the overlay boost is ignored while the clean runs.
     * The same ResultHolder is passed from the IO step to the final main-thread step.
     */
    private suspend fun cleanRamSuspend() {
        val bundle = ResultHolder()

        withContext(mainDispatcher) {
            ramCleaning = true
            showRamAnimation()
            setupProcessList()
        }

        withContext(ioDispatcher) {
            cleanRam(bundle, this@Main)
        }

        withContext(mainDispatcher) {
            applyRamClean(this@Main, bundle)
        }
    }

    private fun cleanStorage() {
        scope.launch {
            cleanStorageSuspend()
        }
    }

    private suspend fun cleanStorageSuspend() {
        // Ref holders let the IO step fill in values that the later main-thread step reads. stats
        // starts as a two-element array.
        val stats = Ref.ObjectRef<LongArray?>()
        stats.element = LongArray(2)
        val cacheSize = Ref.LongRef()

        // Sets the storage busy flag and starts the loading sweep before any IO work begins.
        withContext(mainDispatcher) {
            storageCleaning = true
            showCleanAnimation()
        }

        withContext(ioDispatcher) {
            loadStorageSize(this@Main, cacheSize, stats)
        }

        withContext(mainDispatcher) {
            applyStorageResult(this@Main, stats, cacheSize)
        }
    }

    private fun closeLeftDrawer() {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer)
        }
    }

    /**
     * Builds a snapshot of the running processes together with their memory use. pids[i] holds the
     * pid of entry i, and getProcessMemoryInfo returns one MemoryInfo per pid in the same order,
     * so the memory entries line up with the process list. If processList returns null, the
     * snapshot is returned without processes or memory.
     */
    internal fun buildProcessMemory(): ProcessSnapshot {
        val holder = ProcessSnapshot()

        val processes = processList()

        processes?.let {
            val processList = ArrayList<ProcessEntry>()
            val pids = IntArray(it.size)

            it.forEachIndexed { i, process ->
                process?.let { p ->
                    pids[i] = p.pid
                    processList += p
                }
            }

            holder.setProcesses(processList)

            val activityManager = getSystemService("activity") as ActivityManager
            holder.setMemory(activityManager.getProcessMemoryInfo(pids))
        }

        return holder
    }

    /**
     * Uses the ProcessLister route on Lollipop and later and the ActivityManager route on older
     * releases.
     */
    internal fun processList(): MutableList<ProcessEntry>? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getRunningProcessesModern()
        } else {
            getRunningProcessesLegacy()
        }
    }

    /**
     * Resolves the default activity for the HOME intent and returns its package, or null when
     * nothing resolves.
     */
    private fun getHomePackageName(): String? {
        val intent = Intent("android.intent.action.MAIN").apply {
            addCategory("android.intent.category.HOME")
        }
        val resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolveInfo?.activityInfo?.packageName
    }

    /**
     * Sends one percentage step to CleanHandler under the key "i", which CleanHandler reads back
     * and truncates for the label.
     */
    private fun sendStorageMessage(value: Double) {
        cleanHandler.obtainMessage().apply {
            Bundle().apply {
                putDouble("i", value)
                data = this
            }
            cleanHandler.sendMessage(this)
        }
    }

    /**
     * Sends an empty message. CleanStatusHandler recomputes the used-storage text itself.
     */
    internal fun sendStorageStatus() {
        cleanStatusHandler.obtainMessage().apply {
            cleanStatusHandler.sendMessage(this)
        }
    }

    /**
     * Fades the storage loading icon out over one second and sets it to GONE when the fade ends.
     */
    private fun fadeOutCleanLoading() {
        AlphaAnimation(1f, 0f).apply {
            duration = 1000
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    cleanLoadingIcon.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
        }.also { cleanLoadingIcon.startAnimation(it) }
    }

    /**
     * Fades the RAM loading icon out over one second and sets it to GONE when the fade ends.
     */
    private fun fadeOutRamLoading() {
        AlphaAnimation(1f, 0f).apply {
            duration = 1000
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    ramLoadingIcon.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationStart(animation: Animation) {
                }
            })
        }.also { ramLoadingIcon.startAnimation(it) }
    }

    // Kills every listed background process except this app and the home launcher
    internal fun killOtherProcesses(processes: List<ProcessEntry?>?) {
        processes?.forEach { process ->
            process?.let { p ->
                if (!p.packageName.equals(packageName, true) && !p.packageName.equals(homePackage, true)) {
                    killBackgroundProcess(p.packageName)
                }
            }
        }
    }

    /**
     * Creates the empty closed-process adapter only once and scrolls the list back to the top.
     */
    private fun setupProcessList() {
        if (cleanAdapter == null) {
            cleanAdapter = ClosedProcessAdapter(applicationContext, ArrayList()).also { processListView!!.adapter = it }
        }
        processListView!!.scrollVerticallyTo(0)
    }

    /**
     * Passing null, as onResume does, refreshes the RAM figures without writing the clean log.
     */
    internal fun loadRamData(holder: ResultHolder?) {
        scope.launch {
            loadRamDataSuspend(holder)
        }
    }

    /**
     * Reads available and used RAM and the usage percentage on IO into Ref holders, then shows
     * them on the main thread.
     */
    private suspend fun loadRamDataSuspend(holder: ResultHolder?) {
        val usedBytes = Ref.LongRef()
        val availableBytes = Ref.LongRef()
        val usage = Ref.DoubleRef()
        withContext(ioDispatcher) {
            loadRamSnapshot(this@Main, availableBytes, usedBytes, usage)
        }

        loadRamDataSuspend(usage.element, holder, usedBytes.element, availableBytes.element)
    }

    private suspend fun loadRamDataSuspend(
        usedPercent: Double,
        beforeClean: ResultHolder?,
        usedRam: Long,
        availableRam: Long
    ) {
        withContext(Dispatchers.Main) {
            try {
                // The count starts at the previous percentage, truncated. For example, 63.8
                // becomes 63, so a new value of 41.2 counts down 63, 62 and so on to 42, then
                // sends 41.2.
                val startPercent = ramPercent.toInt()
                val runnable = RamAnimator(startPercent, usedPercent)
                Thread(runnable).start()
                ramPercent = usedPercent

                val barWidth = usedPercent * screenWidth
                // The bar target is barWidth / 100, truncated to Int. For example, usedPercent 50.0
                // and screenWidth 200 give 10000, so the target is 100.
                val memoryBarAnimation: Animation = MemoryBarAnimation(ramProgressLayout!!, (barWidth / 100).toInt())
                memoryBarAnimation.setDuration(400L)

                // Get cleared apps
                if (beforeClean?.before != null && beforeClean.before!!.processes != null) {
                    val date = Date()
                    // The leading space separates the time from the label. "HH" is a 24-hour clock.
                    val time = " " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
                    tvLogRamDate.setText(time)

                    val runningTasks: List<ProcessEntry>? = beforeClean.after?.processes
                    var freeRAMMessage = ""
                    var closedMessage = ""
                    if (runningTasks != null) {
                        // Counts the closed processes as the difference in list sizes. For
                        // example, 12 processes before and 9 after give 3.
                        val closedCount = beforeClean.before!!.processes!!.size - beforeClean.after!!.processes!!.size
                        // Freed RAM is reported only when lastAvailableRam is below availableRam
                        // and at least one process closed. For example, 500 MB available now and
                        // 300 MB before reports 200 MB. Otherwise it reports zero.
                        if (lastAvailableRam < availableRam && closedCount > 0) {
                            freeRAMMessage = StorageScanner.formatSize(availableRam - lastAvailableRam)
                            closedMessage = "(" + getString(R.string.processes_closed, closedCount.toString()) + ")"
                        } else {
                            freeRAMMessage = StorageScanner.formatSize(0L)
                            closedMessage = "(" + getString(
                                R.string.processes_closed,
                                (beforeClean.before!!.processes!!.size - beforeClean.after!!.processes!!.size).toString()
                            ) + ")"
                        }
                        applicationContext.notifyResult(freeRAMMessage, time)
                    }

                    // Get list of closed apps
                    val endList = ProcessSnapshot()
                    // The memory array is sized to the full before list but filled from index 0 in
                    // order of closing. For example, before [a, b, c] and after [a, c] give
                    // processes [b], with memoryInfos[0] taken from before index 1.
                    endList.processes = arrayListOf<ProcessEntry>()
                    endList.memoryInfos = arrayOfNulls<Debug.MemoryInfo>(beforeClean.before!!.processes!!.size)

                    // A process counts as closed when no after entry has the same package name,
                    // ignoring case. This search checks every after entry for each before entry.
                    for ((index, preClosedApp) in beforeClean.before!!.processes!!.withIndex()) {
                        // Without an after list nothing is known to be closed.
                        var closed = runningTasks != null
                        for (afterClosedApp in runningTasks.orEmpty()) {
                            if (preClosedApp.packageName.equals(afterClosedApp.packageName, true)) {
                                closed = false
                                break
                            }
                        }

                        if (closed) {
                            endList.processes!!.add(beforeClean.before!!.processes!![index])
                            if (beforeClean.before!!.memoryInfos != null) {
                                endList.memoryInfos!![endList.processes!!.size - 1] =
                                    beforeClean.before!!.memoryInfos!![index]
                            }
                        }
                    }

                    // Get names and icons of closed apps
                    val ramItems = ArrayList<RamItem>()
                    for ((index, appName) in endList.processes!!.withIndex()) {
                        var appNameL = appName.packageName
                        var appIcon: Drawable? = null
                        try {
                            // If the package can't be looked up, the raw package name and no icon
                            // are kept, so the row still appears.
                            val packageInfo: PackageInfo = packageManager.getPackageInfo(appNameL, 0)
                            appNameL = packageInfo.applicationInfo.loadLabel(packageManager).toString()
                            appIcon = packageInfo.applicationInfo.loadIcon(packageManager)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        val item = RamItem()
                        item.name = appNameL
                        // A closed process without a memory info entry is shown as releasing 0.
                        val memoryInfo: Debug.MemoryInfo? = endList.memoryInfos!![index]
                        // totalPss is in KiB, so multiplying by 1024 gives bytes. For example,
                        // 2048 becomes 2097152. It is widened first so large sizes can't overflow.
                        item.size = (memoryInfo?.totalPss ?: 0).toLong() * 1024
                        item.icon = appIcon
                        ramItems.add(item)
                        endList.memoryInfos!![index]?.totalPss
                    }

                    // A new adapter replaces the old one on each logged clean, so the list shows
                    // only the latest clean's closed processes.
                    cleanAdapter = ClosedProcessAdapter(applicationContext, ramItems)

                    // Animations and refreshing list
                    processListView!!.setAdapter(cleanAdapter)
                    processListView!!.scrollVerticallyTo(0)
                    tvLogRamDetail.setText(freeRAMMessage)
                    tvLogRamProcessClosed.setText(closedMessage)
                    ramIcon.startAnimation(ramScaleAnimation)
                    openLeftDrawerIfNeeded()
                }
                // This must come after the freed-RAM message, because that comparison reads the
                // previous available RAM.
                lastAvailableRam = availableRam

                // Animate memory bar
                ramProgressLayout!!.startAnimation(memoryBarAnimation)
                scheduleRamReset()
                // Lists processes again to show the current count. A null listing shows 0.
                tvProcessValue.setText((processList()?.size ?: 0).toString())
                tvRamStatus.setText(String.format("%s/", StorageScanner.formatSize(usedRam)))
                // Clears the RAM busy flag even when no log was written. An exception earlier in
                // the block skips this line, and the flag stays set.
                ramCleaning = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Holds the process snapshots taken before and after a RAM clean. loadRamDataSuspend writes
     * the log only when before and its process list are both set, and it finds closed processes
     * only when after has a list.
     */
    class ResultHolder {
        var before: ProcessSnapshot? = null
        var after: ProcessSnapshot? = null
    }

    /**
     * Asks ActivityManager to kill the background processes of the named package.
     */
    private fun killBackgroundProcess(packageName: String) {
        val am = getSystemService("activity") as ActivityManager
        am.killBackgroundProcesses(packageName)
    }

    /**
     * Removes the overlay and drops the references to it. The boost icon's bounds are recorded
     * only if they were not recorded before.
     */
    internal fun hideOverlay() {
        findViewById<RelativeLayout>(R.id.rl_main).removeView(overlayView)
        tvPopup = null
        overlayView = null
        if (boostBounds == null) {
            boostBounds = Rect(boostIcon.left, boostIcon.top, boostIcon.right, boostIcon.bottom)
        }
    }

    /**
     * Matches hideOverlay, then plays the boost icon's scale animation and fades in the shadow.
     */
    private fun hideOverlayAndAnimate() {
        findViewById<RelativeLayout>(R.id.rl_main).removeView(overlayView)
        tvPopup = null
        overlayView = null
        if (boostBounds == null) {
            boostBounds = Rect(boostIcon.left, boostIcon.top, boostIcon.right, boostIcon.bottom)
        }
        boostIcon.startAnimation(ramShrinkAnimation)
        ramShadow.startAnimation(cleanFadeAnimation)
    }

    /**
     * Always closes the left drawer first, then toggles the right drawer.
     */
    private fun toggleDrawers(v: View) {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer)
        }
        if (drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer)
        } else {
            drawerLayout.openDrawer(rightDrawer)
        }
    }

    private fun syncDrawerToggle() {
        try {
            drawerToggle.syncState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openPrivacyPolicy(v: View) {
        startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://www.appvendor.example/aboutus/privacy")))
        drawerLayout.closeDrawer(rightDrawer)
    }

    /**
     * The analytics event names the unit being switched to, so the name is chosen before the flag
     * flips. The temperature is then redrawn from the current reading.
     */
    private fun toggleTemperatureUnit(v: View) {
        val eventName = if (isCelsius) "change_to_Farenheit" else "change_to_celsius"
        isCelsius = !isCelsius
        updateTemperature(StorageScanner.helper)
        analytics!!.logEvent(eventName, null)
    }

    private fun startStorageClean(v: View) {
        cleanStorage()
    }

    private fun startRamClean(v: View) {
        cleanRam()
    }

    private fun openDeviceAnalyzer(v: View) {
        startActivity(Intent(applicationContext, AnalyzeDeviceActivity::class.java))
    }

    /**
     * Launches both cleans. Each one runs in its own coroutine on the scope, so they can overlap.
     */
    private fun cleanStorageAndRam(v: View) {
        cleanStorage()
        cleanRam()
    }

    /**
     * A checked box stores 0, which stops openLeftDrawerIfNeeded from opening the log drawer, and
     * also closes the drawer. An unchecked box stores 1.
     */
    private fun onCacheToggled(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            LogSettings.setEnabled(applicationContext, 0)
            closeLeftDrawer()
        } else {
            LogSettings.setEnabled(applicationContext, 1)
        }
    }

    private fun openAboutUs(v: View) {
        startActivity(Intent(applicationContext, AboutUs::class.java))
        overridePendingTransition(R.anim.right_to_left_in, R.anim.abc_fade_out)
        drawerLayout.closeDrawer(rightDrawer)
    }

    /**
     * Opens the store page for this package. If no app handles the market scheme, it falls back to
     * the web address.
     */
    private fun rateApp(v: View) {
        val pkg = packageName
        try {
            startActivity(Intent("android.intent.action.VIEW", Uri.parse("market://details?id=$pkg")))
        } catch (exc: ActivityNotFoundException) {
            startActivity(Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=$pkg")))
        }
        drawerLayout.closeDrawer(rightDrawer)
    }

    /**
     * Opens the log drawer after a clean only when the stored setting is 1 and the drawer is not
     * already open.
     */
    internal fun openLeftDrawerIfNeeded() {
        if (LogSettings.getEnabled(applicationContext) == 1 && !drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.openDrawer(leftDrawer)
        }
    }

    private fun refreshCacheSizeAsync(bytes: LongArray?, value: Long) {
        scope.launch {
            refreshCacheSizeSuspend(bytes, value)
        }
    }

    /**
     * The IO step fills progress and cacheBytes. The main-thread step reads them together with the
     * caller's bytes array, which may be null.
     */
    private suspend fun refreshCacheSizeSuspend(bytes: LongArray?, value: Long) {
        val cacheBytes = Ref.LongRef()
        val progress = Ref.DoubleRef()

        withContext(ioDispatcher) {
            refreshCacheSize(progress, this@Main, cacheBytes, value)
        }

        withContext(mainDispatcher) {
            updateCacheSizeUi(this@Main, progress, bytes, cacheBytes)
        }
    }

    internal fun refreshCpuData() {
        scope.launch {
            refreshCpuDataSuspend()
        }
    }

    /**
     * Loads CPU figures into the Ref on IO, then writes them to the screen on the main thread.
     */
    private suspend fun refreshCpuDataSuspend() {
        val cpuStats = Ref.ObjectRef<CpuStats?>()

        withContext(ioDispatcher) {
            loadCpuData(cpuStats)
        }

        withContext(mainDispatcher) {
            updateCpuText(cpuStats, this@Main)
        }
    }

    /**
     * On Android 11 and later, it opens the all-files-access settings screen if the app does not
     * already have it. On older releases, it requests WRITE_EXTERNAL_STORAGE at runtime if that is
     * not granted.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                startActivity(Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"))
            }
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult checks for this same request code.
            ActivityCompat.requestPermissions(this, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 7543)
        }
    }

    /**
     * info.temperature is treated as Celsius, and converted only when Fahrenheit is selected.
     */
    private fun updateTemperature(info: ScanHelper) {
        if (isCelsius) {
            tvTempValue.text = info.temperature.toString()
            tvTempUnit.setText(R.string.celsius)
        } else {
            tvTempValue.text = celsiusToFahrenheit(info.temperature).toString()
            tvTempUnit.setText(R.string.fahrenheit)
        }
    }

    override fun onUpOrCancelMotionEvent(scrollState: ScrollState) {
    }

    override fun onDownMotionEvent() {
    }

    override fun onUpdate() {
        refreshBatteryInfo()
    }

    /**
     * Moves the header background and the panel according to the list's scroll offset, the panel
     * by half the offset, using ScrollUtils.getFloat to clamp. The background's alpha is the
     * offset divided by headerHeight, clamped to the range 0 to 1. For example, a header 200 high
     * scrolled by 100 gives 0.5.
     */
    override fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean) {
        val overlayHeight = overlayBackground.height.toFloat()
        overlayBackground.translationY = ScrollUtils.getFloat(-scrollY.toFloat(), overlayHeight, 0f)
        panelLayout.translationY = ScrollUtils.getFloat((-scrollY / 2).toFloat(), overlayHeight, 0f)
        overlayBackground.alpha = ScrollUtils.getFloat(scrollY.toFloat() / headerHeight, 0f, 1f)
    }

    /**
     * Back closes an open drawer, checking the left drawer before the right. Only when both are
     * closed does it leave the activity.
     */
    override fun onBackPressed() {
        when {
            drawerLayout.isDrawerOpen(leftDrawer) -> {
                drawerLayout.closeDrawer(leftDrawer)
            }

            drawerLayout.isDrawerOpen(rightDrawer) -> {
                drawerLayout.closeDrawer(rightDrawer)
            }

            else -> {
                super.onBackPressed()
            }
        }
    }

    private lateinit var drawerToggle: ActionBarDrawerToggle

    /**
     * Binds the views and fonts, wires the click handlers, restores the saved log lines, starts
     * ads and CPU loading, then draws the storage bar and starts both loading animations. An
     * exception in the setup or in the percentage step returns early, and everything after it is
     * skipped.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.main)
        var freeBytes = 0L
        var totalBytes = 0L

        try {
            // The overlay is added before the other views are looked up, so it sits over the main
            // layout from the start.
            setCleanPanel()
            homePackage = getHomePackageName()
            headerHeight = resources.getDimensionPixelSize(R.dimen.header_bar_height)
            panelLayout = findViewById(R.id.rl_panel)
            overlayBackground = findViewById(R.id.overlay)
            analytics = FirebaseAnalytics.getInstance(this)
            // Totals are kept in the companion so that CleanStatusHandler can reach them later.
            Companion.totalStorage = StorageMonitor.getTotalStorage(this)
            Companion.totalRam = StorageMonitor.getTotalMemory(this)
            drawerLayout = findViewById(R.id.drawer_layout)
            rightDrawer = findViewById(R.id.right_drawer)
            leftDrawer = findViewById(R.id.left_drawer)
            findViewById<ImageView>(R.id.iv_menu_right).setOnClickListener { toggleDrawers(it) }
            drawerToggle = object : ActionBarDrawerToggle(this, drawerLayout, null, android.R.string.ok, android.R.string.cancel) {
                override fun onDrawerOpened(drawerView: View) {
                }

                override fun onDrawerClosed(view: View) {
                }
            }
            // Posting the sync makes it run after the drawer layout has been attached and laid
            // out.
            drawerLayout.post { syncDrawerToggle() }
            drawerLayout.setDrawerListener(drawerToggle)
            tvCleanPercentage = findViewById(R.id.tv_clean_percentage)
            tvCleanStatus = findViewById(R.id.tv_clean_status)
            tvRamPercentage = findViewById(R.id.tv_ram_percentage)
            tvRamStatus = findViewById(R.id.tv_ram_status)
            tvTempValue = findViewById(R.id.tv_temp_value)
            tvTempUnit = findViewById(R.id.tv_temp_unit)
            tvBatteryValue = findViewById(R.id.tv_battery_value)
            batteryIcon = findViewById(R.id.iv_battery_detail)
            val tvBatteryUnit = findViewById<TextView>(R.id.tv_battery_unit)
            tvCpuValue = findViewById(R.id.tv_cpu_value)
            val tvCpuPercentage = findViewById<TextView>(R.id.tv_cpu_percentage)
            tvProcessValue = findViewById(R.id.tv_process_value)
            tvVoltageValue = findViewById(R.id.tv_voltage_value)
            val tvVoltageUnit = findViewById<TextView>(R.id.tv_voltage_unit)
            tvCleanPercentage.typeface = obneRenApp.primaryTypeface
            tvCleanStatus.typeface = obneRenApp.labelTypeface
            tvRamPercentage.typeface = obneRenApp.primaryTypeface
            tvRamStatus.typeface = obneRenApp.labelTypeface
            tvTempValue.typeface = obneRenApp.valueTypeface
            tvTempUnit.typeface = obneRenApp.secondaryTypeface
            tvBatteryValue.typeface = obneRenApp.valueTypeface
            tvBatteryUnit.typeface = obneRenApp.labelTypeface
            tvCpuValue.typeface = obneRenApp.valueTypeface
            tvCpuPercentage.typeface = obneRenApp.labelTypeface
            tvProcessValue.typeface = obneRenApp.valueTypeface
            tvVoltageValue.typeface = obneRenApp.valueTypeface
            tvVoltageUnit.typeface = obneRenApp.labelTypeface
            val tvHeadTitle = findViewById<TextView>(R.id.tv_head_title)
            val tvCleanText = findViewById<TextView>(R.id.tv_clean)
            val tvMemoryText = findViewById<TextView>(R.id.tv_memory)
            val tvFreeStatus = findViewById<TextView>(R.id.tv_free)
            val tvRamText = findViewById<TextView>(R.id.tv_ram)
            val tvTotalStorage = findViewById<TextView>(R.id.tv_total_storage)
            val tvTotalRam = findViewById<TextView>(R.id.tv_total_ram)
            val tvCleanPercentageUnit = findViewById<TextView>(R.id.tv_clean_percentage_unit)
            val tvRamPercentageUnit = findViewById<TextView>(R.id.tv_ram_percentage_unit)
            tvHeadTitle.typeface = obneRenApp.labelTypeface
            tvCleanText.typeface = obneRenApp.labelTypeface
            tvMemoryText.typeface = obneRenApp.primaryTypeface
            tvFreeStatus.typeface = obneRenApp.labelTypeface
            tvRamText.typeface = obneRenApp.primaryTypeface
            tvTotalStorage.typeface = obneRenApp.valueTypeface
            tvTotalRam.typeface = obneRenApp.valueTypeface
            tvCleanPercentageUnit.typeface = obneRenApp.labelTypeface
            tvRamPercentageUnit.typeface = obneRenApp.labelTypeface
            tvTotalStorage.text = StorageScanner.formatSize(Companion.totalStorage)
            tvTotalRam.text = StorageScanner.formatSize(Companion.totalRam)
            findViewById<RelativeLayout>(R.id.rl_temp_detail).setOnClickListener { toggleTemperatureUnit(it) }
            cleanProgressLayout = findViewById(R.id.rl_clean_progressbar)
            cleanRowLayout = findViewById(R.id.rl_clean_row)
            ramProgressLayout = findViewById(R.id.rl_ram_progressbar)
            ramRowLayout = findViewById(R.id.rl_ram_row)
            cleanScaleInAnimation = ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = 500
                interpolator = BounceInterpolator()
            }
            ramScaleAnimation = ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = 500
                interpolator = BounceInterpolator()
            }
            ramShrinkAnimation = ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = 500
                interpolator = BounceInterpolator()
            }
            cleanFadeAnimation = AlphaAnimation(0.0f, 1.0f).apply {
                duration = 500
                interpolator = BounceInterpolator()
            }
            cleanIcon = findViewById(R.id.iv_clean)
            findViewById<RelativeLayout>(R.id.rl_circulo_clean_shadow).setOnClickListener { startStorageClean(it) }
            ramIcon = findViewById(R.id.iv_ram)
            findViewById<RelativeLayout>(R.id.rl_circulo_ram_shadow).setOnClickListener { startRamClean(it) }
            findViewById<RelativeLayout>(R.id.rl_circulo_analyze_contenedor).setOnClickListener { openDeviceAnalyzer(it) }
            findViewById<TextView>(R.id.tv_analyze).typeface = obneRenApp.labelTypeface
            findViewById<TextView>(R.id.tv_device).typeface = obneRenApp.primaryTypeface
            ramShadow = findViewById(R.id.iv_shadow)
            boostIcon = findViewById<ImageView>(R.id.iv_boost).apply {
                setOnClickListener { cleanStorageAndRam(it) }
            }
            // Reads the full display size and keeps only the width.
            screenWidth = windowManager.defaultDisplay.let { d ->
                Point().also { d.getSize(it) }
            }.x
            val tvLogStorageTitle = findViewById<TextView>(R.id.tv_log_storage_title_label)
            tvLogStorageDate = findViewById(R.id.tv_log_storage_date)
            val tvLogRamTitle = findViewById<TextView>(R.id.tv_log_ram_title_label)
            tvLogRamDate = findViewById(R.id.tv_log_ram_date)
            tvLogStorageDetail = findViewById(R.id.tv_log_storage_detail)
            tvLogRamDetail = findViewById(R.id.tv_log_ram_detail)
            tvLogRamProcessClosed = findViewById(R.id.tv_log_ram_process_closed)
            val cbNotAgainLog = findViewById<CheckBox>(R.id.cb_not_again_log)
            processListView = (findViewById<ObservableListView>(R.id.gv_process_closed)).apply {
                setScrollViewCallbacks(this@Main)
            }
            // The spacer header makes the list start below the header bar. Its height matches
            // headerHeight, which onScrollChanged also uses.
            processListView!!.addHeaderView(
                View(this@Main).apply {
                    layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight)
                    isClickable = true
                }
            )
            tvLogStorageTitle.typeface = obneRenApp.valueTypeface
            tvLogStorageDate.typeface = obneRenApp.primaryTypeface
            tvLogRamTitle.typeface = obneRenApp.valueTypeface
            tvLogRamDate.typeface = obneRenApp.primaryTypeface
            tvLogStorageDetail.typeface = obneRenApp.primaryTypeface
            tvLogRamDetail.typeface = obneRenApp.primaryTypeface
            tvLogRamProcessClosed.typeface = obneRenApp.primaryTypeface
            cbNotAgainLog.typeface = obneRenApp.secondaryTypeface
            val storageLines = LogSettings.getStorageLines(this)
            val ramLines = LogSettings.getRamLines(this)
            if (storageLines.size == 3) {
                var detail: String? = if (storageLines[0] != null) storageLines[0] else ""
                if (storageLines[1] != null) {
                    detail = "$detail${storageLines[1]}"
                }
                if (!detail!!.equals("", true)) {
                    tvLogStorageDetail.text = detail
                }
                if (storageLines[2] != null) {
                    tvLogStorageDate.text = storageLines[2]
                }
            }
            // The RAM log is restored only when exactly two lines are saved: the detail, then the
            // date.
            if (ramLines.size == 2) {
                if (ramLines[0] != null) {
                    tvLogRamDetail.text = ramLines[0]
                }
                if (ramLines[1] != null) {
                    tvLogRamDate.text = ramLines[1]
                }
            }
            setupProcessList()
            // The checked state is set before the listener is attached, so restoring it does not
            // call onCacheToggled.
            cbNotAgainLog.isChecked = LogSettings.getEnabled(this) == 0
            cbNotAgainLog.setOnCheckedChangeListener { button, isChecked -> onCacheToggled(button, isChecked) }
            val tvAboutUs = findViewById<TextView>(R.id.tv_about_us)
            tvAboutUs.typeface = obneRenApp.secondaryTypeface
            tvAboutUs.setOnClickListener { openAboutUs(it) }
            findViewById<TextView>(R.id.tv_link_uptodown).typeface = obneRenApp.secondaryTypeface
            val tvRate = findViewById<TextView>(R.id.tv_rate)
            tvRate.typeface = obneRenApp.secondaryTypeface
            tvRate.setOnClickListener { rateApp(it) }
            val tvPrivacy = findViewById<TextView>(R.id.tv_privacy_policy)
            tvPrivacy.typeface = obneRenApp.secondaryTypeface
            tvPrivacy.setOnClickListener { openPrivacyPolicy(it) }
            refreshCpuData()
            cleanLoadingIcon = findViewById(R.id.iv_loading_clean)
            cleanLoadingIcon.visibility = View.GONE
            ramLoadingIcon = findViewById(R.id.iv_loading_ram)
            ramLoadingIcon.visibility = View.GONE
            // The ad manager reports back through this activity as its AdListener. onDestroy stops
            // it.
            adManager = AdManager(this, this)
            adManager!!.start()
            freeBytes = StorageMonitor.getFreeStorage(this)
            tvCleanStatus.text = "${StorageScanner.formatSize(Companion.totalStorage - freeBytes)}/"
            totalBytes = Companion.totalStorage
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        // Used storage is scaled by 100 before division, so the result is a percentage. For
        // example, 48 GB used of 64 GB gives 75.0.
        val usedBytes = (totalBytes - freeBytes).toDouble()
        val usedScaled = usedBytes * 100.0
        val total = totalBytes.toDouble()
        var percent = 0.0
        var width = 0
        try {
            // This is a Double division, so a zero total gives NaN or infinity instead of
            // throwing.
            storagePercent = usedScaled / total
            val startPercent = storagePercent
            // Counts the storage label up from 0 to the new percentage on its own thread.
            Thread(CleanAnimator(0, startPercent)).start()
            percent = storagePercent
            width = screenWidth
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val widthValue = width.toDouble()
        val barWidth = percent * widthValue
        val hundred = 100.0
        try {
            val progressLayout = cleanProgressLayout!!
            // The bar target is percent times width divided by 100, truncated. For example, 75.0
            // on a width of 1080 gives 810.
            val animation = MemoryBarAnimation(progressLayout, (barWidth / hundred).toInt())
            animation.duration = 400L
            cleanProgressLayout!!.startAnimation(animation)
            // Both busy flags are set here, so the overlay boost button stays inactive until both
            // cleans have cleared their flags.
            storageCleaning = true
            ramCleaning = true
            showCleanAnimation()
            showRamAnimation()
            requestStoragePermission()
            return
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops ads, clears the package stats and cancels the coroutine scope. A failure in any step
     * is printed, and super.onDestroy still runs.
     */
    override fun onDestroy() {
        try {
            adManager!!.stop()
            StorageScanner.setPackageStats(ArrayList())
            scope.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or an empty result array, shows a toast for this request code only.
        if (requestCode == 7543 && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs on every return to the screen. Null and 0 refresh the cache size with no byte array,
     * and null refreshes RAM without writing the clean log.
     */
    override fun onResume() {
        super.onResume()
        refreshCacheSize(null, 0L)
        loadRamData(null)
    }

    /**
     * Sends whole-number steps from m toward n every 15 ms, then sends n itself and a status
     * refresh. Going up from 0 to 42.7 sends 0 through 42, then 42.7, which the label shows as 42.
     * Going down from 60 to 42.5 sends 60 through 43, then 42.5.
     */
    inner class CleanAnimator(private val m: Int, private val n: Double) : Runnable {
        override fun run() {
            try {
                if (m <= n) {
                    generateSequence(m) { it + 1 }.takeWhile { it.toDouble() <= n }.forEach {
                        Thread.sleep(15)
                        sendStorageMessage(it.toDouble())
                    }
                } else {
                    // Counting down stops at the first integer that is not above n, so n's integer
                    // part is never sent as its own step. The final send covers it.
                    generateSequence(m) { it - 1 }.takeWhile { it.toDouble() > n }.forEach {
                        Thread.sleep(15)
                        sendStorageMessage(it.toDouble())
                    }
                }
                sendStorageMessage(n)
                sendStorageStatus()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Matches CleanAnimator but posts each step to ramHandler. It sends no status message at the
     * end.
     */
    inner class RamAnimator(private val m: Int, private val n: Double) : Runnable {
        override fun run() {
            try {
                if (m <= n) {
                    generateSequence(m) { it + 1 }.takeWhile { it.toDouble() <= n }.forEach {
                        Thread.sleep(15)
                        val bundle = Bundle()
                        bundle.putDouble("i", it.toDouble())
                        val message = ramHandler.obtainMessage()
                        message.data = bundle
                        ramHandler.sendMessage(message)
                    }
                } else {
                    generateSequence(m) { it - 1 }.takeWhile { it.toDouble() > n }.forEach {
                        Thread.sleep(15)
                        val bundle = Bundle()
                        bundle.putDouble("i", it.toDouble())
                        val message = ramHandler.obtainMessage()
                        message.data = bundle
                        ramHandler.sendMessage(message)
                    }
                }
                // The exact target is always sent last, so the label ends on n's integer part
                // whatever the direction.
                val bundle = Bundle()
                bundle.putDouble("i", n)
                val message = ramHandler.obtainMessage()
                message.data = bundle
                ramHandler.sendMessage(message)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs on the main looper and shows the step's value truncated, so 42.7 is shown as 42.
     */
    private inner class CleanHandler internal constructor() : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            try {
                tvCleanPercentage.text = msg.data.getDouble("i").toInt().toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Ignores the message data. It recomputes used storage as the total minus the current free
     * space and writes it with a trailing slash.
     */
    private inner class CleanStatusHandler internal constructor(private val context: Context) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            try {
                tvCleanStatus.text = "${StorageScanner.formatSize(Companion.totalStorage - StorageMonitor.getFreeStorage(context))}/"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes RAM percentage steps to the label on the main thread, truncating each value.
     */
    private inner class RamHandler internal constructor() : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            try {
                tvRamPercentage.text = msg.data.getDouble("i").toInt().toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Written in onCreate and shared through the class, so the handlers can read them without an
     * activity reference.
     */
    companion object {
        internal var totalStorage: Long = 0
        internal var totalRam: Long = 0
    }
}
