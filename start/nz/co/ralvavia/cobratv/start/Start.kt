package nz.co.ralvavia.cobratv.start

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: Android (Robolectric) launches MainActivity, then [Dart] plays the steps file named by
 * the first argument.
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
@Config(shadows = [Extractor::class])
class StartRun {
    @Test
    fun play() {
        Dart().play(File(System.getProperty("cobratv.steps")))
    }
}
