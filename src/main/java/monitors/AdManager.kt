/*
 * Registers for battery broadcasts in start and unregisters in stop. Each broadcast arrives on the
 * main thread and rewrites the shared helper's level, temperature and voltage before onUpdate
 * runs, so the listener always reads a full set.
 */
package monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import app.device.StorageScanner
import listeners.AdListener

/**
 * The battery monitor: every ACTION_BATTERY_CHANGED fills StorageScanner.helper and then tells
 * the listener.
 */
class AdManager(private val context: Context, private val listener: AdListener) {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update(intent)
        }
    }

    fun start() {
        // The broadcast is sticky, so the receiver gets the last one at once.
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun stop() {
        // Call this only after start, because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.unregisterReceiver(receiver)
    }

    private fun update(intent: Intent) {
        val helper = StorageScanner.helper
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A level of 45 on a scale of 50 gives 90, and a missing or zero scale keeps the raw
        // level.
        helper.level = if (scale > 0) level * 100 / scale else level
        // The temperature comes in tenths of a degree.
        helper.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10
        helper.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        listener.onUpdate()
    }
}
