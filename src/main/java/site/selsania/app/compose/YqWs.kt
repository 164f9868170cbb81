/*
 * Implements a WebSocket client directly on JDK sockets. Link.connect opens a plain or TLS socket,
 * sends an HTTP upgrade request with a random key, and checks the 101 status and the
 * Sec-WebSocket-Accept header. Only then does it store the streams and set opened. readLoop then
 * runs on the same IO thread, reading frames until a close frame or an exception, joining text
 * fragments and passing them to Sink.onText. Writes from any thread go through the synchronized
 * sendFrame. close clears opened so the loop stops, and the socket read timeout doubles as the
 * keepalive timer.
 */
package site.selsania.app.compose

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

// ════════════════════════════════════════════════════════════════
//  YqWs — 零依赖 WebSocket 客户端(RFC 6455),仅 JDK socket API。
//  本类只做传输层(握手 / 掩码帧 / 心跳 / continuation 重组 / 关闭)。
//  心跳用 socket 读超时触发,帧体用二进制 readFully 读取。
// ════════════════════════════════════════════════════════════════
object YqWs {

    /** 连接与读超时(毫秒);读超时即触发一次保活发送。 */
    private const val IO_TIMEOUT = 45000

    /** RFC 6455 固定 magic,用于 Sec-WebSocket-Accept 校验。 */
    private const val MAGIC = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    /**
     * Every Sink call is wrapped in runCatching, so an exception thrown by a callback is dropped
     * and neither the handshake nor the read loop ends because of it.
     */
    interface Sink {
        /** 握手成功、可开始发。 */
        fun onOpen()
        /** 收到一条完整文本消息(已重组 continuation)。 */
        fun onText(text: String)
        /** 连接结束。 */
        fun onClose(reason: String?)
    }

    /** 单帧载荷上限(1MB),防异常超大帧吃内存。 */
    private const val MAX_PAYLOAD = 1 shl 20

    /**
     * @param url ws:// 或 wss:// 地址
     * @param sink 回调(在 IO 线程触发)
     * @param pingText 读超时时发送的保活文本
     */
    class Link(
        private val url: String,
        private val sink: Sink,
        private val pingText: String = """{"type":"ping"}""",
    ) {
        /**
         * These three fields are set only after a successful handshake and cleared by close; while
         * they are null, sendFrame and readLoop throw "尚未连接".
         */
        private var socket: Socket? = null
        private var out: OutputStream? = null
        private var input: DataInputStream? = null
        /**
         * Volatile so that a close() on another thread is seen by readLoop's loop condition.
         */
        @Volatile private var opened = false
        fun isOpen(): Boolean = opened

        /** 建连 + 握手(须在 IO 线程调用;阻塞至握手完成或抛错)。 */
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun connect() {
            val uri = URI.create(url)
            val tls = uri.scheme == "wss"
            val host = uri.host ?: throw IOException("ws url 无主机名")
            val port = when {
                uri.port > 0 -> uri.port
                tls -> 443
                else -> 80
            }
            val path = (uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/") +
                (uri.rawQuery?.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: "")

            val s = if (tls) openSecure(host, port) else openPlain(host, port)
            // 16 random bytes encode to the 24-character Base64 key that the server must echo back
            // in hashed form.
            val keyBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val keyB64 = Base64.encodeToString(keyBytes, Base64.NO_WRAP)

            val req = buildString {
                append("GET ").append(path).append(" HTTP/1.1\r\n")
                append("Host: ").append(host)
                // The Host header leaves out the port only when it is 80 or 443, whatever the
                // scheme.
                if (port != 80 && port != 443) append(':').append(port)
                append("\r\n")
                append("Upgrade: websocket\r\n")
                append("Connection: Upgrade\r\n")
                append("Sec-WebSocket-Key: ").append(keyB64).append("\r\n")
                append("Sec-WebSocket-Version: 13\r\n")
                append("Origin: ").append(if (tls) "https://" else "http://").append(host).append("\r\n")
                append("\r\n")
            }
            val o = s.getOutputStream()
            o.write(req.toByteArray(Charsets.ISO_8859_1))
            o.flush()

            // This same stream is later kept as input, so frame reading continues right after the
            // blank line that ends the response headers.
            val din = DataInputStream(s.getInputStream())
            var code = 0
            var accept = ""
            while (true) {
                // The header loop stops at the blank line or at end of stream.
                val line = din.readLine() ?: break
                if (line.isEmpty()) break
                when {
                    code == 0 && line.startsWith("HTTP/") -> {
                        val parts = line.split(" ")
                        // The status code is the second token, e.g. "HTTP/1.1 101 Switching
                        // Protocols" gives 101; a non-numeric token ends the loop with code still
                        // 0.
                        if (parts.size >= 2) code = parts[1].toIntOrNull() ?: break
                    }
                    // Header names are case-insensitive, so any spelling is recognised.
                    line.startsWith("Sec-WebSocket-Accept:", ignoreCase = true) ->
                        accept = line.substringAfter(':').trim()
                }
            }
            // On either failure the socket is closed before throwing, so the caller never holds a
            // half-open connection.
            if (code != 101) {
                runCatching { s.close() }
                throw IOException("ws 握手失败：HTTP $code")
            }
            // The expected value is Base64(SHA-1(key + MAGIC)), compared ignoring case.
            if (!accept.equals(acceptOf(keyB64), true)) {
                runCatching { s.close() }
                throw IOException("ws 握手 Accept 校验不过")
            }

            socket = s; out = o; input = din
            opened = true
            runCatching { sink.onOpen() }
        }

        @Throws(IOException::class)
        private fun openPlain(host: String, port: Int): Socket =
            Socket().apply {
                connect(InetSocketAddress(host, port), IO_TIMEOUT)
                soTimeout = IO_TIMEOUT
            }

        @Throws(IOException::class)
        private fun openSecure(host: String, port: Int): Socket {
            // The socket is created unconnected so that connect can apply IO_TIMEOUT, and
            // startHandshake runs TLS before the host name check.
            val ssl = SSLSocketFactory.getDefault().createSocket() as SSLSocket
            ssl.connect(InetSocketAddress(host, port), IO_TIMEOUT)
            ssl.soTimeout = IO_TIMEOUT
            ssl.startHandshake()
            // JDK 不像 HttpURLConnection 自动校主机名,这里显式补齐(防中间人)
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.session)) {
                runCatching { ssl.close() }
                throw IOException("ws 证书主机名不匹配：$host")
            }
            return ssl
        }

        @Throws(NoSuchAlgorithmException::class)
        private fun acceptOf(key: String): String {
            val sha = MessageDigest.getInstance("SHA-1")
                .digest((key + MAGIC).toByteArray(Charsets.ISO_8859_1))
            return Base64.encodeToString(sha, Base64.NO_WRAP)
        }

        /**
         * 读循环(必须在 IO 线程、连接后调用;阻塞至关闭/异常,服务端关闭时调 onClose)。
         * 处理 ping→pong、close、文本帧 continuation 重组。
         */
        @Throws(IOException::class)
        fun readLoop() {
            val din = input ?: throw IOException("尚未连接")
            var msgStream = ByteArrayOutputStream()
            while (opened) {
                // After a read timeout, continue re-checks opened, so a close() made meanwhile
                // ends the loop within one timeout.
                val b0 = try {
                    din.readUnsignedByte()
                } catch (ste: SocketTimeoutException) {
                    // 读超时:发一条文本保活帧
                    runCatching { sendFrame(0x1, pingText.toByteArray(Charsets.UTF_8)) }
                    continue
                }
                // Example: b0 = 0x81 gives fin true and opcode 1, a complete text frame.
                val fin = b0 and 0x80 != 0
                val opcode = b0 and 0x0F
                val b1 = din.readUnsignedByte()
                val masked = b1 and 0x80 != 0
                // Length code 126 reads a 2-byte unsigned length, and 127 reads an 8-byte signed
                // one; a negative value or one over MAX_PAYLOAD throws before any buffer is
                // allocated.
                var len = (b1 and 0x7F).toLong()
                if (len == 126L) len = din.readUnsignedShort().toLong()
                else if (len == 127L) len = din.readLong()
                if (len < 0 || len > MAX_PAYLOAD) {
                    throw IOException("ws 帧过大：$len")
                }
                val mask = if (masked) ByteArray(4).also { din.readFully(it) } else null
                // readFully blocks until the whole payload arrives and throws EOFException if the
                // stream ends, which leaves readLoop by exception without onClose.
                val data = ByteArray(len.toInt()).also { din.readFully(it) }
                if (mask != null) for (i in data.indices) {
                    data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
                }
                // Text and continuation frames share one buffer; a frame with fin set emits the
                // joined bytes and starts a fresh buffer, so a message split over 3 frames
                // produces one onText.
                when (opcode) {
                    0x1 -> { // 文本
                        msgStream.write(data)
                        if (fin) {
                            emit(msgStream)
                            msgStream = ByteArrayOutputStream()
                        }
                    }
                    0x0 -> { // continuation
                        msgStream.write(data)
                        if (fin) {
                            emit(msgStream)
                            msgStream = ByteArrayOutputStream()
                        }
                    }
                    // Only this branch reports onClose; the socket itself is released by close().
                    0x8 -> { // close:退出
                        opened = false
                        runCatching { sink.onClose("服务端关闭") }
                        return
                    }
                    // The pong echoes the ping's payload unchanged.
                    0x9 -> runCatching { sendFrame(0xA, data) } // ping→pong
                    else -> { /* 其余 opcode:忽略 */ }
                }
            }
        }

        /**
         * The accumulated bytes are decoded as UTF-8 only once the message is complete, so a
         * multi-byte character split across frames still decodes correctly.
         */
        private fun emit(b: ByteArrayOutputStream) {
            runCatching { sink.onText(String(b.toByteArray(), Charsets.UTF_8)) }
        }

        /** 发送文本帧(客户端→服务端须掩码)。线程安全(同步写)。 */
        @Synchronized
        @Throws(IOException::class)
        fun send(text: String) = sendFrame(0x1, text.toByteArray(Charsets.UTF_8))

        /**
         * send and sendFrame synchronize on the same Link, so keepalives and pongs from the read
         * thread never interleave bytes with caller sends.
         */
        @Synchronized
        @Throws(IOException::class)
        private fun sendFrame(opcode: Int, payload: ByteArray) {
            val o = out ?: throw IOException("尚未连接")
            val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
            val head = ByteArrayOutputStream()
            head.write(0x80 or opcode) // FIN + opcode
            val len = payload.size
            when {
                // Client frames always set the mask bit; e.g. 100 bytes gives 0xE4, and 300 bytes
                // gives 0xFE then 0x01 0x2C.
                len < 126 -> head.write(0x80 or len) // MASK + 7-bit
                len <= 0xFFFF -> {
                    head.write(0x80 or 126)
                    head.write((len ushr 8) and 0xFF)
                    head.write(len and 0xFF)
                }
                else -> {
                    head.write(0x80 or 127)
                    // The 64-bit length is written big-endian, most significant byte first.
                    for (i in 7 downTo 0) head.write(((len.toLong() ushr (i * 8)) and 0xFF).toInt())
                }
            }
            head.write(mask)
            o.write(head.toByteArray())
            // Each frame uses a fresh 4-byte mask, applied cyclically to the payload.
            val masked = ByteArray(len)
            for (i in 0 until len) masked[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            o.write(masked)
            o.flush()
        }

        /** 主动关闭:发 close 帧 + 关 socket(不回调 onClose)。 */
        fun close() {
            // opened is cleared first so readLoop stops at its next check; this path never calls
            // onClose.
            opened = false
            runCatching { sendFrame(0x8, byteArrayOf(0x03, 0xE8.toByte())) } // 1000 正常关闭
            // Failures while sending the close frame or closing the socket are ignored, so the
            // fields below are always cleared.
            runCatching { socket?.close() }
            // Clearing the streams makes any later send or readLoop throw instead of writing to a
            // closed socket.
            socket = null; out = null; input = null
        }
    }
}
