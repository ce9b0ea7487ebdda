package expo.modules.safiprint

import host.JsBridge
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafiPrintModuleTest {
    private val bridge = JsBridge.start()

    @After
    fun tearDown() = bridge.destroy()

    @Test
    fun forgetFreesAValidReferenceAndRejectsAnInvalidOne() {
        val forgot = bridge.call("SAFIBusinessPrint", "forget", UUID.randomUUID().toString())
        assertNull(forgot.code)
        assertEquals("PRINT_JOB_REFERENCE_INVALID", bridge.call("SAFIBusinessPrint", "forget", "not-a-uuid").code)
    }
}
