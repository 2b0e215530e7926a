/*
 * Exposes MainActivity actions to JavaScript in a WebView, where interface methods run on a
 * background thread. Calls that touch the UI are posted through runOnUiThread. Status calls answer
 * at once with "granted" or "denied". Request calls return "requested" before the posted work has
 * run.
 */
package cn.ixdenex.companion

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.webkit.JavascriptInterface

import androidx.core.app.NotificationManagerCompat

class ChatBridge(private val mainActivity: MainActivity) {
    @JavascriptInterface
    fun openSync() {
        mainActivity.runOnUiThread {
            // Checked on the UI thread, so a call made while a sync is running is ignored rather
            // than reopening the screen.
            if (!mainActivity.syncBusy) {
                mainActivity.showSyncScreen()
            }
        }
    }

    @JavascriptInterface
    fun downloadUpdate(release: String) {
        // Runs on the bridge thread, without posting to the UI thread.
        mainActivity.startUpdateDownload(release)
    }

    @JavascriptInterface
    fun installUpdate() {
        mainActivity.runOnUiThread {
            mainActivity.requestUpdateInstall()
        }
    }

    @JavascriptInterface
    fun notificationStatus(): String {
        return mainActivity.nativeNotificationStatus()
    }

    @JavascriptInterface
    fun requestNotifications(): String {
        mainActivity.runOnUiThread {
            mainActivity.requestNativeNotifications()
        }
        // Returned before the posted request runs, so the page must call notificationStatus later
        // to learn the outcome.
        return "requested"
    }

    @JavascriptInterface
    fun openNotificationSettings() {
        mainActivity.runOnUiThread {
            mainActivity.openNativeNotificationSettings()
        }
    }

    @JavascriptInterface
    fun batteryOptimizationStatus(): String {
        val powerManager = mainActivity.getSystemService(PowerManager::class.java)
        // "granted" only when the system already exempts this package from battery optimization.
        return if (powerManager.isIgnoringBatteryOptimizations(mainActivity.packageName)) "granted" else "denied"
    }

    @JavascriptInterface
    fun requestIgnoreBatteryOptimizations(): String {
        mainActivity.runOnUiThread {
            // runCatching keeps an exception from the system request dialog from escaping the
            // UI-thread block.
            val result = runCatching {
                mainActivity.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${mainActivity.packageName}")
                    )
                )
            }
            // Fall back to the app details screen when the direct request can't be opened
            if (result.isFailure) {
                mainActivity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${mainActivity.packageName}")
                    )
                )
            }
        }
        return "requested"
    }

    @JavascriptInterface
    fun showNotification(raw: String) {
        mainActivity.runOnUiThread {
            mainActivity.showNativeNotification(raw)
        }
    }

    @JavascriptInterface
    fun clearNotification(tag: String) {
        // The notification ID is the tag's hash code, so distinct tags with equal hashes cancel
        // the same notification.
        NotificationManagerCompat.from(mainActivity).cancel(tag.hashCode())
    }

    @JavascriptInterface
    fun saveDownload(id: String, filename: String, mimeType: String, base64: String) {
        mainActivity.saveNativeDownload(id, filename, mimeType, base64)
    }
}
