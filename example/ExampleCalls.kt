/*
 * Runs a script of calls against the app's native side. Each line that is not blank and not a #
 * comment first has {files} and {cache} replaced by the app's dirs. It then either copies a host
 * file into the app or goes through JsBridge.callLine, and the answer is printed. The bridge is
 * destroyed only after the optional hold.
 */
package example

import host.JsBridge
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app's native side under Robolectric and runs the calls of a text file (-Dcalls), one a
 * line, as the app's JavaScript makes them, printing each answer. A line is `Module.method [JSON
 * args]` or `copy HOSTFILE APPPATH`; {files} and {cache} stand for the app's dirs. With
 * -Dhold=SECONDS it stays up afterwards, so the tile server can be fetched.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleCalls {
    @Test
    fun run() {
        val bridge = JsBridge.start()
        val app = RuntimeEnvironment.getApplication()
        for (raw in File(System.getProperty("calls", "example/calls.txt")).readLines()) {
            val line = raw.trim().replace("{files}", app.filesDir.path).replace("{cache}", app.cacheDir.path)
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line.startsWith("copy ")) {
                // A limit of 2 keeps any spaces after the first gap inside the app path, e.g.
                // `copy a.zip {files}/my pack.zip`; a line with a single path throws when
                // destructured.
                val (from, to) = line.removePrefix("copy ").trim().split(Regex("\\s+"), 2)
                File(from).copyTo(File(to), overwrite = true)
                println("copied ${File(to).length()} bytes")
            } else {
                println(bridge.callLine(line))
            }
        }
        val hold = System.getProperty("hold")?.toLongOrNull() ?: 0
        if (hold > 0) {
            println("holding for $hold s")
            Thread.sleep(hold * 1000)
        }
        bridge.destroy()
    }
}
