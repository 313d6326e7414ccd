package com.dalsalia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.time.Duration

/**
 * The start command: runs the real MainActivity (with the real Application) under Robolectric and
 * lets a person use it from the terminal. It prints what the screen shows after each step and
 * reads one command per line:
 *
 *     click TEXT       click the control showing TEXT (or whose description is TEXT)
 *     type TEXT        type into the focused field, else the first field
 *     enter            press Enter in the focused field (a USB scanner ends a code this way)
 *     back             press Back
 *     wait N           let N seconds pass
 *     png FILE         save a picture of the screen
 *     quit
 *
 * The host is set up as the kiosk's device: a Rockchip board (the door relay acts only there)
 * whose LAN address is -Dkiosk.lanAddress (127.0.0.2: the gate stand-in on 127.0.0.1 is in its
 * subnet).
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
class AppDriverSession {

    @Test
    fun session() {
        // Frames come as the clock moves, ten a second: enough to watch, and animations stay cheap.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS))
        ShadowBuild.setManufacturer("rockchip")
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName(System.getProperty("kiosk.lanAddress", "127.0.0.2")))
        shadowOf(wifi).setConnectionInfo(info)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(2)
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "" -> {}
                    "click" -> if (!click(argument)) println("no control shows \"$argument\"")
                    "type" -> if (!type(argument)) println("no field to type into")
                    "enter" -> focusedView()?.let { pressKey(it, KeyEvent.KEYCODE_ENTER) } ?: println("no focused field")
                    "back" -> back(activity)
                    "wait" -> settle(argument.toIntOrNull() ?: 1)
                    "png" -> println("saved " + png(File(argument.ifEmpty { "screen.png" })))
                    "quit", "exit" -> return
                    else -> println("commands: click TEXT, type TEXT, enter, back, wait N, png FILE, quit")
                }
            } catch (e: Exception) {
                println("error: $e")
            }
            settle(1)
            printScreen()
        }
    }

    /**
     * Lets [seconds] pass: the app's clock follows the real one, in which its background work
     * (network, coroutine delays) runs.
     */
    private fun settle(seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - last).coerceAtLeast(FRAME_MS)))
            last = now
            Thread.sleep(FRAME_MS / 2)
        }
    }

    /** Every window's root: the activity's and each dialog's, in the order they opened. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).filter { it.isShown }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun classicViews(view: View): List<View> = when {
        view is ViewRootForTest -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { classicViews(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun SemanticsNode.label(): String {
        val texts = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: ""
        val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") ?: ""
        return texts.ifEmpty { description }
    }

    /** Draws every window once, as a frame would: lazy lists compose their rows then. */
    private fun layOut() {
        val root = roots().firstOrNull() ?: return
        val canvas = Canvas(Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        roots().forEach { it.draw(canvas) }
    }

    private fun printScreen() {
        layOut()
        println("----- screen -----")
        roots().forEachIndexed { index, root ->
            if (index > 0) println("[dialog]")
            for (compose in composeRoots(root)) {
                for (node in nodes(compose)) {
                    val config = node.config
                    val editable = config.getOrNull(SemanticsProperties.EditableText)
                    when {
                        editable != null || SemanticsActions.SetText in config ->
                            println("  [field] ${node.label()}: ${editable?.text ?: ""}")
                        SemanticsActions.OnClick in config && node.label().isNotEmpty() ->
                            println("  [button] ${node.label()}")
                        node.label().isNotEmpty() && config.getOrNull(SemanticsProperties.Text) != null ->
                            println("  ${node.label()}")
                    }
                }
            }
            for (view in classicViews(root)) {
                when {
                    view is EditText && view.isShown -> println("  [field] ${view.hint ?: ""}: ${view.text}")
                    view is TextView && view.isShown && view.text.isNotEmpty() ->
                        println(if (view.isClickable) "  [button] ${view.text}" else "  ${view.text}")
                }
            }
        }
        println("------------------")
    }

    private fun click(text: String): Boolean {
        layOut()
        for (root in roots().reversed()) {
            for (compose in composeRoots(root)) {
                val clickable = nodes(compose).filter { SemanticsActions.OnClick in it.config }
                val node = clickable.firstOrNull { it.label() == text }
                    ?: clickable.firstOrNull { it.label().contains(text, ignoreCase = true) }
                if (node != null) {
                    node.config[SemanticsActions.OnClick].action?.invoke()
                    return true
                }
            }
            val view = classicViews(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
            if (view != null) {
                var target: View? = view
                while (target != null && !target.isClickable) target = target.parent as? View
                (target ?: view).performClick()
                return true
            }
        }
        return false
    }

    private fun type(text: String): Boolean {
        for (root in roots().reversed()) {
            for (compose in composeRoots(root)) {
                val fields = nodes(compose).filter { SemanticsActions.SetText in it.config }
                val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
                    ?: fields.firstOrNull()
                if (field != null) {
                    field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
                    return true
                }
            }
            val edit = (focusedView() as? EditText) ?: classicViews(root).filterIsInstance<EditText>().firstOrNull()
            if (edit != null) {
                edit.requestFocus()
                edit.append(text)
                return true
            }
        }
        return false
    }

    private fun focusedView(): View? = roots().reversed().firstNotNullOfOrNull { it.findFocus() }

    private fun pressKey(view: View, keyCode: Int) {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun back(activity: androidx.activity.ComponentActivity) {
        val roots = roots()
        if (roots.size > 1) pressKey(roots.last(), KeyEvent.KEYCODE_BACK)
        else activity.onBackPressedDispatcher.onBackPressed()
    }

    private fun png(file: File): String {
        val root = roots().first()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEach { it.draw(canvas) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
