package cn.ixdenex.companion

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    private val bridge = ChatBridge(activity)
    private val pc = Files.createTempDirectory("pc").toFile()
    private val folder = File(activity.filesDir, "sync")
    private fun started() = shadowOf(Looper.getMainLooper()).idle().let { shadowOf(activity).nextStartedActivity }

    private fun put(file: File, text: String) = file.apply { parentFile!!.mkdirs() }.apply { writeText(text) }

    private fun until(done: () -> Boolean) = repeat(400) { if (!done()) Thread.sleep(50).also { started() } }

    private fun sync(token: String, button: Int): AlertDialog {
        val standIn = ProcessBuilder("python3", "stubs/sync_stand_in.py", "secret", pc.path).start()
        try {
            standIn.inputStream.bufferedReader().readLine()
            bridge.openSync()
            until { ShadowAlertDialog.getLatestAlertDialog() != null }
            bridge.openSync()
            started()
            assertEquals(1, ShadowToast.shownToastCount())
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(token)
            dialog.getButton(button).performClick()
            until { !activity.syncBusy }
            return dialog
        } finally {
            standIn.destroy()
            standIn.waitFor()
        }
    }

    @Test
    fun startLoadsChatPageWithBridge() {
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:18765/", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("ChatBridge") is ChatBridge)
    }

    @Test
    fun updateDownloadsInstallsAndFailsWithoutFile() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app.apk") { it.sendResponseHeaders(200, 3); it.responseBody.use { body -> body.write(byteArrayOf(1, 2, 3)) } }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        bridge.downloadUpdate("""{"url":"$base/app.apk"}""")
        val apk = File(activity.cacheDir, "update.apk")
        assertArrayEquals(byteArrayOf(1, 2, 3), apk.readBytes())
        bridge.installUpdate()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        bridge.installUpdate()
        assertEquals("application/vnd.android.package-archive", started().type)
        assertThrows(Exception::class.java) { bridge.downloadUpdate("""{"url":"$base/missing"}""") }
        assertFalse(apk.exists())
        bridge.installUpdate()
        assertNull(started())
        server.stop(0)
    }

    @Test
    fun notificationAndBatteryCalls() {
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertEquals("granted", bridge.notificationStatus())
        bridge.showNotification("""{"title":"A","tag":"one"}""")
        bridge.showNotification("""{"title":"B","tag":"two"}""")
        bridge.requestNotifications()
        started()
        bridge.clearNotification("one")
        val left = manager.allNotifications.single()
        assertEquals("B", left.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(left.contentIntent).savedIntent.component!!.className)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        manager.setNotificationsEnabled(false)
        assertEquals("denied", bridge.notificationStatus())
        bridge.openNotificationSettings()
        assertEquals(activity.packageName, started().getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals("denied", bridge.batteryOptimizationStatus())
        bridge.requestIgnoreBatteryOptimizations()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
    }

    @Test
    fun saveDownloadWritesToDownloads() {
        bridge.saveDownload("1", "a.txt", "text/plain", "aGk=")
        started()
        val values = shadowOf(activity.contentResolver).insertStatements.single().contentValues
        assertEquals("a.txt", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("text/plain", values.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals("hi", activity.contentResolver.openInputStream(Uri.parse("content://media/external/downloads/1"))!!.reader().readText())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("a.txt"))
    }

    @Test
    fun restoreFromPcKeepsFourNewest() {
        put(File(pc, "backup/chat.db"), "chats")
        put(File(pc, "stickers/cat.png"), "cat")
        (1..4).forEach { put(File(folder, "old$it"), "x").setLastModified(it * 1000L) }
        val dialog = sync("secret", AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(dialog).items.single().endsWith("(127.0.0.1)"))
        assertEquals("已从电脑恢复", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("backup", "old3", "old4", "stickers"), folder.list()!!.map { it.substringBefore('-') }.sorted())
        fun read(prefix: String, entry: String) = ZipFile(folder.listFiles()!!.first { it.name.startsWith(prefix) })
            .use { it.getInputStream(it.getEntry(entry)).reader().readText() }
        assertEquals("chats", read("backup", "chat.db"))
        assertEquals("cat", read("stickers", "cat.png"))
    }

    @Test
    fun syncToPcSendsPhoneBackup() {
        put(File(pc, "phone/notes.txt"), "phone data")
        sync("secret", AlertDialog.BUTTON_NEGATIVE)
        assertEquals("已同步到电脑", ShadowToast.getTextOfLatestToast())
        assertEquals("phone data", File(pc, "received/notes.txt").readText())
    }

    @Test
    fun wrongTokenShowsMessageAndLeavesNoFile() {
        sync("wrong", AlertDialog.BUTTON_POSITIVE)
        assertEquals("访问令牌不正确，请在电脑端重新查看", ShadowToast.getTextOfLatestToast())
        assertTrue(folder.list().isNullOrEmpty())
    }
}
