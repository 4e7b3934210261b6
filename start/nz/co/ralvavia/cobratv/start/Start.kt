package nz.co.ralvavia.cobratv.start

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Android (Robolectric) launches MainActivity, then [Dart] plays the steps file named by
 * the first argument. The device's stand-ins (codecs, extractor, screen, speaker, storage,
 * notifications) are Robolectric shadows, named in robolectric.properties.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("cobratv.steps", args.firstOrNull() ?: error("usage: Start STEPS_FILE"))
        val result = JUnitCore().run(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun play() {
        Dart().play(File(System.getProperty("cobratv.steps")))
    }
}
