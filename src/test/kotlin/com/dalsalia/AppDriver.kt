package com.dalsalia

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The start command: runs the real MainActivity (with the real Application) under Robolectric and
 * lets a person use it from the terminal. It prints what the screen shows after each step and
 * reads one command per line (the toasts shown meanwhile are printed too):
 *
 *     click TEXT       click the topmost control showing TEXT (or whose description is TEXT)
 *     tap X Y          touch the screen at X, Y (pixels of the picture png saves)
 *     tap TEXT         touch the middle of the topmost thing showing TEXT
 *     type TEXT        type into the focused field, else the first field
 *     enter            press Enter in the focused field (a USB scanner ends a code this way)
 *     back             press Back
 *     wait N           let N seconds pass
 *     png FILE         save a picture of the screen
 *     quit
 *
 * The host is set up as the kiosk's device: a Rockchip board (the door relay acts only there)
 * whose LAN address is -Dkiosk.lanAddress (127.0.0.2: the gate stand-in on 127.0.0.1 is in its
 * subnet), with a kiosk's portrait screen. The app's clock runs on while the driver waits for a
 * line, so the app's own timers and the server's commands go on meanwhile.
 */
object AppDriver {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppDriverSession::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

private const val FRAME_MS = 100L

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1000dp-port")
class AppDriverSession {

    @Test
    fun session() {
        // Frames come as the clock moves, ten a second: enough to watch, and animations stay cheap.
        val screen = ScreenDriver(FRAME_MS)
        actAsKioskBoard(System.getProperty("kiosk.lanAddress", "127.0.0.2"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(screen, 2)
        printScreen(screen)
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }
        while (true) {
            print("> ")
            System.out.flush()
            var next: String? = null
            while (next == null) {
                next = lines.poll(FRAME_MS, TimeUnit.MILLISECONDS)
                if (next == null) {
                    screen.advance(FRAME_MS, 0)
                    screen.newToasts().forEach { println("  [toast] $it") }
                }
            }
            val line = next.trim()
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "" -> {}
                    "click" -> if (!screen.click(argument)) println("no control shows \"$argument\"")
                    "tap" -> {
                        val xy = argument.split(' ').mapNotNull { it.toFloatOrNull() }
                        if (xy.size == 2) screen.tap(xy[0], xy[1])
                        else if (!screen.tap(argument)) println("nothing shows \"$argument\"")
                    }
                    "type" -> if (!screen.type(argument)) println("no field to type into")
                    "enter" -> if (!screen.enter()) println("no focused field")
                    "back" -> screen.back(activity)
                    "wait" -> settle(screen, argument.toIntOrNull() ?: 1)
                    "png" -> println("saved " + screen.png(File(argument.ifEmpty { "screen.png" })))
                    "quit", "exit" -> return
                    else -> println("commands: click TEXT, tap X Y, tap TEXT, type TEXT, enter, back, wait N, png FILE, quit")
                }
            } catch (e: Exception) {
                println("error: $e")
            }
            settle(screen, 1)
            printScreen(screen)
        }
    }

    /** Lets [seconds] pass: the app's clock follows the real one, in which its background work runs. */
    private fun settle(screen: ScreenDriver, seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            screen.advance((now - last).coerceAtLeast(FRAME_MS), FRAME_MS / 2)
            last = now
        }
    }

    private fun printScreen(screen: ScreenDriver) {
        println("----- screen -----")
        screen.newToasts().forEach { println("  [toast] $it") }
        screen.lines().forEach(::println)
        println("------------------")
    }
}

