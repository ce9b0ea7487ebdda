/*
 * Runs a minimal HTTP/1.1 server on the loopback interface that serves offline map tiles, glyph
 * ranges and sprite files from disk. ensureStarted records the tiles directory as the current
 * context together with a hash token, binds a listening socket once, and starts a daemon accept
 * thread; each accepted connection then gets its own daemon thread running handleClient. URLs from
 * urlTemplate and resourceUrl embed the token, and requests carrying any other token get 409, so a
 * client holding URLs for a different directory is refused instead of being given files from the
 * new one. Socket, port and context are shared through volatile fields, and binding is guarded by
 * a double-checked lock. Each response is sent with Connection: close, and the socket is closed
 * after one request.
 */
package com.obrelia.businessapp.offlinemaps

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Locale

/**
 * Local HTTP server that serves offline map resources from disk.
 *
 * Serves, below /contexts/{token}/:
 * - /tiles/{z}/{x}/{y}.pbf
 * - /glyphs/{fontstack}/{range}.pbf (from the glyphs folder next to the tiles root)
 * - /sprites/{file} and /sprite... (from the sprites folder next to the tiles root)
 * and /health at the top level.
 */
object LocalTileHttpServer {
    private const val TAG = "LocalTileHttpServer"

    /**
     * SharedPreferences file and key holding the last port that bound successfully, so a later
     * start tries that port first.
     */
    private const val PREFS = "gamn_offline_maps"
    private const val PREF_PORT = "tiles_http_port"

    /**
     * With a stored port, up to 27 ports are tried: the stored one, then DEFAULT_PORT, then
     * DEFAULT_PORT+1 through DEFAULT_PORT+MAX_PORT_TRIES.
     */
    private const val DEFAULT_PORT = 39891
    private const val MAX_PORT_TRIES = 25

    @Volatile
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var serverThread: Thread? = null

    /**
     * Non-null means a socket is bound; ensureStarted reads it without the lock as a fast path.
     */
    @Volatile
    private var boundPort: Int? = null

    /**
     * Root and token travel together so that one snapshot of tileContext gives both the token a
     * request must carry and the directory its files are read from.
     */
    private data class TileContext(val root: File, val token: String)

    /**
     * Replaced on each ensureStarted call with an existing directory, even when the server is
     * already running; the next request then uses the new root and token.
     */
    @Volatile
    private var tileContext: TileContext? = null

    fun ensureStarted(context: Context, tilesDir: File): Int {
        // The token is derived from the directory path alone, so the same directory yields the
        // same token across calls and process restarts.
        val newContext = TileContext(tilesDir, contextTokenFor(tilesDir))
        // If the binding path exists, prefer it; otherwise keep the last known context.
        if (tilesDir.exists() && tilesDir.isDirectory) {
            tileContext = newContext
        } else if (tileContext == null) {
            tileContext = newContext
        }
        val existingPort = boundPort
        if (existingPort != null) return existingPort

        synchronized(this) {
            // Re-checked under the lock so that two threads passing the fast path together don't
            // both bind a socket.
            val already = boundPort
            if (already != null) return already

            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // takeIf drops the -1 "unset" default and any stored value outside 1024..65535; a
            // stored 80, for example, becomes null and is not tried.
            val preferredPort = prefs.getInt(PREF_PORT, -1).takeIf { it in 1024..65535 }

            var lastError: Exception? = null
            val candidates = mutableListOf<Int>()
            if (preferredPort != null) candidates += preferredPort
            candidates += DEFAULT_PORT
            for (i in 1..MAX_PORT_TRIES) {
                candidates += DEFAULT_PORT + i
            }

            // distinct() keeps the first occurrence, so a stored port equal to, say,
            // DEFAULT_PORT+2 is tried first and not again later.
            for (port in candidates.distinct()) {
                try {
                    val sock = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
                    serverSocket = sock
                    boundPort = port
                    // apply() persists the port asynchronously; the bind itself is already
                    // complete at this point.
                    prefs.edit().putInt(PREF_PORT, port).apply()
                    val t = Thread(
                        {
                            acceptLoop(sock)
                        },
                        TAG
                    )
                    serverThread = t
                    // Daemon so the accept thread does not keep the process alive by itself.
                    t.isDaemon = true
                    t.start()
                    Log.i(TAG, "Started tile HTTP server on 127.0.0.1:$port (tilesRoot=${tilesDir.absolutePath})")
                    return port
                } catch (e: Exception) {
                    // Any failure, such as a port already in use, moves on to the next candidate;
                    // only the last error reaches the log.
                    lastError = e
                }
            }

            Log.e(TAG, "Failed to start tile HTTP server (lastError=${lastError?.message ?: "unknown"})")
            // Return the default port even if binding failed.
            return DEFAULT_PORT
        }
    }

    fun urlTemplate(port: Int): String {
        // The {z}/{x}/{y} placeholders are kept literal for the map renderer to fill in per tile.
        return resourceUrl(port, "tiles/{z}/{x}/{y}.pbf")
    }

    fun resourceUrl(port: Int, relativePath: String): String {
        // The token is read at call time; "unbound" can never equal a real token, which is hex
        // only, so such URLs get 503 or 409 later.
        val token = tileContext?.token ?: "unbound"
        return "http://127.0.0.1:$port/contexts/$token/${relativePath.trimStart('/')}"
    }

    /**
     * Token is the first 12 bytes of SHA-256 over the canonical path, as 24 lowercase hex
     * characters; the canonical form makes a symlinked path and its target share one token.
     */
    private fun contextTokenFor(tilesDir: File): String {
        val canonicalPath = try {
            tilesDir.canonicalPath
        } catch (_: Exception) {
            tilesDir.absolutePath
        }
        return MessageDigest.getInstance("SHA-256")
            .digest(canonicalPath.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Sprites live in a "sprites" directory beside the tiles root; null if the root has no parent
     * or that directory is absent.
     */
    private fun getSpritesRoot(tilesRoot: File): File? {
        val baseDir = tilesRoot.parentFile ?: return null
        val dir = File(baseDir, "sprites")
        if (!dir.exists() || !dir.isDirectory) return null
        return dir
    }

    private fun resolveSpriteFile(target: String, tilesRoot: File): File? {
        val spritesRoot = getSpritesRoot(tilesRoot) ?: return null

        // Support both /sprites/... and /sprite... paths
        val relPath = if (target.startsWith("/sprites/")) {
            target.removePrefix("/sprites/")
        } else if (target.startsWith("/sprite")) {
            target.removePrefix("/")
        } else {
            return null
        }

        val f = File(spritesRoot, relPath)
        if (!isSafeChildPath(spritesRoot, f)) return null
        if (!f.exists() || !f.isFile) return null
        return f
    }

    /**
     * Chosen by extension only, case-insensitively: "icons.PNG" becomes image/png and anything
     * unknown is served as octet-stream.
     */
    private fun spriteContentType(file: File): String {
        val ext = file.extension.lowercase(Locale.ROOT)
        return when (ext) {
            "png" -> "image/png"
            "json" -> "application/json; charset=utf-8"
            else -> "application/octet-stream"
        }
    }

    /**
     * Parses names like "55296-55551.pbf": both bounds lie in 0xD800..0xDFFF (55296..57343) and
     * start <= end, so true; "0-255.pbf" gives false, and "-1-5.pbf" splits into three parts and
     * also gives false.
     */
    private fun shouldServeEmptyGlyphRange(rangeFile: String): Boolean {
        val rangeBase = rangeFile.removeSuffix(".pbf")
        val parts = rangeBase.split('-')
        if (parts.size != 2) return false
        val start = parts[0].toIntOrNull() ?: return false
        val end = parts[1].toIntOrNull() ?: return false

        // Ranges inside the surrogate block have no glyphs; they are answered with an empty payload.
        if (start !in SURROGATE_BLOCK_START..SURROGATE_BLOCK_END) return false
        if (end !in SURROGATE_BLOCK_START..SURROGATE_BLOCK_END) return false
        return start <= end
    }

    /**
     * Inclusive bounds of the UTF-16 surrogate code point block.
     */
    private const val SURROGATE_BLOCK_START = 0xD800
    private const val SURROGATE_BLOCK_END = 0xDFFF

    /**
     * One new thread per connection with no upper limit. A SocketException from accept, as raised
     * when the socket is closed, ends the loop; other errors are logged and accepting continues.
     */
    private fun acceptLoop(sock: ServerSocket) {
        while (true) {
            try {
                val client = sock.accept()
                val clientThread = Thread(
                    {
                        handleClient(client)
                    },
                    "LocalTileHttpServerClient"
                )
                clientThread.isDaemon = true
                clientThread.start()
            } catch (e: SocketException) {
                // socket closed
                return
            } catch (e: Exception) {
                Log.w(TAG, "acceptLoop error: ${e.message}")
            }
        }
    }

    /**
     * Reads one request, drains its headers and dispatches by path to health, glyphs, sprites or
     * tiles. target holds the latest known path so the catch blocks can name it in logs.
     */
    private fun handleClient(client: Socket) {
        var target: String? = null
        try {
            client.use { s ->
                s.soTimeout = 10_000
                val input = BufferedInputStream(s.getInputStream())
                val out = BufferedOutputStream(s.getOutputStream())

                // A connection closed before sending anything ends quietly; client.use still
                // closes the socket.
                val requestLine = readAsciiLine(input) ?: return
                // A request line like "GET /health HTTP/1.1" splits into method, target and
                // version; at least the first two are required.
                val parts = requestLine.split(" ")
                if (parts.size < 2) return
                val method = parts[0]
                val rawPath = parts[1]
                target = rawPath

                // Drain headers (we don't use them)
                var line = readAsciiLine(input)
                // Headers end at a blank line or at end of stream; any request body is never read.
                while (line != null && line.isNotBlank()) {
                    line = readAsciiLine(input)
                }

                if (method != "GET" && method != "HEAD") {
                    logRequest(method, rawPath, 405, 0L)
                    writeResponse(out, 405, "Method Not Allowed", "text/plain; charset=utf-8", "")
                    return
                }

                // Strip query string if present
                val path = rawPath.substringBefore('?')
                target = path

                // Health is checked before the context so it answers even when no tiles root is
                // set.
                if (path == "/health") {
                    val body = "ok"
                    logRequest(method, path, 200, 2L)
                    writeResponse(out, 200, "OK", "text/plain; charset=utf-8", body)
                    return
                }

                // Read once so that a concurrent ensureStarted cannot mix the root and token of
                // different contexts within one request.
                val ctx = tileContext
                if (ctx == null) {
                    logRequest(method, path, 503, 0L)
                    writeResponse(out, 503, "Service Unavailable", "text/plain; charset=utf-8", "tiles root not set")
                    return
                }
                val expectedPrefix = "/contexts/${ctx.token}/"
                if (!path.startsWith(expectedPrefix)) {
                    logRequest(method, path, 409, 0L)
                    writeResponse(out, 409, "Conflict", "text/plain; charset=utf-8", "stale map context")
                    return
                }
                // Example: "/contexts/<token>/tiles/3/4/5.pbf" becomes "/tiles/3/4/5.pbf" for the
                // branches below.
                val scopedPath = "/" + path.removePrefix(expectedPrefix)

                // Glyphs: /glyphs/<fontstack>/<range>
                if (scopedPath.startsWith("/glyphs/")) {
                    val parentDir = ctx.root.parentFile
                    val glyphsRoot = if (parentDir != null) File(parentDir, "glyphs") else null
                    if (glyphsRoot == null || !glyphsRoot.exists() || !glyphsRoot.isDirectory) {
                        logRequest(method, scopedPath, 404, 0L)
                        writeResponse(out, 404, "Not Found", "text/plain; charset=utf-8", "not found")
                        return
                    }
                    val rel = scopedPath.removePrefix("/glyphs/")
                    val seg = rel.split('/')
                    // Expects exactly "<fontstack>/<range>.pbf"; a fontstack carrying an encoded
                    // slash (%2F) is still one segment here and only splits when decoded.
                    if (seg.size != 2) {
                        logRequest(method, scopedPath, 400, 0L)
                        writeResponse(out, 400, "Bad Request", "text/plain; charset=utf-8", "")
                        return
                    }
                    val rawFontstack = seg[0]
                    val rawRangeFile = seg[1]
                    // Decoded form first, raw second; distinct() collapses them when equal, and a
                    // decoding error drops only the decoded variant. URLDecoder also turns '+'
                    // into a space.
                    val fontstackCandidates = listOfNotNull(
                        runCatching { URLDecoder.decode(rawFontstack, "UTF-8") }.getOrNull(),
                        rawFontstack
                    ).filter { it.isNotBlank() }.distinct()
                    val rangeCandidates = listOfNotNull(
                        runCatching { URLDecoder.decode(rawRangeFile, "UTF-8") }.getOrNull(),
                        rawRangeFile
                    ).filter { it.isNotBlank() }.distinct()
                    // Only the first range candidate is used, normally the decoded one.
                    val rangeFile = rangeCandidates.firstOrNull() ?: ""
                    if (fontstackCandidates.isEmpty() || rangeFile.isBlank() || !rangeFile.endsWith(".pbf")) {
                        logRequest(method, scopedPath, 404, 0L)
                        writeResponse(out, 404, "Not Found", "text/plain; charset=utf-8", "not found")
                        return
                    }
                    // Prevent path traversal.
                    // Try URL-decoded and raw variants of the fontstack.
                    var f: File? = null
                    // The first fontstack variant that stays inside glyphsRoot and names an
                    // existing regular file is served.
                    for (fs in fontstackCandidates) {
                        val candidate = File(File(glyphsRoot, fs), rangeFile)
                        if (!isSafeChildPath(glyphsRoot, candidate)) continue
                        if (!candidate.exists() || !candidate.isFile) continue
                        f = candidate
                        break
                    }
                    if (f == null) {
                        // A missing surrogate range is answered as 200 with a zero-length body,
                        // for GET and HEAD alike.
                        if (shouldServeEmptyGlyphRange(rangeFile)) {
                            logRequest(method, scopedPath, 200, 0L)
                            writeHeaders(out, 200, "OK", "application/x-protobuf", 0L, gzip = false)
                            out.flush()
                            return
                        }
                        logRequest(method, scopedPath, 404, 0L)
                        writeResponse(out, 404, "Not Found", "text/plain; charset=utf-8", "not found")
                        return
                    }
                    if (method == "HEAD") {
                        logRequest(method, scopedPath, 200, f.length())
                        // gzip is detected from the file's first bytes, not its name, so a
                        // precompressed .pbf is sent with Content-Encoding: gzip for the client to
                        // decompress.
                        writeHeaders(out, 200, "OK", "application/x-protobuf", f.length(), gzip = isGzipFile(f))
                        out.flush()
                        return
                    }
                    val gzip = isGzipFile(f)
                    val bytes = f.length()
                    logRequest(method, scopedPath, 200, bytes)
                    writeHeaders(out, 200, "OK", "application/x-protobuf", bytes, gzip = gzip)
                    // Content-Length comes from f.length() before streaming; the file is then
                    // copied in 64 KiB chunks.
                    FileInputStream(f).use { fis ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = fis.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                        }
                    }
                    out.flush()
                    return
                }

                // Sprites: /sprites/<file> or /sprite...
                if (scopedPath.startsWith("/sprites/") || scopedPath.startsWith("/sprite")) {
                    val f = resolveSpriteFile(scopedPath, ctx.root)
                    if (f == null) {
                        logRequest(method, scopedPath, 404, 0L)
                        writeResponse(out, 404, "Not Found", "text/plain; charset=utf-8", "not found")
                        return
                    }
                    val ct = spriteContentType(f)
                    if (method == "HEAD") {
                        logRequest(method, scopedPath, 200, f.length())
                        // Sprites are always sent without Content-Encoding, whatever their bytes.
                        writeHeaders(out, 200, "OK", ct, f.length(), gzip = false)
                        out.flush()
                        return
                    }
                    val bytes = f.length()
                    logRequest(method, scopedPath, 200, bytes)
                    writeHeaders(out, 200, "OK", ct, bytes, gzip = false)
                    FileInputStream(f).use { fis ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = fis.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                        }
                    }
                    out.flush()
                    return
                }

                // Remaining paths outside /tiles/ get 404 rather than 400.
                if (!scopedPath.startsWith("/tiles/")) {
                    logRequest(method, scopedPath, 404, 0L)
                    writeResponse(out, 404, "Not Found", "text/plain; charset=utf-8", "not found")
                    return
                }

                // Parse /tiles/{z}/{x}/{y}.pbf
                val tileParts = scopedPath.removePrefix("/tiles/").split('/')
                if (tileParts.size != 3) {
                    logRequest(method, scopedPath, 400, 0L)
                    writeResponse(out, 400, "Bad Request", "text/plain; charset=utf-8", "")
                    return
                }

                val z = tileParts[0].toIntOrNull()
                val x = tileParts[1].toIntOrNull()
                val yFile = tileParts[2]
                if (z == null || x == null) {
                    logRequest(method, scopedPath, 400, 0L)
                    writeResponse(out, 400, "Bad Request", "text/plain; charset=utf-8", "bad coords")
                    return
                }

                // A y segment without ".pbf" is answered 404, while a non-numeric y before ".pbf"
                // is answered 400.
                if (!yFile.endsWith(".pbf")) {
                    logRequest(method, scopedPath, 404, 0L)
                    writeResponse(out, 404, "Not Found", "text/plain; charset=utf-8", "not found")
                    return
                }

                val y = yFile.removeSuffix(".pbf").toIntOrNull()
                if (y == null) {
                    logRequest(method, scopedPath, 400, 0L)
                    writeResponse(out, 400, "Bad Request", "text/plain; charset=utf-8", "bad coords")
                    return
                }

                val tilesRoot = ctx.root
                // The path is rebuilt from the parsed integers, so "/tiles/03/4/5.pbf" reads file
                // 3/4/5.pbf and no raw request text reaches the file system; the child check still
                // applies after symlinks are resolved.
                val f = File(File(File(tilesRoot, z.toString()), x.toString()), "$y.pbf")
                if (!isSafeChildPath(tilesRoot, f) || !f.exists() || !f.isFile) {
                    logRequest(method, scopedPath, 404, 0L)
                    writeResponse(out, 404, "Not Found", "text/plain; charset=utf-8", "not found")
                    return
                }

                if (method == "HEAD") {
                    logRequest(method, scopedPath, 200, f.length())
                    writeHeaders(out, 200, "OK", "application/x-protobuf", f.length(), gzip = isGzipFile(f))
                    out.flush()
                    return
                }

                val gzip = isGzipFile(f)
                val bytes = f.length()
                logRequest(method, scopedPath, 200, bytes)
                writeHeaders(out, 200, "OK", "application/x-protobuf", bytes, gzip = gzip)
                FileInputStream(f).use { fis ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = fis.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                    }
                }
                out.flush()
            }
        } catch (e: IOException) {
            handleClientIoException(target, e)
        } catch (e: Exception) {
            try {
                Log.e(TAG, "handleClient error: ${e.message} (target=${target ?: "?"})")
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    /**
     * Classifies by message text: broken pipe, socket closed or connection reset are client
     * disconnects and go to debug; other IO errors are logged as warnings.
     */
    private fun handleClientIoException(target: String?, e: Exception) {
        // Client disconnects mid-response are only logged at debug level.
        val msg = (e.message ?: "").lowercase(Locale.ROOT)
        val isDisconnect = msg.contains("broken pipe") ||
            msg.contains("socket closed") ||
            msg.contains("connection reset")
        if (isDisconnect) {
            try {
                Log.d(TAG, "client disconnected during tile response (target=${target ?: "?"})")
            } catch (_: Exception) {
                // ignore
            }
            return
        }
        try {
            Log.w(TAG, "client IO error: ${e.message} (target=${target ?: "?"})")
        } catch (_: Exception) {
            // ignore
        }
    }

    private fun logRequest(method: String, target: String, code: Int, bytes: Long) {
        try {
            Log.i(TAG, "$method $target -> $code ($bytes")
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Compares the first two bytes with the gzip signature 0x1f 0x8b; a file shorter than two
     * bytes reads -1 and gives false, as does any read error.
     */
    private fun isGzipFile(f: File): Boolean {
        return try {
            FileInputStream(f).use { fis ->
                val b0 = fis.read()
                val b1 = fis.read()
                b0 == 0x1f && b1 == 0x8b
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Path.startsWith matches whole
     * components, so "/data/glyphs2/x" is not inside "/data/glyphs".
     */
    private fun isSafeChildPath(baseDir: File, child: File): Boolean {
        return try {
            val basePath = baseDir.canonicalFile.toPath()
            val childPath = child.canonicalFile.toPath()
            childPath.startsWith(basePath)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Writes only the status line and headers and does not flush; callers stream the body
     * afterwards and flush themselves.
     */
    private fun writeHeaders(
        out: BufferedOutputStream,
        code: Int,
        reason: String,
        contentType: String,
        contentLength: Long,
        gzip: Boolean
    ) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
        sb.append("Connection: close\r\n")
        sb.append("Content-Type: ").append(contentType).append("\r\n")
        if (gzip) {
            sb.append("Content-Encoding: gzip\r\n")
        }
        sb.append("Content-Length: ").append(contentLength).append("\r\n")
        sb.append("Cache-Control: no-store\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charset.forName("UTF-8")))
    }

    /**
     * Sends a complete small response and flushes it. Content-Length counts UTF-8 bytes, so a
     * non-ASCII body is measured correctly.
     */
    private fun writeResponse(
        out: BufferedOutputStream,
        code: Int,
        reason: String,
        contentType: String,
        body: String
    ) {
        val bodyBytes = body.toByteArray(Charset.forName("UTF-8"))
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
        sb.append("Connection: close\r\n")
        sb.append("Content-Type: ").append(contentType).append("\r\n")
        sb.append("Content-Length: ").append(bodyBytes.size).append("\r\n")
        sb.append("Cache-Control: no-store\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charset.forName("UTF-8")))
        out.write(bodyBytes)
        out.flush()
    }

    /**
     * Reads one line ended by LF, CR or CRLF. After a CR, mark/reset peeks one byte so a following
     * LF is consumed but any other byte stays for the next read.
     */
    private fun readAsciiLine(input: BufferedInputStream): String? {
        val bos = ByteArrayOutputStream(128)
        while (true) {
            val b = input.read()
            if (b == -1) {
                // Null only when end of stream comes before any byte; a partial last line is still
                // returned.
                return if (bos.size() == 0) null else bos.toString("US-ASCII")
            }
            if (b == '\n'.code) {
                return bos.toString("US-ASCII")
            }
            if (b == '\r'.code) {
                // peek next for \n
                input.mark(1)
                val n = input.read()
                if (n != '\n'.code) {
                    input.reset()
                }
                return bos.toString("US-ASCII")
            }
            bos.write(b)
            // Cap the line length
            if (bos.size() > 16 * 1024) {
                return bos.toString("US-ASCII")
            }
        }
    }
}
