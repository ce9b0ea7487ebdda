/*
 * Exposes a React Native bridge module that verifies, assembles, installs and serves offline map
 * packs kept under the app's files directory. Downloads are hashed with SHA-256 and built up from
 * part files appended at exact offsets. Zip archives are unpacked into a hidden ".tmp_" directory
 * under map-pack/<country>/<version>, then moved or merged into place. postProcessVectorTiles then
 * turns a tiles.mbtiles database into a tiles/z/x/y.pbf tree and rewrites style.json so tiles,
 * glyphs and sprites point at LocalTileHttpServer. getInstalledMapStyle later picks a complete
 * version directory, starts the same server on its tiles folder and returns a style patched with
 * the current port.
 */
package com.obrelia.businessapp.offlinemaps

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

class GamnOfflineMapsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val TAG = "GamnOfflineMaps"

    /**
     * Serializes the length check and the write in appendMapDownloadPart for this module instance.
     * Without it, two parts could both see the same current length and write at the same offset.
     */
    private val downloadCommitLock = Any()

    /**
     * The bridge registers the module under this exact string, and script code must look it up by
     * it.
     */
    override fun getName(): String = "GamnOfflineMaps"

    /**
     * Counts from extractMbtilesToTileTree: files written, rows skipped because the blob was empty
     * or could not be gunzipped or written, and the scheme read from the metadata table ("tms" if
     * none).
     */
    private data class MbtilesExtractResult(
        val written: Int,
        val skipped: Int,
        val scheme: String,
    )

    @ReactMethod
    fun sha256File(filePath: String, promise: Promise) {
        /**
         * Hashing runs on its own thread so a large file does not block the bridge thread. The
         * promise resolves with a lowercase hex string.
         */
        Thread {
            try {
                val file = File(resolveFilePath(filePath))
                if (!file.exists() || !file.isFile) {
                    promise.reject("sha256_file_missing", "File does not exist: $filePath")
                    return@Thread
                }

                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().buffered().use { input ->
                    val buffer = ByteArray(1024 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // A zero-byte read adds nothing to the digest; only -1 ends the loop.
                        if (read > 0) digest.update(buffer, 0, read)
                    }
                }

                // Each byte is masked to 0..255 before formatting. For example, byte -1 becomes
                // 0xff and then "ff", so the 32-byte digest gives 64 characters.
                val hash = digest.digest().joinToString("") { byte ->
                    "%02x".format(byte.toInt() and 0xff)
                }
                promise.resolve(hash)
            } catch (e: Exception) {
                promise.reject("sha256_failed", e.message, e)
            }
        }.start()
    }

    @ReactMethod
    fun appendMapDownloadPart(
        targetPath: String,
        partPath: String,
        offset: Double,
        length: Double,
        promise: Promise,
    ) {
        // Numbers arrive as Double because script numbers cross the bridge as doubles, so they are
        // checked to be whole and finite before use.
        Thread {
            try {
                val target = File(resolveFilePath(targetPath)).canonicalFile
                val part = File(resolveFilePath(partPath)).canonicalFile
                val filesDir = reactContext.filesDir.canonicalFile
                val filesPrefix = filesDir.path + File.separator
                // canonicalFile resolves ".." and symlinks before the check. Adding the separator
                // to the prefix means filesDir itself, or a sibling whose name merely starts with
                // the same text, does not pass.
                require(target.path.startsWith(filesPrefix) && part.path.startsWith(filesPrefix) && target != part)
                require(!offset.isInfinite() && !offset.isNaN() && !length.isInfinite() && !length.isNaN())
                // The offset must be a whole number: 1048576.0 passes, 1.5 fails.
                require(offset >= 0 && offset == offset.toLong().toDouble())
                // The length must be a whole number from 1 to 1048576 bytes (1 MiB).
                require(length > 0 && length <= 1048576 && length == length.toLong().toDouble())
                synchronized(downloadCommitLock) {
                    val currentLength = if (target.exists()) target.length() else 0L
                    val offsetLong = offset.toLong()
                    // Parts can only be appended at the current end of the target. A resent part
                    // or one that leaves a gap throws here, and the promise rejects, so callers
                    // must commit parts in order.
                    require(currentLength == offsetLong)
                    // The part file must be exactly the declared length. The loop below then
                    // copies exactly that many bytes.
                    require(part.isFile && part.length() == length.toLong())
                    RandomAccessFile(target, "rw").use { output ->
                        output.seek(offsetLong)
                        part.inputStream().buffered().use { input ->
                            val buffer = ByteArray(65536)
                            var remaining = length.toLong()
                            while (remaining > 0) {
                                // Each read is capped at the remaining count. For example, with
                                // 100000 bytes it copies 65536 and then 34464.
                                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                                // A stream that ends early throws instead of leaving a short write
                                // unnoticed.
                                require(read > 0)
                                output.write(buffer, 0, read)
                                remaining -= read
                            }
                        }
                        // Forces the written bytes to the device before the promise resolves.
                        output.fd.sync()
                    }
                }
                promise.resolve(null)
            } catch (_: Exception) {
                // Every failure, including a failed require, becomes this single rejection code
                // with a fixed message and no cause attached.
                promise.reject("map_download_commit_failed", "Could not save map download progress")
            }
        }.start()
    }

    @ReactMethod
    fun getInstalledMapStyle(countryCode: String, promise: Promise) {
        try {
            // An unsupported code, no complete pack, or a missing style or tiles folder all
            // resolve null instead of rejecting.
            val normalized = normalizeCountryCode(countryCode) ?: run {
                promise.resolve(null)
                return
            }
            val filesDir = reactContext.filesDir
            val base = findBestMapPackBaseDir(filesDir, normalized) ?: run {
                promise.resolve(null)
                return
            }

            val styleFile = File(base, "style.json")
            val tilesDir = File(base, "tiles")
            if (!styleFile.exists() || !tilesDir.exists() || !tilesDir.isDirectory) {
                promise.resolve(null)
                return
            }

            // The port is fetched on every call rather than trusting URLs that
            // rewriteStyleToLocalTiles may already have saved in style.json.
            val port = LocalTileHttpServer.ensureStarted(reactContext, tilesDir)
            // The BOM is removed first because org.json does not skip U+FEFF, so a text starting
            // with it fails to parse as an object.
            val styleJsonRaw = stripUtf8Bom(styleFile.readText())
            val style = JSONObject(styleJsonRaw)
            run {
                val sources = style.optJSONObject("sources")
                // Only the source keyed "openmaptiles" is changed. Its tiles array is replaced by
                // a single server URL, dropping any URLs it had before; other sources are left as
                // they are.
                val openmaptiles = sources?.optJSONObject("openmaptiles")
                if (openmaptiles != null) {
                    val tilesArr = JSONArray()
                    tilesArr.put(LocalTileHttpServer.urlTemplate(port))
                    openmaptiles.put("tiles", tilesArr)
                }
            }

            run {
                val glyphs = style.optString("glyphs", "")
                // Relative glyph paths, meaning those without "://", become server resource URLs.
                // Absolute URLs are kept.
                if (glyphs.isNotBlank() && !glyphs.contains("://")) {
                    style.put("glyphs", LocalTileHttpServer.resourceUrl(port, glyphs))
                }
            }

            run {
                val sprite = style.optString("sprite", "")
                // The sprite key is removed whenever the sprites folder has no usable set, even
                // when it holds an absolute URL.
                if (!hasUsableSprite(base)) {
                    style.remove("sprite")
                } else if (sprite.isNotBlank() && !sprite.contains("://")) {
                    style.put("sprite", LocalTileHttpServer.resourceUrl(port, sprite))
                }
            }

            // The patched style is returned as a compact string; style.json on disk is not changed
            // here.
            promise.resolve(style.toString())
        } catch (e: Exception) {
            promise.reject("offline_map_style_unavailable", e.message, e)
        }
    }

    @ReactMethod
    fun installMapPackFromZip(
        archivePath: String,
        countryCode: String,
        version: String,
        promise: Promise,
    ) {
        try {
            val archive = File(resolveFilePath(archivePath))
            if (!archive.exists()) {
                promise.reject("archive_missing", "Archive does not exist: $archivePath")
                return
            }

            // A blank version becomes "latest", which is one of the two names
            // findBestMapPackBaseDir checks first.
            val safeVersion = if (version.isBlank()) "latest" else version
            val normalizedCountry = normalizeCountryCode(countryCode) ?: run {
                promise.reject("invalid_country", "Unsupported country code: $countryCode")
                return
            }
            // Uri.encode percent-encodes "/", so a version cannot add path levels. For example,
            // "a/b" becomes "a%2Fb".
            val encodedVersion = Uri.encode(safeVersion)
            // Uri.encode keeps dots, so "." and ".." would name the country or map-pack directory.
            if (encodedVersion == "." || encodedVersion == "..") {
                promise.reject("invalid_version", "Unsupported version: $version")
                return
            }

            val filesDir = reactContext.filesDir
            val destBaseDir = File(File(File(filesDir, "map-pack"), Uri.encode(normalizedCountry)), encodedVersion)
            // Staging beside the destination keeps the existing pack until the archive yields
            // files. The ".tmp_" prefix makes findBestMapPackBaseDir ignore it.
            val tmpBaseDir = File(File(File(filesDir, "map-pack"), Uri.encode(normalizedCountry)), ".tmp_$encodedVersion")
            // Leftovers from an earlier interrupted install are removed before staging starts.
            deleteRecursively(tmpBaseDir)
            tmpBaseDir.mkdirs()

            var written = 0
            var failed = 0

            ZipFile(archive).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name ?: continue
                    // Backslash separators are normalized first, so "map-pack\tiles\1.pbf" is
                    // treated the same as "map-pack/tiles/1.pbf".
                    val normalized = name.replace('\\', '/')
                    if (entry.isDirectory) continue
                    // Only files under map-pack/ are extracted, with that prefix stripped. For
                    // example, "map-pack/tiles/3/4/5.pbf" becomes tiles/3/4/5.pbf in the temp
                    // directory.
                    if (!normalized.startsWith("map-pack/")) continue

                    val rel = normalized.removePrefix("map-pack/")
                    if (rel.isBlank()) continue

                    val outFile = File(tmpBaseDir, rel)
                    // An entry whose canonical path leaves the temp directory, such as
                    // "map-pack/../../x", is counted as failed and never written.
                    if (!isSafeChildPath(tmpBaseDir, outFile)) {
                        failed += 1
                        continue
                    }

                    outFile.parentFile?.mkdirs()

                    try {
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(outFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        written += 1
                    } catch (_: Exception) {
                        // A failing entry is only counted; the remaining entries are still
                        // extracted.
                        failed += 1
                    }
                }
            }

            // If no files were written, the temp directory is removed and the installed pack is
            // not touched. The promise resolves with installed false instead of rejecting.
            if (written <= 0) {
                deleteRecursively(tmpBaseDir)
                val res = Arguments.createMap()
                res.putBoolean("installed", false)
                res.putInt("written", 0)
                res.putInt("failed", failed)
                promise.resolve(res)
                return
            }

            // The old version is deleted before the rename, because renameTo generally cannot
            // replace an existing non-empty directory.
            deleteRecursively(destBaseDir)
            val moved = tmpBaseDir.renameTo(destBaseDir)
            if (!moved) {
                // If the rename fails, for example across filesystems, the files are copied and
                // the staging copy is then deleted.
                copyDir(tmpBaseDir, destBaseDir)
                deleteRecursively(tmpBaseDir)
            }

            // The install record is written on a best-effort basis; a failed write changes neither
            // the files nor the result.
            try {
                val installMeta = File(destBaseDir, ".archive_install.json")
                val meta = JSONObject()
                meta.put("installedAt", System.currentTimeMillis())
                meta.put("archivePath", archive.absolutePath)
                meta.put("archiveSize", archive.length())
                meta.put("written", written)
                meta.put("failed", failed)
                installMeta.writeText(meta.toString(2))
            } catch (_: Exception) {
            }

            // Post-processing problems appear in postProcessError in the result, never as a
            // rejection.
            val postProcess = postProcessVectorTiles(destBaseDir)

            val res = Arguments.createMap()
            res.putBoolean("installed", true)
            res.putInt("written", written)
            res.putInt("failed", failed)
            res.putBoolean("tileTreeReady", postProcess.tileTreeReady)
            res.putInt("tileTreeWritten", postProcess.tileTreeWritten)
            res.putBoolean("styleRewritten", postProcess.styleRewritten)
            if (postProcess.error != null) {
                res.putString("postProcessError", postProcess.error)
            }
            promise.resolve(res)
        } catch (e: Exception) {
            promise.reject("install_failed", e)
        }
    }

    @ReactMethod
    fun installRasterTilesFromZip(
        archivePath: String,
        countryCode: String,
        version: String,
        promise: Promise,
    ) {
        // Raster archives take the same path as map packs, including the vector-tile
        // post-processing.
        installMapPackFromZip(archivePath, countryCode, version, promise)
    }

    @ReactMethod
    fun installMapPackChunkFromZip(
        archivePath: String,
        countryCode: String,
        version: String,
        chunkId: String,
        promise: Promise,
    ) {
        try {
            val archive = File(resolveFilePath(archivePath))
            if (!archive.exists()) {
                promise.reject("archive_missing", "Archive does not exist: $archivePath")
                return
            }

            val safeVersion = if (version.isBlank()) "latest" else version
            // A blank chunk id becomes "chunk". The encoded id goes into the temp directory name,
            // so different chunks of one version stage in separate directories.
            val safeChunk = if (chunkId.isBlank()) "chunk" else chunkId
            val normalizedCountry = normalizeCountryCode(countryCode) ?: run {
                promise.reject("invalid_country", "Unsupported country code: $countryCode")
                return
            }
            val encodedVersion = Uri.encode(safeVersion)
            // Uri.encode keeps dots, so "." and ".." would name the country or map-pack directory.
            if (encodedVersion == "." || encodedVersion == "..") {
                promise.reject("invalid_version", "Unsupported version: $version")
                return
            }

            val filesDir = reactContext.filesDir
            val destBaseDir = File(File(File(filesDir, "map-pack"), Uri.encode(normalizedCountry)), encodedVersion)
            val tmpBaseDir = File(
                File(File(filesDir, "map-pack"), Uri.encode(normalizedCountry)),
                ".tmp_${encodedVersion}_${Uri.encode(safeChunk)}",
            )
            deleteRecursively(tmpBaseDir)
            tmpBaseDir.mkdirs()

            var written = 0
            var failed = 0

            ZipFile(archive).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name ?: continue
                    val normalized = name.replace('\\', '/')
                    if (entry.isDirectory) continue
                    if (!normalized.startsWith("map-pack/")) continue

                    val rel = normalized.removePrefix("map-pack/")
                    if (rel.isBlank()) continue

                    val outFile = File(tmpBaseDir, rel)
                    if (!isSafeChildPath(tmpBaseDir, outFile)) {
                        failed += 1
                        continue
                    }
                    outFile.parentFile?.mkdirs()

                    try {
                        zip.getInputStream(entry).use { input ->
                            FileOutputStream(outFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        written += 1
                    } catch (_: Exception) {
                        failed += 1
                    }
                }
            }

            // As with a full install, a chunk that yields no files leaves the destination
            // untouched and resolves installed false.
            if (written <= 0) {
                deleteRecursively(tmpBaseDir)
                val res = Arguments.createMap()
                res.putBoolean("installed", false)
                res.putInt("written", 0)
                res.putInt("failed", failed)
                promise.resolve(res)
                return
            }

            // Merge chunk files into the final place without deleting the existing map-pack.
            copyDir(tmpBaseDir, destBaseDir)
            // The merge overwrites files of the same name and keeps every other file already in
            // the destination.
            deleteRecursively(tmpBaseDir)

            try {
                // Each chunk id gets its own record file, so chunks do not overwrite one another's
                // metadata.
                val installMeta = File(destBaseDir, ".chunk_${safeChunk}_install.json")
                val meta = JSONObject()
                meta.put("installedAt", System.currentTimeMillis())
                meta.put("chunkId", safeChunk)
                meta.put("archivePath", archive.absolutePath)
                meta.put("archiveSize", archive.length())
                meta.put("written", written)
                meta.put("failed", failed)
                installMeta.writeText(meta.toString(2))
            } catch (_: Exception) {
            }

            // Post-processing runs after every chunk. Because of the check below, tiles.mbtiles is
            // only extracted while tiles/ does not yet exist.
            val postProcess = postProcessVectorTiles(destBaseDir)

            val res = Arguments.createMap()
            res.putBoolean("installed", true)
            res.putInt("written", written)
            res.putInt("failed", failed)
            res.putBoolean("tileTreeReady", postProcess.tileTreeReady)
            res.putInt("tileTreeWritten", postProcess.tileTreeWritten)
            res.putBoolean("styleRewritten", postProcess.styleRewritten)
            if (postProcess.error != null) {
                res.putString("postProcessError", postProcess.error)
            }
            promise.resolve(res)
        } catch (e: Exception) {
            promise.reject("install_failed", e)
        }
    }

    private fun resolveFilePath(raw: String): String {
        val value = raw.trim()
        return if (value.startsWith("file://")) {
            Uri.parse(value).path ?: value.removePrefix("file://")
        } else {
            value
        }
    }

    /**
     * error is set only when extraction or the first style rewrite threw. The other fields still
     * report whatever was reached.
     */
    private data class PostProcessResult(
        val tileTreeReady: Boolean,
        val tileTreeWritten: Int,
        val styleRewritten: Boolean,
        val error: String? = null,
    )

    /**
     * Every Exception is caught, so an install can report success with a partial post-process.
     */
    private fun postProcessVectorTiles(destBaseDir: File): PostProcessResult {
        var tileTreeReady = false
        var tileTreeWritten = 0
        var styleRewritten = false
        var error: String? = null
        try {
            val mbtiles = File(destBaseDir, "tiles.mbtiles")
            val tilesDir = File(destBaseDir, "tiles")
            if (mbtiles.exists()) {
                // An existing tiles/ folder counts as ready without its contents being checked. A
                // failed extraction deletes tiles/, so the next call tries again.
                if (!tilesDir.exists()) {
                    val result = extractMbtilesToTileTree(mbtiles, tilesDir)
                    // The tree is ready only if at least one tile file was written.
                    tileTreeReady = result.written > 0
                    tileTreeWritten = result.written
                    try {
                        val meta = JSONObject()
                        meta.put("extractedAt", System.currentTimeMillis())
                        meta.put("mbtilesSize", mbtiles.length())
                        meta.put("written", result.written)
                        meta.put("skipped", result.skipped)
                        meta.put("scheme", result.scheme)
                        File(destBaseDir, ".tile_tree_extract.json").writeText(meta.toString(2))
                    } catch (_: Exception) {
                    }
                } else {
                    tileTreeReady = true
                }
            } else {
                // Without an mbtiles file, readiness depends only on whether tiles/ exists.
                tileTreeReady = tilesDir.exists()
            }

            styleRewritten = rewriteStyleToLocalTiles(destBaseDir)
        } catch (e: Exception) {
            error = e.message ?: e.javaClass.simpleName
            try {
                // Even after an extraction error, the style is still pointed at the local server
                // where possible.
                styleRewritten = rewriteStyleToLocalTiles(destBaseDir)
            } catch (_: Exception) {
            }
        }

        /**
         * On error it returns early, so .post_process.json is not written.
         */
        if (error != null) {
            return PostProcessResult(
                tileTreeReady = tileTreeReady,
                tileTreeWritten = tileTreeWritten,
                styleRewritten = styleRewritten,
                error = error,
            )
        }

        try {
            val styleFile = File(destBaseDir, "style.json")
            val styleContainsMbtiles = try {
                styleFile.exists() && styleFile.readText().contains("mbtiles://")
            } catch (_: Exception) {
                // null means style.json could not be read, so the key is left out instead of being
                // recorded as false.
                null
            }

            val port = try {
                val tilesDir = File(destBaseDir, "tiles")
                LocalTileHttpServer.ensureStarted(reactContext, tilesDir)
            } catch (_: Exception) {
                // If the server fails to start, the port fields are left out and the diagnostic
                // file is still written.
                null
            }

            val postProcessMeta = File(destBaseDir, ".post_process.json")
            val meta = JSONObject()
            meta.put("processedAt", System.currentTimeMillis())
            meta.put("tileTreeReady", tileTreeReady)
            meta.put("tileTreeWritten", tileTreeWritten)
            meta.put("styleRewritten", styleRewritten)
            if (styleContainsMbtiles != null) {
                meta.put("styleContainsMbtiles", styleContainsMbtiles)
            }
            if (port != null) {
                meta.put("tilesHttpPort", port)
                meta.put("tilesHttpTemplate", LocalTileHttpServer.urlTemplate(port))
            }
            postProcessMeta.writeText(meta.toString(2))
        } catch (_: Exception) {
        }

        return PostProcessResult(
            tileTreeReady = tileTreeReady,
            tileTreeWritten = tileTreeWritten,
            styleRewritten = styleRewritten,
            error = null,
        )
    }

    private fun extractMbtilesToTileTree(mbtilesFile: File, tilesDir: File): MbtilesExtractResult {
        tilesDir.mkdirs()

        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        var written = 0
        var skipped = 0
        // Rows are treated as TMS, the MBTiles default, unless metadata names another scheme.
        var scheme = "tms"

        try {
            db = SQLiteDatabase.openDatabase(mbtilesFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)

            try {
                // A missing metadata table or scheme row is ignored and the default is kept.
                db.rawQuery("SELECT value FROM metadata WHERE name='scheme' LIMIT 1", null).use { metaCursor ->
                    if (metaCursor.moveToFirst()) {
                        val value = metaCursor.getString(0)
                        if (value != null && value.isNotBlank()) {
                            scheme = value.trim().lowercase()
                        }
                    }
                }
            } catch (_: Exception) {
            }

            try {
                db.rawQuery("SELECT COUNT(1) FROM tiles", null).use { countCursor ->
                    if (countCursor.moveToFirst()) {
                        val tiles = countCursor.getLong(0)
                        // Tables with more than 250,000 rows are refused before any file is
                        // written.
                        if (tiles > 250_000) {
                            throw RuntimeException("mbtiles too large to extract safely (tiles=$tiles)")
                        }
                    }
                }
            } catch (e: Exception) {
                // Only the size-limit error passes through. Any other failure of the count query
                // is ignored and extraction goes ahead.
                if (e.message?.contains("too large") == true) throw e
            }

            cursor = db.rawQuery("SELECT zoom_level, tile_column, tile_row, tile_data FROM tiles", null)
            while (cursor.moveToNext()) {
                val z = cursor.getInt(0)
                val x = cursor.getInt(1)
                val yTms = cursor.getInt(2)
                val bytes = cursor.getBlob(3)
                if (bytes == null || bytes.isEmpty()) {
                    skipped += 1
                    continue
                }

                // Any scheme other than "xyz" is flipped. For example, z=2 and yTms=0 give y=3.
                val y = if (scheme == "xyz") yTms else flipY(z, yTms)
                // The file is written to tiles/z/x/y.pbf. A second row with the same coordinates
                // overwrites the first.
                val out = File(File(File(tilesDir, z.toString()), x.toString()), "$y.pbf")
                out.parentFile?.mkdirs()
                try {
                    val finalBytes = maybeGunzip(bytes)
                    FileOutputStream(out).use { fos ->
                        fos.write(finalBytes)
                    }
                    written += 1
                } catch (_: Exception) {
                    // A tile that fails to gunzip or write is counted as skipped, and extraction
                    // continues.
                    skipped += 1
                }
            }

            return MbtilesExtractResult(written = written, skipped = skipped, scheme = scheme)
        } catch (e: Exception) {
            // A failed extraction leaves no tiles/, so the pack is not served and a later call
            // extracts again.
            deleteRecursively(tilesDir)
            throw e
        } finally {
            try {
                cursor?.close()
            } catch (_: Exception) {
            }
            try {
                db?.close()
            } catch (_: Exception) {
            }
        }
    }

    // Decompresses the tile only when it starts with the gzip magic bytes.
    private fun maybeGunzip(bytes: ByteArray): ByteArray {
        if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
            // The whole tile is decompressed in memory. A truncated stream throws, and the caller
            // counts that tile as skipped.
            ByteArrayInputStream(bytes).use { input ->
                GZIPInputStream(input).use { gzip ->
                    return gzip.readBytes()
                }
            }
        }
        return bytes
    }

    /**
     * Returns true when either the JSON rewrite or the text-replacement fallback saved the file.
     * Returns false when style.json is missing or unreadable, or when both attempts fail.
     */
    private fun rewriteStyleToLocalTiles(destBaseDir: File): Boolean {
        val styleFile = File(destBaseDir, "style.json")
        if (!styleFile.exists()) return false

        val fileText = try {
            styleFile.readText()
        } catch (_: Exception) {
            return false
        }
        val raw = stripUtf8Bom(fileText)

        try {
            val style = JSONObject(raw)
            val sources = style.optJSONObject("sources")
            val openmaptiles = sources?.optJSONObject("openmaptiles")
            val tilesDir = File(destBaseDir, "tiles")
            // Starting the server here fixes the port that is baked into style.json.
            // getInstalledMapStyle patches the URLs again on every read.
            val port = LocalTileHttpServer.ensureStarted(reactContext, tilesDir)
            val tilesUrl = LocalTileHttpServer.urlTemplate(port)

            if (openmaptiles != null) {
                val arr = JSONArray()
                arr.put(tilesUrl)
                openmaptiles.put("tiles", arr)
            }

            try {
                val glyphs = style.optString("glyphs", "")
                if (glyphs.isNotBlank() && !glyphs.contains("://")) {
                    val glyphsUrl = LocalTileHttpServer.resourceUrl(port, glyphs)
                    style.put("glyphs", glyphsUrl)
                }
            } catch (_: Exception) {
            }

            try {
                val sprite = style.optString("sprite", "")
                // Same sprite rule as getInstalledMapStyle: with no usable sprite files, the key
                // is removed whatever its value.
                if (!hasUsableSprite(destBaseDir)) {
                    style.remove("sprite")
                } else if (sprite.isNotBlank() && !sprite.contains("://")) {
                    val spriteUrl = LocalTileHttpServer.resourceUrl(port, sprite)
                    style.put("sprite", spriteUrl)
                }
            } catch (_: Exception) {
            }

            val nextStyle = style.toString()
            styleFile.writeText(
                if (nextStyle.contains("mbtiles://")) nextStyle.replace("mbtiles://", "") else nextStyle,
            )
            return true
        } catch (e: Exception) {
            Log.w(TAG, "rewriteStyleToLocalTiles: JSON rewrite failed: ${e.message}")
        }

        // This fallback runs only when the text did not parse as JSON. It works on exact quoted
        // strings, so it matches only these compact spellings; for example, a space after a colon
        // leaves that key unchanged.
        try {
            val cleaned = stripUtf8Bom(raw)
            val next = cleaned
                .replace("\"mbtiles://tiles/{z}/{x}/{y}.pbf\",", "")
                .replace(",\"mbtiles://tiles/{z}/{x}/{y}.pbf\"", "")
                .replace("mbtiles://", "")
            val tilesDir = File(destBaseDir, "tiles")
            val port = LocalTileHttpServer.ensureStarted(reactContext, tilesDir)
            val tilesUrl = LocalTileHttpServer.urlTemplate(port)
            val glyphsUrl = LocalTileHttpServer.resourceUrl(port, "glyphs/")
            val spriteUrl = LocalTileHttpServer.resourceUrl(port, "sprite")
            // Only the leading "glyphs/" and "sprite" parts of the values are replaced, and the
            // rest of each path is kept. For example, "glyphs/{fontstack}/{range}.pbf" keeps
            // "{fontstack}/{range}.pbf" after the server prefix.
            val rewritten = next.replace("\"tiles/{z}/{x}/{y}.pbf\"", "\"$tilesUrl\"")
                .replace("\"glyphs\":\"glyphs/", "\"glyphs\":\"$glyphsUrl")
                .replace("\"sprite\":\"sprite", "\"sprite\":\"$spriteUrl")
            styleFile.writeText(rewritten)
            return true
        } catch (_: Exception) {
        }

        return false
    }

    private fun stripUtf8Bom(raw: String): String {
        // Removes at most one leading U+FEFF; an empty string is returned unchanged.
        return if (raw.isNotEmpty() && raw[0] == '\uFEFF') raw.substring(1) else raw
    }

    private fun normalizeCountryCode(raw: String): String? {
        // Trims and uppercases, then accepts only the fixed set. For example, " tj " gives "TJ",
        // and any other code gives null.
        val c = raw.trim().uppercase()
        val allowed = setOf("TJ", "RU", "US", "UZ")
        return if (allowed.contains(c)) c else null
    }

    private fun findBestMapPackBaseDir(filesDir: File, countryCode: String): File? {
        try {
            val cc = normalizeCountryCode(countryCode) ?: return null
            val mapPackDir = File(filesDir, "map-pack")
            val countryDir = File(mapPackDir, Uri.encode(cc))
            if (!countryDir.exists() || !countryDir.isDirectory) {
                return null
            }

            // "v2" and then "latest" are preferred over all other versions, whatever their
            // modification times.
            val versionCandidates = listOf("v2", "latest")
            for (version in versionCandidates) {
                val candidate = File(countryDir, version)
                val styleFile = File(candidate, "style.json")
                val tilesDir = File(candidate, "tiles")
                if (styleFile.exists() && tilesDir.exists() && tilesDir.isDirectory) return candidate
            }

            // Otherwise pick the most recently modified complete version directory.
            val anyVersion = countryDir.listFiles()
                ?.filter { it.isDirectory && !it.name.startsWith(".tmp_") }
                ?.filter {
                    // A version counts as complete only with both style.json and a tiles
                    // directory. Staging directories were already excluded.
                    val styleFile = File(it, "style.json")
                    val tilesDir = File(it, "tiles")
                    styleFile.exists() && tilesDir.exists() && tilesDir.isDirectory
                }
                ?.maxByOrNull { it.lastModified() }

            return anyVersion
        } catch (_: Exception) {
            // Any error is treated the same as having no pack installed.
            return null
        }
    }

    private fun hasUsableSprite(baseDir: File): Boolean {
        return try {
            val spritesDir = File(baseDir, "sprites")
            val png = File(spritesDir, "sprite.png")
            val json = File(spritesDir, "sprite.json")
            val png2x = File(spritesDir, "sprite@2x.png")
            val json2x = File(spritesDir, "sprite@2x.json")

            (png.exists() && png.length() > 256 && json.exists()) ||
                (png2x.exists() && png2x.length() > 256 && json2x.exists())
        } catch (_: Exception) {
            false
        }
    }

    // Converts a TMS row index to the XYZ scheme.
    private fun flipY(z: Int, yTms: Int): Int {
        // Zoom levels outside 0..30 are returned unchanged, which keeps 1 shl z from overflowing
        // Int (1 shl 31 is negative). For example, z=3 gives size 8, so yTms 2 becomes 5.
        if (z < 0 || z > 30) return yTms
        val size = 1 shl z
        return size - 1 - yTms
    }

    private fun isSafeChildPath(baseDir: File, child: File): Boolean {
        return try {
            val basePath = baseDir.canonicalFile.toPath()
            val childPath = child.canonicalFile.toPath()
            // Path.startsWith compares whole name elements, so "/a/tmp" does not contain
            // "/a/tmpx". Resolution errors count as unsafe.
            childPath.startsWith(basePath)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Best-effort: errors are swallowed, so a failure partway through can leave some files behind.
     */
    private fun deleteRecursively(file: File) {
        try {
            if (!file.exists()) return
            if (file.isDirectory) {
                file.listFiles()?.forEach { deleteRecursively(it) }
            }
            file.delete()
        } catch (_: Exception) {
        }
    }

    /**
     * Overwrites files of the same name in dst and keeps files that exist only in dst. Unlike
     * deleteRecursively, I/O errors propagate, so a failure partway leaves a partial copy and the
     * caller's catch rejects the promise.
     */
    private fun copyDir(src: File, dst: File) {
        if (!src.exists()) return
        if (src.isDirectory) {
            if (!dst.exists()) dst.mkdirs()
            src.listFiles()?.forEach { child ->
                copyDir(child, File(dst, child.name))
            }
            return
        }
        dst.parentFile?.mkdirs()
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { output ->
                input.copyTo(output)
            }
        }
    }
}
