/*
 * Exercises the GamnOfflineMaps module end to end through JsBridge. Tests build zip archives in
 * the app's files dir, some holding an mbtiles SQLite file, and install them by country and
 * version. They then check the files under map-pack/COUNTRY/VERSION, the style JSON handed back,
 * and the raw HTTP answers of the loopback tile server named in that style. Each Answer is read as
 * either a value or a rejection code. Every test instance starts its own bridge, and tearDown
 * destroys it.
 */
package com.obrelia.businessapp.offlinemaps

import android.database.sqlite.SQLiteDatabase
import host.JsBridge
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GamnOfflineMapsModuleTest {
    private val bridge = JsBridge.start()
    private val files: File = RuntimeEnvironment.getApplication().filesDir
    private val style = """{"version":8,"name":"NAME","sources":{"openmaptiles":{"type":"vector","tiles":["mbtiles://tiles/{z}/{x}/{y}.pbf"]}},"glyphs":"glyphs/{fontstack}/{range}.pbf","sprite":"sprites/sprite","layers":[]}"""

    @After
    fun tearDown() = bridge.destroy()

    private fun maps(method: String, vararg args: Any?) = bridge.call("GamnOfflineMaps", method, *args)

    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun zip(name: String, entries: Map<String, ByteArray>) = File(files, name).also { file ->
        ZipOutputStream(file.outputStream()).use { out -> entries.forEach { (path, bytes) -> out.putNextEntry(ZipEntry(path)); out.write(bytes) } }
    }.path

    /** An mbtiles file with the tiles (zoom, column, row) to data, and the scheme in its metadata. */
    private fun mbtiles(scheme: String?, tiles: Map<List<Int>, ByteArray>): ByteArray {
        // The path is reused, so the old file must go first, or the CREATE TABLE statements fail
        // on the tables left by an earlier call; the bytes are read back and the file removed, so
        // the database reaches the module only inside an archive.
        val file = File(files, "tiles.mbtiles").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            if (scheme != null) db.execSQL("INSERT INTO metadata VALUES ('scheme', ?)", arrayOf(scheme))
            tiles.forEach { (zxy, data) -> db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", arrayOf(zxy[0], zxy[1], zxy[2], data)) }
        }
        return file.readBytes().also { file.delete() }
    }

    private fun pack(country: String, version: String) = File(files, "map-pack/$country/$version")

    /** Installs a pack whose style is named [name], with the extra entries under map-pack/. */
    private fun install(country: String, version: String, name: String, extra: Map<String, ByteArray> = mapOf("tiles/0/0/0.pbf" to "t".toByteArray())): Map<*, *> {
        // Every entry is placed under map-pack/, the folder the module installs from. The default
        // extra gives the pack one tile, since a pack whose tile tree is not ready yields no
        // installed style (see the UZ case).
        val entries = mapOf("map-pack/style.json" to style.replace("NAME", name).toByteArray()) + extra.mapKeys { "map-pack/${it.key}" }
        return maps("installMapPackFromZip", zip("$name.zip", entries), country, version).value as Map<*, *>
    }

    private fun installedStyle(country: String) = (maps("getInstalledMapStyle", country).value as String?)?.let { JSONObject(it) }

    private fun tilesUrl(style: JSONObject) = style.getJSONObject("sources").getJSONObject("openmaptiles").getJSONArray("tiles").getString(0)

    /** The raw HTTP answer of the tile server to [method] [url]. */
    private fun http(method: String, url: String): String {
        // The port comes from the URL, and only the path after it is sent, as a bodiless HTTP/1.1
        // request.
        val port = Regex("127.0.0.1:(\\d+)").find(url)!!.groupValues[1].toInt()
        Socket("127.0.0.1", port).use { socket ->
            socket.getOutputStream().write("$method ${url.substringAfter("$port")} HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
            // readBytes waits for end of stream, so each answer must end with the server closing
            // the socket; ISO-8859-1 maps every byte to one char, so body text survives unchanged.
            return socket.getInputStream().readBytes().toString(Charsets.ISO_8859_1)
        }
    }

    @Test
    fun sha256FileHashesAFileAndRejectsAMissingOne() {
        val file = File(files, "a.bin").apply { writeBytes(byteArrayOf(-1, 0, 1)) }
        val expected = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, maps("sha256File", "file://${file.path}").value)
        assertEquals("sha256_file_missing", maps("sha256File", File(files, "none").path).code)
    }

    @Test
    fun appendMapDownloadPartCommitsWholePartsInOrderOnly() {
        val target = File(files, "downloads/pack.zip").apply { parentFile!!.mkdirs() }
        val part = File(files, "downloads/part").apply { writeText("abcd") }
        // The arguments are target, part, offset and length, all given as JS doubles. A part is
        // committed when its offset equals the target's current size, so the second call at offset
        // 4 lands right after the first four bytes.
        assertNull(maps("appendMapDownloadPart", target.path, part.path, 0.0, 4.0).code)
        assertNull(maps("appendMapDownloadPart", "file://${target.path}", part.path, 4.0, 4.0).code)
        assertEquals("abcdabcd", target.readText())
        // A part sent again, out of order, outside the files dir, fractional, or over 1 MiB.
        val outside = File(files.parentFile, "outside").apply { writeText("abcd") }
        val big = File(files, "downloads/big").apply { writeBytes(ByteArray(1048577)) }
        // Against the 8-byte target: offset 4 repeats a part, 9 leaves a gap, the outside file
        // sits beyond the files dir, 8.5 is not whole, and 1048577 bytes is one over 1 MiB.
        for (args in listOf(listOf(part.path, 4.0, 4.0), listOf(part.path, 9.0, 4.0), listOf(outside.path, 8.0, 4.0), listOf(part.path, 8.5, 4.0), listOf(big.path, 8.0, 1048577.0))) {
            assertEquals("map_download_commit_failed", maps("appendMapDownloadPart", target.path, *args.toTypedArray()).code)
        }
        assertEquals("abcdabcd", target.readText())
    }

    @Test
    fun installMapPackFromZipExtractsTheTileTreeAndPointsTheStyleAtTheServer() {
        // Tiles are keyed (zoom, column, row) in TMS order; with no scheme in metadata the row is
        // expected to become 2^zoom - 1 - row.
        val tiles = mbtiles(null, mapOf(listOf(2, 1, 0) to "plain".toByteArray(), listOf(1, 0, 0) to gzip("zipped".toByteArray())))
        val result = install("US", "v2", "us", mapOf("tiles.mbtiles" to tiles, "../../escape.txt" to "x".toByteArray()))
        // style.json and tiles.mbtiles count as written. ../../escape.txt counts as failed,
        // because from the pack dir it would resolve to map-pack/escape.txt. tileTreeWritten
        // counts the two extracted tiles.
        assertEquals(mapOf("installed" to true, "written" to 2, "failed" to 1, "tileTreeReady" to true, "tileTreeWritten" to 2, "styleRewritten" to true), result)
        // TMS rows are flipped: row 0 is row 3 at zoom 2 and row 1 at zoom 1; gzipped tiles are unpacked.
        assertEquals("plain", File(pack("US", "v2"), "tiles/2/1/3.pbf").readText())
        assertEquals("zipped", File(pack("US", "v2"), "tiles/1/0/1.pbf").readText())
        assertFalse(File(files, "map-pack/escape.txt").exists())
        val saved = JSONObject(File(pack("US", "v2"), "style.json").readText())
        // The saved style's tiles template points at the loopback server, under /contexts/ and a
        // 24-character hex token for this pack.
        assertTrue(tilesUrl(saved).matches(Regex("http://127\\.0\\.0\\.1:\\d+/contexts/[0-9a-f]{24}/tiles/\\{z}/\\{x}/\\{y}\\.pbf")))
        // An mbtiles file without a tiles table fails to extract and leaves no empty tile tree to serve.
        val noTiles = File(files, "none.mbtiles").also { SQLiteDatabase.openOrCreateDatabase(it, null).use { db -> db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)") } }
        assertEquals(false, install("UZ", "v2", "uz", mapOf("tiles.mbtiles" to noTiles.readBytes()))["tileTreeReady"])
        assertNull(installedStyle("UZ"))
    }

    @Test
    fun installRasterTilesFromZipKeepsXyzRowsAndInstallsABlankVersionAsLatest() {
        val tiles = mbtiles("xyz", mapOf(listOf(2, 1, 0) to "row0".toByteArray()))
        val archive = zip("raster.zip", mapOf("map-pack/style.json" to style.toByteArray(), "map-pack/tiles.mbtiles" to tiles))
        // " uz" and the blank version are expected to become country UZ and version latest; the
        // xyz scheme keeps rows as stored, so row 0 stays 0.
        assertEquals(true, (maps("installRasterTilesFromZip", archive, " uz", " ").value as Map<*, *>)["installed"])
        assertEquals("row0", File(pack("UZ", "latest"), "tiles/2/1/0.pbf").readText())
    }

    @Test
    fun installMapPackFromZipRejectsOrLeavesTheInstalledPackAlone() {
        install("US", "v2", "first")
        val nothing = zip("nothing.zip", mapOf("other/style.json" to style.toByteArray()))
        // An archive with no map-pack/ entries is not an error: it resolves installed false, with
        // nothing written or failed.
        assertEquals(mapOf("installed" to false, "written" to 0, "failed" to 0), maps("installMapPackFromZip", nothing, "US", "v2").value)
        // ".." is refused as a version, and the pack named "first" is still the one served
        // afterwards.
        assertEquals("invalid_version", maps("installMapPackFromZip", File(files, "first.zip").path, "US", "..").code)
        assertEquals("first", installedStyle("US")!!.getString("name"))
        assertEquals("invalid_country", maps("installMapPackFromZip", nothing, "FR", "v2").code)
        assertEquals("archive_missing", maps("installMapPackFromZip", File(files, "none.zip").path, "US", "v2").code)
    }

    @Test
    fun installMapPackChunkFromZipMergesBesideEarlierChunks() {
        val first = zip("a.zip", mapOf("map-pack/style.json" to style.toByteArray(), "map-pack/tiles/0/0/0.pbf" to "a".toByteArray()))
        val second = zip("b.zip", mapOf("map-pack/tiles/1/0/0.pbf" to "b".toByteArray()))
        // The last argument names the chunk. The second chunk has no style.json, yet it installs
        // beside the first, and the first chunk's tile is kept.
        assertEquals(true, (maps("installMapPackChunkFromZip", first, "RU", "v2", "a").value as Map<*, *>)["installed"])
        assertEquals(true, (maps("installMapPackChunkFromZip", second, "RU", "v2", "b").value as Map<*, *>)["installed"])
        assertEquals("a", File(pack("RU", "v2"), "tiles/0/0/0.pbf").readText())
        assertEquals("b", File(pack("RU", "v2"), "tiles/1/0/0.pbf").readText())
        assertEquals("invalid_version", maps("installMapPackChunkFromZip", second, "RU", ".", "c").code)
    }

    @Test
    fun getInstalledMapStyleChoosesV2ThenLatestThenTheNewest() {
        assertNull(maps("getInstalledMapStyle", "US").value)
        install("US", "2023", "2023")
        install("US", "2024", "2024")
        // 2023 is pushed a minute ahead in modification time, so it wins over 2024: without v2 or
        // latest, newest means last modified, not the highest version name.
        pack("US", "2023").setLastModified(System.currentTimeMillis() + 60_000)
        assertEquals("2023", installedStyle("US")!!.getString("name"))
        install("US", "latest", "latest")
        assertEquals("latest", installedStyle("US")!!.getString("name"))
        install("US", "v2", "v2")
        assertEquals("v2", installedStyle("US")!!.getString("name"))
        assertNull(maps("getInstalledMapStyle", "XX").value)
    }

    @Test
    fun getInstalledMapStyleRewritesRelativeGlyphsAndSpriteAndDropsAnUnusableSprite() {
        install("TJ", "v2", "tj")
        val noSprite = installedStyle("TJ")!!
        // Without both sprite files in the pack, the relative sprite entry is removed rather than
        // rewritten, while glyphs still become absolute on the same base as the tiles.
        assertFalse(noSprite.has("sprite"))
        val base = tilesUrl(noSprite).removeSuffix("tiles/{z}/{x}/{y}.pbf")
        assertEquals("${base}glyphs/{fontstack}/{range}.pbf", noSprite.getString("glyphs"))
        install("TJ", "v2", "tj", mapOf("tiles/0/0/0.pbf" to "t".toByteArray(), "sprites/sprite.png" to ByteArray(300), "sprites/sprite.json" to "{}".toByteArray()))
        assertEquals("${base}sprites/sprite", installedStyle("TJ")!!.getString("sprite"))
    }

    @Test
    fun tileServerServesTilesGlyphsSpritesAndHealth() {
        install("US", "v2", "us", mapOf(
            "tiles/3/2/1.pbf" to gzip("tile".toByteArray()),
            "glyphs/Noto Sans/0-255.pbf" to "glyph".toByteArray(),
            "sprites/sprite.png" to ByteArray(300),
            "sprites/sprite.json" to "{}".toByteArray(),
        ))
        val base = tilesUrl(installedStyle("US")!!).removeSuffix("tiles/{z}/{x}/{y}.pbf")
        val tile = http("GET", "${base}tiles/3/2/1.pbf")
        // The tile is stored gzipped and expected to go out as stored: 24 is the size of the
        // gzipped bytes, not the 4 bytes of "tile", and Content-Encoding tells the client to
        // unpack it.
        assertTrue(tile, tile.startsWith("HTTP/1.1 200 OK\r\n") && "Content-Encoding: gzip\r\n" in tile && "Content-Length: 24\r\n" in tile)
        assertTrue(http("GET", "${base}glyphs/Noto%20Sans/0-255.pbf").endsWith("\r\n\r\nglyph"))
        // 55296-56319 is the UTF-16 high-surrogate block, for which no glyph file exists. It still
        // answers 200 with an empty, no-store body rather than 404; a glyph path lacking .pbf does
        // get 404.
        val surrogate = http("GET", "${base}glyphs/Noto%20Sans/55296-56319.pbf")
        assertTrue(surrogate, surrogate.startsWith("HTTP/1.1 200 OK") && surrogate.endsWith("Content-Length: 0\r\nCache-Control: no-store\r\n\r\n"))
        assertTrue(http("GET", "${base}glyphs/Noto%20Sans/0-255").startsWith("HTTP/1.1 404"))
        // sprite.json at the base itself answers with the content of sprites/sprite.json, as
        // application/json.
        assertTrue(http("GET", "${base}sprite.json").let { it.startsWith("HTTP/1.1 200 OK") && "application/json" in it && it.endsWith("{}") })
        assertTrue(http("GET", "${base}sprites/sprite.png").contains("Content-Type: image/png\r\n"))
        // HEAD reports the same status and length as GET but ends right after the headers.
        val head = http("HEAD", "${base}tiles/3/2/1.pbf")
        assertTrue(head, head.startsWith("HTTP/1.1 200 OK") && head.endsWith("Content-Length: 24\r\nCache-Control: no-store\r\n\r\n"))
        assertTrue(http("GET", "${base}tiles/3/2/9.pbf").startsWith("HTTP/1.1 404"))
        assertTrue(http("GET", base.substringBefore("/contexts") + "/health").let { it.startsWith("HTTP/1.1 200 OK") && it.endsWith("\r\n\r\nok") })
    }

    @Test
    fun tileServerRefusesOtherMethodsAndAnotherPacksToken() {
        install("US", "v2", "us")
        val us = tilesUrl(installedStyle("US")!!).replace("{z}/{x}/{y}", "0/0/0")
        assertTrue(http("GET", us).endsWith("\r\n\r\nt"))
        assertTrue(http("POST", us).startsWith("HTTP/1.1 405 Method Not Allowed"))
        install("RU", "v2", "ru")
        val ru = tilesUrl(installedStyle("RU")!!).replace("{z}/{x}/{y}", "0/0/0")
        assertTrue(http("GET", ru).endsWith("\r\n\r\nt"))
        // Installing RU switches the server to RU's token, so the US URL now answers 409 instead
        // of US tiles.
        assertTrue(http("GET", us).startsWith("HTTP/1.1 409 Conflict"))
    }
}
