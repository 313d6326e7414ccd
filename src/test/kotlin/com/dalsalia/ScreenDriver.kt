package com.dalsalia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.time.Duration

/**
 * Makes this host the kiosk's board: a Rockchip device (the door relay acts only there) on a LAN at
 * [lanAddress], whose subnet holds the gate controller. As on Android, temporary files go to the
 * app's cache.
 */
fun actAsKioskBoard(lanAddress: String) {
    ShadowBuild.setManufacturer("rockchip")
    System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().cacheDir.absolutePath)
    val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setInetAddress(InetAddress.getByName(lanAddress))
    shadowOf(wifi).setConnectionInfo(info)
}

/**
 * Reads and works the screens of a running activity as a person would: the texts, buttons and
 * fields of every window (Compose semantics and classic views), clicks, typing, keys, pictures.
 * Frames come only as the clock is moved, [frameMs] apart.
 */
class ScreenDriver(private val frameMs: Long = 100L) {

    init {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(frameMs))
    }

    /** Moves the app's clock by [ms], a frame at a time, letting background work run meanwhile. */
    fun advance(ms: Long, realMsPerFrame: Long = 10) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs))
            left -= frameMs
            Thread.sleep(realMsPerFrame)
        }
    }

    /**
     * Moves the clock until the screen shows [text], for at most [maxRealMs] of real time (network
     * and storage work run in real time); true if it showed.
     */
    fun waitFor(text: String, maxRealMs: Long = 20_000): Boolean {
        val end = System.currentTimeMillis() + maxRealMs
        while (System.currentTimeMillis() < end) {
            if (lines().any { it.contains(text) }) return true
            advance(frameMs * 5)
        }
        println(lines().joinToString("\n", "screen without \"$text\":\n"))
        return false
    }

    /** Every window's root: the activity's and each dialog's, in the order they opened. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).filter { it.isShown }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun classicViews(view: View): List<View> = when (view) {
        is ViewRootForTest -> emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { classicViews(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /** The semantics nodes of a window, merged as a person reads them, or each part on its own. */
    private fun nodes(root: ViewRootForTest, merged: Boolean = true): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        walk(if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode)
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

    /** What the screen shows, a line per text, `[button]`, `[field]`; `[dialog]` starts a window. */
    fun lines(): List<String> {
        layOut()
        val out = mutableListOf<String>()
        roots().forEachIndexed { index, root ->
            if (index > 0) out += "[dialog]"
            for (compose in composeRoots(root)) {
                for (node in nodes(compose)) {
                    val config = node.config
                    val editable = config.getOrNull(SemanticsProperties.EditableText)
                    when {
                        editable != null || SemanticsActions.SetText in config ->
                            out += "  [field] ${node.label()}: ${editable?.text ?: ""}"
                        SemanticsActions.OnClick in config && node.label().isNotEmpty() ->
                            out += "  [button] ${node.label()}"
                        node.label().isNotEmpty() && config.getOrNull(SemanticsProperties.Text) != null ->
                            out += "  ${node.label()}"
                    }
                }
            }
            for (view in classicViews(root)) {
                when {
                    view is EditText && view.isShown -> out += "  [field] ${view.hint ?: ""}: ${view.text}"
                    view is TextView && view.isShown && view.text.isNotEmpty() ->
                        out += if (view.isClickable) "  [button] ${view.text}" else "  ${view.text}"
                }
            }
        }
        return out
    }

    /**
     * Clicks the topmost control showing [text] (exactly, else containing it); false if none does.
     * The app draws its dialogs in the screen's own window, after the screen: the last node is on top.
     */
    fun click(text: String): Boolean {
        layOut()
        for (root in roots().reversed()) {
            for (compose in composeRoots(root)) {
                val clickable = nodes(compose).filter { SemanticsActions.OnClick in it.config }
                val node = clickable.lastOrNull { it.label() == text }
                    ?: clickable.lastOrNull { it.label().contains(text, ignoreCase = true) }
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

    /** Touches the screen at ([x], [y]), in the pixels of the picture [png] saves: down, then up. */
    fun tap(x: Float, y: Float, root: View = roots().last()) {
        val time = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        advance(frameMs)
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + frameMs, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** Touches the middle of the topmost thing showing [text] (exactly, else containing it); false if none does. */
    fun tap(text: String): Boolean {
        layOut()
        for (root in roots().reversed()) {
            for (compose in composeRoots(root)) {
                val shown = nodes(compose, merged = false).filter { it.label().isNotEmpty() }
                val node = shown.lastOrNull { it.label() == text }
                    ?: shown.lastOrNull { it.label().contains(text, ignoreCase = true) } ?: continue
                val center = node.boundsInWindow.center
                tap(center.x, center.y, root)
                return true
            }
        }
        return false
    }

    /** Where the topmost thing whose text matches [pattern] lies, in window pixels; null if none. */
    fun boundsOf(pattern: Regex): Rect? {
        layOut()
        return roots().reversed().flatMap(::composeRoots).firstNotNullOfOrNull { compose ->
            nodes(compose, merged = false).lastOrNull { pattern.matches(it.label()) }?.boundsInWindow
        }
    }

    private var toastsSeen = 0

    /** The texts of the toasts shown since the last call. */
    fun newToasts(): List<String> {
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        val texts = toasts.drop(toastsSeen).map { toastText(it) }
        toastsSeen = toasts.size
        return texts
    }

    private fun toastText(toast: Toast): String {
        val field = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
        return field.get(Shadow.extract<ShadowToast>(toast)) as String? ?: ""
    }

    /** Types into the focused field, else the topmost one; false if there is none. */
    fun type(text: String): Boolean {
        layOut()
        for (root in roots().reversed()) {
            for (compose in composeRoots(root)) {
                val fields = nodes(compose).filter { SemanticsActions.SetText in it.config }
                val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
                    ?: fields.lastOrNull()
                if (field != null) {
                    field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
                    return true
                }
            }
            val edit = (focusedView() as? EditText) ?: classicViews(root).filterIsInstance<EditText>().firstOrNull()
            if (edit != null) {
                edit.requestFocus()
                edit.append(text)
                typedInto = edit
                return true
            }
        }
        return false
    }

    /** The classic field last typed into. */
    private var typedInto: View? = null

    private fun focusedView(): View? = roots().reversed().firstNotNullOfOrNull { it.findFocus() }

    /** Presses Enter in the focused field, else the one last typed into (a USB scanner ends a code this way). */
    fun enter(): Boolean {
        val view = focusedView() ?: typedInto ?: return false
        pressKey(view, KeyEvent.KEYCODE_ENTER)
        return true
    }

    private fun pressKey(view: View, keyCode: Int) {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /** Back closes the top dialog, else goes to the activity. */
    fun back(activity: ComponentActivity) {
        val roots = roots()
        if (roots.size > 1) pressKey(roots.last(), KeyEvent.KEYCODE_BACK)
        else activity.onBackPressedDispatcher.onBackPressed()
    }

    fun png(file: File): String {
        val root = roots().first()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEach { it.draw(canvas) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
