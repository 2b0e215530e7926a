/*
 * Finds desktop peers on the local network by UDP broadcast, then moves zip archives to and from
 * them over HTTP with a bearer token. discover broadcasts a JSON request and turns checked
 * announce replies into SyncDevice values. download, downloadStickers and upload take such a
 * device, build their connection through open, and turn any non-200 status into an
 * IllegalStateException whose text comes from friendlyError. downloadLocal follows the same
 * pattern against a fixed loopback address. Each public method opens and closes its own socket or
 * connection, so no state is kept between calls.
 */
package cn.ixdenex.companion

import java.io.BufferedReader
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

class LanSyncClient {
    fun discover(timeoutMs: Long = 3500): List<SyncDevice> {
        // Keyed by device_id, so a device that answers on several broadcast targets, or more than
        // once, is listed once: its latest reply wins, while the list keeps first-seen order.
        val found = linkedMapOf<String, SyncDevice>()
        val request = JSONObject()
            .put("magic", MAGIC)
            .put("version", VERSION)
            .put("action", "discover")
            .toString()
            .toByteArray(Charsets.UTF_8)

        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = 250

            // Global broadcast plus the broadcast address of every active non-loopback interface
            val targets = linkedSetOf<InetAddress>()
            // Each lookup and each send is wrapped on its own, so a failure on one interface or
            // target does not stop the others.
            runCatching {
                targets += InetAddress.getByName("255.255.255.255")
            }
            runCatching {
                NetworkInterface.getNetworkInterfaces()?.toList().orEmpty().forEach { network ->
                    if (!network.isUp || network.isLoopback) return@forEach
                    network.interfaceAddresses.forEach { address ->
                        address.broadcast?.let { targets += it }
                    }
                }
            }
            targets.forEach { target ->
                runCatching {
                    socket.send(DatagramPacket(request, request.size, target, DISCOVERY_PORT))
                }
            }

            val deadline = System.currentTimeMillis() + timeoutMs
            val buffer = ByteArray(2048)
            // Waits in slices of at most 250 ms so the deadline is rechecked often; e.g. with 100
            // ms left, soTimeout becomes 100 and receive cannot run past the deadline.
            while (System.currentTimeMillis() < deadline) {
                val remaining = (deadline - System.currentTimeMillis()).toInt()
                // Guards against the clock passing the deadline after the loop check, since a
                // soTimeout of 0 would mean waiting forever.
                if (remaining <= 0) break
                socket.soTimeout = minOf(250, remaining)
                // The buffer is reused for every reply, and any reply longer than 2048 bytes is
                // cut to that size.
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (timeout: SocketTimeoutException) {
                    continue
                }
                // A malformed or foreign reply throws inside runCatching and is skipped. Only
                // announce replies with this magic, this version and the windows platform are
                // kept.
                runCatching {
                    val response = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                    if (
                        response.optString("magic") == MAGIC &&
                        response.optInt("version") == VERSION &&
                        response.optString("action") == "announce" &&
                        response.optString("platform") == "windows"
                    ) {
                        val deviceId = response.getString("device_id")
                        val port = response.getInt("port")
                        // Requires exactly 32 lowercase hex characters and a port from 1 to 65535;
                        // otherwise require throws and the reply is dropped.
                        require(Regex("^[a-f0-9]{32}$").matches(deviceId) && port in 1..65535)
                        found[deviceId] = SyncDevice(
                            id = deviceId,
                            name = response.optString("device_name", "我的电脑"),
                            host = packet.address.hostAddress ?: return@runCatching,
                            port = port,
                        )
                    }
                }
            }
        }
        return found.values.toList()
    }

    /**
     * Streams the body straight to disk. On any failure, including a non-200 status, the
     * destination file is deleted and the error is rethrown.
     */
    fun download(device: SyncDevice, token: String, destination: File) {
        val connection = open(device, "/v1/backup", token)
        try {
            if (connection.responseCode != 200) {
                throw IllegalStateException(friendlyError(connection, "电脑备份下载失败"))
            }
            destination.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (error: Exception) {
            destination.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same flow as download, but for the sticker archive path.
     */
    fun downloadStickers(device: SyncDevice, token: String, destination: File) {
        val connection = open(device, "/v1/stickers", token)
        try {
            if (connection.responseCode != 200) {
                throw IllegalStateException(friendlyError(connection, "电脑图库下载失败"))
            }
            destination.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (error: Exception) {
            destination.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    fun downloadLocal(token: String, destination: File) {
        // Talks to a fixed loopback port instead of a discovered device, and sends no Accept
        // header. The timeouts match open: 15 s to connect and 15 min to read.
        val connection = URL("http://127.0.0.1:18765/api/backup").openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15 * 60_000
        connection.setRequestProperty("Authorization", "Bearer $token")
        try {
            if (connection.responseCode != 200) {
                throw IllegalStateException(friendlyError(connection, "本机备份生成失败"))
            }
            destination.parentFile?.mkdirs()
            connection.inputStream.use { input -> destination.outputStream().use { output -> input.copyTo(output) } }
        } catch (error: Exception) {
            destination.delete()
            throw error
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Unlike the downloads, a failure here leaves the local archive untouched.
     */
    fun upload(device: SyncDevice, token: String, archive: File) {
        val connection = open(device, "/v1/restore", token)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/zip")
        // Sends a Content-Length taken from the file size, so the body is streamed rather than
        // buffered; the file must not change size during the upload.
        connection.setFixedLengthStreamingMode(archive.length())
        try {
            connection.outputStream.use { output ->
                archive.inputStream().use { input -> input.copyTo(output) }
            }
            if (connection.responseCode != 200) {
                throw IllegalStateException(friendlyError(connection, "电脑接收失败"))
            }
            connection.inputStream.close()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Uses plain HTTP with the token in the Authorization header. The long read timeout allows for
     * large archives.
     */
    private fun open(device: SyncDevice, path: String, token: String): HttpURLConnection {
        val connection = URL("http://${device.host}:${device.port}$path").openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15 * 60_000
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Accept", "application/json, application/zip")
        return connection
    }

    /**
     * Reads the error stream, or the normal stream if there is none; any read failure gives an
     * empty body. If the body contains either listed keyword, a fixed token message is returned.
     * Otherwise the JSON error field is used, cut to 300 characters, and failing that the fallback
     * plus the status, e.g. a 404 appends "（HTTP 404）".
     */
    private fun friendlyError(connection: HttpURLConnection, fallback: String): String {
        val body = runCatching {
            (connection.errorStream ?: connection.inputStream)?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText)
        }.getOrNull().orEmpty()
        if ("令牌" in body || "access_token" in body) {
            return "访问令牌不正确，请在电脑端重新查看"
        }
        val message = runCatching { JSONObject(body).optString("error") }.getOrNull()
        return if (!message.isNullOrBlank()) message.take(300) else "$fallback（HTTP ${connection.responseCode}）"
    }

    companion object {
        /**
         * Replies must carry the same MAGIC and VERSION that discover sends.
         */
        const val DISCOVERY_PORT = 18767
        private const val MAGIC = "ixdenex-lan-sync"
        private const val VERSION = 1
    }
}
