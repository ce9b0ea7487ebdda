package com.obrelia.businessapp.offlinemaps

import host.JsBridge
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GamnOfflineMapsModuleTest {
    private val bridge = JsBridge.start()
    private val files: File = RuntimeEnvironment.getApplication().filesDir

    @After
    fun tearDown() = bridge.destroy()

    @Test
    fun sha256FileHashesAFileAndRejectsAMissingOne() {
        val file = File(files, "a.bin").apply { writeBytes(byteArrayOf(-1, 0, 1)) }
        val expected = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, bridge.call("GamnOfflineMaps", "sha256File", "file://${file.path}").value)
        assertEquals("sha256_file_missing", bridge.call("GamnOfflineMaps", "sha256File", File(files, "none").path).code)
    }
}
