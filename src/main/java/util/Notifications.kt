/*
 * Saves the RAM lines before posting them under the RAM id, which replaces any earlier RAM
 * notification.
 */
package util

import android.content.Context
import app.device.NotificationHelper
import utils.LogSettings

/**
 * Posts the RAM clean result and stores it as the RAM log lines.
 */
fun Context.notifyResult(freedRam: String, time: String) {
    LogSettings.setRamLines(this, freedRam, time)
    NotificationHelper.post(this, NotificationHelper.RAM_NOTIFICATION_ID, freedRam, time)
}
