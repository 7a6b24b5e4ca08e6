/*
 * Measures the round-trip time of one UDP datagram to a host and port read from Gc2 settings, then
 * reports it as a platform log. measure hands all the work to LogThread. It checks the application
 * context, domain and port, resolves the domain, times a ping with sendPing and passes the result
 * to sendLatencyLog. Each failing step logs a warning and ends the task, so a log is sent only
 * when every check passes and the reply matches.
 */
package com.zalvovan.log.impl

import android.content.Context
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import net.zalvovan.impl.ConfigurationImpl
import net.zalvovan.impl.LogImpl
import com.zalvovan.gc2.Gc2
import net.zalvovan.util.Utils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

internal object LatencyLogManager {
    private const val TAG = "LatencyLogManager"
    private const val LOG_ID = 201
    private const val LOG_DETAIL_ID = 8

    private const val PING_PAYLOAD = "PING"
    private const val PONG_RESPONSE = "PONG"
    /**
     * Used as the socket's read timeout, so the wait for a reply ends after five seconds.
     */
    private const val UDP_TIMEOUT_MS = 5000

    fun measure() {
        LogThread.getInstance().put {
            val context = ActivityManager.getInstance().applicationContext
            if (context == null) {
                Log.w(TAG, "context is null")
                return@put
            }

            val domain = Gc2.get(GC2_KEY_DOMAIN)
            if (domain.isNullOrEmpty()) {
                Log.w(TAG, "logLatencyPingDomain is empty")
                return@put
            }

            // A missing value and non-numeric text such as "abc" both become null here, which
            // stops the measurement.
            val port = Gc2.get(GC2_KEY_PORT)?.toIntOrNull()
            if (port == null) {
                Log.w(TAG, "logLatencyPingPort is invalid")
                return@put
            }

            // Resolution failures are caught and turned into null, so a domain that cannot be
            // resolved only logs a warning and ends the task.
            val serverAddress: InetAddress? = try {
                InetAddress.getByName(domain)
            } catch (e: Exception) {
                Log.w(TAG, "DNS lookup failed for $domain: ${e.message}")
                null
            }
            if (serverAddress == null) {
                return@put
            }
            val serverIp = serverAddress.hostAddress ?: return@put

            // A negative value is the failure marker from sendPing; zero is a valid result and is
            // still logged.
            val latencyMs = sendPing(serverAddress, port)
            if (latencyMs < 0) {
                Log.w(TAG, "UDP ping failed, no log sent")
                return@put
            }

            sendLatencyLog(context, serverIp, latencyMs)
        }
    }

    /**
     * Returns the milliseconds from just before send to the end of receive, or -1 on a timeout,
     * any exception or a reply other than PONG; the finally block closes the socket on every path.
     */
    private fun sendPing(serverAddress: InetAddress, port: Int): Long {
        var socket: DatagramSocket? = null
        return try {
            socket = DatagramSocket()
            socket.soTimeout = UDP_TIMEOUT_MS

            val sendData = PING_PAYLOAD.toByteArray()
            val sendPacket = DatagramPacket(sendData, sendData.size, serverAddress, port)

            val startNs = System.nanoTime()
            socket.send(sendPacket)

            val receiveData = ByteArray(64)
            val receivePacket = DatagramPacket(receiveData, receiveData.size)
            socket.receive(receivePacket)
            // Integer division truncates: 12,700,000 ns gives 12 ms, and a reply under 1 ms gives
            // 0.
            val elapsedMs = (System.nanoTime() - startNs) / 1_000_000L

            val response = String(receivePacket.data, 0, receivePacket.length)
            if (response != PONG_RESPONSE) {
                Log.w(TAG, "unexpected UDP response: $response")
                return -1L
            }

            elapsedMs
        } catch (e: Exception) {
            Log.w(TAG, "UDP ping exception: ${e.message}")
            -1L
        } finally {
            socket?.close()
        }
    }

    private fun sendLatencyLog(context: Context, serverIp: String, latencyMs: Long) {
        // Missing values fall back to fixed placeholders ("NONE", "0", empty game code), so every
        // key in the log map is filled.
        val carrier = Utils.getNetworkOperater(context).let {
            if (it.isNullOrEmpty()) "NONE" else it
        }
        val clientIp = Gc2.getClientIP(context).let {
            if (it.isNullOrEmpty()) "0" else it
        }
        val gameCode = ConfigurationImpl.getInstance().gameCode ?: ""
        val network = Utils.getNetwork(context)

        val logDes = HashMap<String, Any?>()
        logDes["carrier"] = carrier
        logDes["clientIp"] = clientIp
        logDes["gameCode"] = gameCode
        logDes["networkKind"] = network
        logDes["pingValueMs"] = latencyMs
        logDes["serverIp"] = serverIp

        Log.d(TAG, "Latency logDes : $logDes")
        LogImpl.getInstance().sendPlatformLog(
            LOG_ID,
            LOG_DETAIL_ID,
            logDes
        )
    }

    private const val GC2_KEY_DOMAIN = "logLatencyPingDomain"
    private const val GC2_KEY_PORT = "logLatencyPingPort"
}
