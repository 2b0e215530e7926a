/*
 * Holds one sync peer's identity and network address for connecting.
 */
package cn.ixdenex.companion

data class SyncDevice(
    val id: String,
    val name: String,
    val host: String,
    val port: Int
)
