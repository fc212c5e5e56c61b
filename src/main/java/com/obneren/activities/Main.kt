package com.obneren.activities

import app.ui.adapters.ClosedProcessAdapter
import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable
import android.os.Debug
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.ksoichiro.android.observablescrollview.ObservableListView
import com.obneren.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ProcessEntry
import model.ProcessInfo
import model.ProcessSnapshot
import model.RamItem
import app.device.MemoryBarAnimation
import app.device.StorageScanner
import util.notifyResult
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class Main : Activity() {

    private suspend fun loadRamDataSuspend(
        maxCpuData: Double,
        beforeClean: ResultHolder?,
        startTotalRam: Long,
        finalRamTotal: Long
    ) {
        // View updates below must run on the main thread, so the whole body switches to
        // Dispatchers.Main.
        withContext(Dispatchers.Main) {
            try {
                val processes = getCpuPercent().toInt()
                val runnable = RamScanTask(processes, maxCpuData)
                Thread(runnable).start()
                setCpuTotal(maxCpuData)

                val totalRam = maxCpuData * ramRowLayout()
                // The bar target is totalRam / 100, truncated to Int. For example, maxCpuData 50.0
                // and ramRowLayout 200 give 10000, so the target is 100.
                val memoryBarAnimation: Animation = MemoryBarAnimation(boostBounds(), (totalRam / 100).toInt())
                memoryBarAnimation.setDuration(400L)

                // Get cleared apps
                if (beforeClean?.before != null && beforeClean.before!!.processes != null) {
                    val date = Date()
                    // The leading space separates the time from the label. "hh" is a 12-hour clock
                    // with no AM/PM marker.
                    val time = " " + SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault()).format(date)
                    timeTextView().setText(time)

                    val runningTasks: List<ProcessInfo>? = beforeClean.after!!.processes
                    var freeRAMMessage = ""
                    var closedMessage = ""
                    if (runningTasks != null) {
                        // This can be zero or negative if more processes are running after the
                        // clean. The else branch covers that case.
                        val closedCount = beforeClean.before!!.processes!!.size - beforeClean.after!!.processes!!.size
                        // Freed RAM is reported only when the stored total dropped below
                        // finalRamTotal and at least one process closed. For example, 500 MB final
                        // and 300 MB stored reports 200 MB. Otherwise it reports zero.
                        if (getRamTotalBytes() < finalRamTotal && closedCount > 0) {
                            freeRAMMessage = StorageScanner.formatSize(finalRamTotal - getRamTotalBytes())
                            closedMessage = "(" + getString(R.string.processes_closed, closedCount.toString()) + ")"
                        } else {
                            freeRAMMessage = StorageScanner.formatSize(0L)
                            closedMessage = "(" + getString(
                                R.string.processes_closed,
                                (beforeClean.before!!.processes!!.size - beforeClean.after!!.processes!!.size).toString()
                            ) + ")"
                        }
                        // The result notification is sent only when the after snapshot has a
                        // process list.
                        applicationContext.notifyResult(freeRAMMessage, time)
                    }

                    // Get list of closed apps
                    val endList = ProcessSnapshot()
                    endList.processes = arrayListOf<ProcessInfo>()
                    // This is sized to the full before-count, so any subset of closed processes
                    // fits. Slot i pairs with processes[i].
                    endList.memoryInfos = arrayOfNulls<Debug.MemoryInfo>(beforeClean.before!!.processes!!.size)

                    for ((index, preClosedApp) in beforeClean.before!!.processes!!.withIndex()) {
                        var closed = true
                        for (afterClosedApp in beforeClean.after!!.processes!!) {
                            // Package names are compared case-insensitively. A process counts as
                            // closed only if no after entry shares its name.
                            if (preClosedApp.packageName.equals(afterClosedApp.packageName, true)) {
                                closed = false
                                break
                            }
                        }

                        if (closed) {
                            endList.processes!!.add(beforeClean.before!!.processes!![index])
                            if (beforeClean.before!!.memoryInfos != null) {
                                // Writing at size - 1 keeps memoryInfos aligned with the entry
                                // just added to processes.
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
                            // If the lookup fails, the package name stays as the label and the
                            // icon stays null.
                            val packageInfo: PackageInfo = packageManager.getPackageInfo(appNameL, 0)
                            appNameL = packageInfo.applicationInfo.loadLabel(packageManager).toString()
                            appIcon = packageInfo.applicationInfo.loadIcon(packageManager)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        val item = RamItem()
                        item.name = appNameL
                        // Every closed process needs a memory info entry. A null slot throws, and
                        // the outer catch then skips all remaining UI updates.
                        val memoryInfo: Debug.MemoryInfo = endList.memoryInfos!![index]!!
                        // totalPss is in KiB, so multiplying by 1024 gives bytes. For example,
                        // 2048 becomes 2097152.
                        item.size = (memoryInfo.totalPss * 1024).toLong()
                        item.icon = appIcon
                        ramItems.add(item)
                        endList.memoryInfos!![index]!!.totalPss
                    }

                    processListView(ClosedProcessAdapter(applicationContext, ramItems))

                    // Animations and refreshing list
                    getProcessListView().setAdapter(getCleanAdapter())
                    getProcessListView().scrollVerticallyTo(0)
                    getTempValueView().setText(freeRAMMessage)
                    getRamStatusTextView().setText(closedMessage)
                    cleanScaleInAnimation().startAnimation(getRamScaleAnimation())
                    cleanedBytes()
                }
                // This must come after the freed-RAM message, because that comparison reads the
                // previous stored total.
                setRamTotalBytes(finalRamTotal)

                // Animate memory bar
                boostBounds().startAnimation(memoryBarAnimation)
                scheduleRamDelay()
                processCountView().setText(processList().size.toString())
                totalRamView().setText(String.format("%s/", StorageScanner.formatSize(startTotalRam)))
                ramTotalBytes(false)
            } catch (e: Exception) {
                // Any failure above leaves the later view updates and the animation undone.
                e.printStackTrace()
            }
        }
    }

    data class ResultHolder(val before: ProcessSnapshot?, val after: ProcessSnapshot?)

    private fun getCpuPercent(): Long = 0L
    private fun setCpuTotal(t: Double) {}

    private inner class RamScanTask(private val cpu: Int, private val total: Double) : Runnable {
        override fun run() {}
    }

    private fun ramRowLayout(): Int = 0
    private fun boostBounds(): RelativeLayout = TODO("boostBounds")
    private fun timeTextView(): TextView = TODO("timeTextView")
    private fun getRamTotalBytes(): Long = 0L
    private fun setRamTotalBytes(bytes: Long) {}
    private fun processListView(adapter: ClosedProcessAdapter) {}
    private fun getProcessListView(): ObservableListView = TODO("getProcessListView")
    private fun getCleanAdapter(): ListAdapter = TODO("getCleanAdapter")
    private fun getTempValueView(): TextView = TODO("getTempValueView")
    private fun getRamStatusTextView(): TextView = TODO("getRamStatusTextView")
    private fun processCountView(): TextView = TODO("processCountView")
    private fun totalRamView(): TextView = TODO("totalRamView")
    private fun cleanScaleInAnimation(): ImageView = TODO("cleanScaleInAnimation")
    private fun getRamScaleAnimation(): Animation = TODO("getRamScaleAnimation")
    private fun cleanedBytes() {}
    private fun scheduleRamDelay() {}
    private fun processList(): ArrayList<ProcessEntry> = ArrayList()
    private fun ramTotalBytes(f: Boolean) {}
}
