/*
 * The host's hands and eyes on a running app under Robolectric: reads the Compose semantics of every window
 * (what a person sees), taps a text, types into a field found by its label, presses back, waits for a text,
 * and saves a screenshot (Robolectric's native graphics). It drives only what is on screen; the app's own
 * classes do the work.
 */
package app.welberia.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * With realClock the device's clock keeps to this machine's: each idle runs the main looper up to the real
 * time (start such a device with startRealClock()), as two devices that talk to each other need.
 */
class ScreenDriver(private val activity: ComponentActivity, private val realClock: Boolean = false) {
    /**
     * Compose keeps one UI dispatcher per JVM (AndroidUiDispatcher.Main) holding the first test's Choreographer and, when
     * a test ends with work queued, "already posted" flags whose callbacks Robolectric then dropped: a later test's
     * activity in the same JVM would never recompose. It is pointed at this test's Choreographer and posted afresh.
     */
    init {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun set(target: Any, name: String, value: Any) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        set(dispatcher, "choreographer", Choreographer.getInstance())
        set(dispatcher.frameClock, "choreographer", Choreographer.getInstance())
        set(dispatcher, "scheduledTrampolineDispatch", false)
        set(dispatcher, "scheduledFrameDispatch", false)
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    companion object {
        /**
         * Sets the device's clock (Robolectric's, which starts near 1970) to this machine's time. Frames no longer move
         * it on (Robolectric's choreographer otherwise advances it a frame for each frame asked for, so a running
         * animation takes it minutes ahead of this machine's); they come as idle() brings it to the frame's time.
         */
        fun startRealClock() {
            android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli())
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        }
    }

    /** Window roots, bottom first (the activity, then dialogs and popups). */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every merged semantics node on screen, in drawing order, topmost window last. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        // Measured first: Robolectric runs no layout pass of its own, and a lazy list composes its items only then.
        windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    private fun textOf(node: SemanticsNode): String = buildList {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add(it) }
    }.joinToString(" ")

    /** The texts on screen, one node a line; a clickable node starts with "* ", a field with "_ ", a selected one with "[x] ". */
    fun texts(): List<String> = nodes().mapNotNull { node ->
        val text = textOf(node).trim()
        if (text.isEmpty()) null
        else (if (node.config.getOrNull(SemanticsProperties.Selected) == true) "[x] " else "") + (if (node.config.getOrNull(SemanticsActions.SetText) != null) "_ " else if (node.config.getOrNull(SemanticsActions.OnClick) != null) "* " else "") + text
    }

    /** Whether a node shows the text, or a line of texts() does (so "[x] " asks for a selected one). */
    fun has(text: String) = nodes().any { textOf(it).contains(text) } || texts().any { it.contains(text) }

    /** Taps the topmost clickable node that shows the text (or whose content shows it, or the control before that label). */
    fun tap(text: String) {
        // The screen may still be on its way (a frame comes when the clock reaches it).
        waitFor(text)
        fun find() = nodes().lastOrNull { textOf(it).contains(text) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: nodes().lastOrNull { textOf(it).contains(text) }?.let { found ->
                generateSequence(found) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
                    // A radio button or check box just before its label.
                    ?: found.parent?.children?.let { siblings -> siblings.getOrNull(siblings.indexOfFirst { it.id == found.id } - 1) }
                        ?.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null }
            }
            ?: error("nothing to tap shows \"$text\"")
        // A disabled button is waited for (up to 20 s) as a person waits for it to come on; a tap on one still off does nothing.
        val end = System.currentTimeMillis() + 20_000
        var node = find()
        while (SemanticsProperties.Disabled in node.config && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(16)
            node = find()
        }
        check(SemanticsProperties.Disabled !in node.config) { "\"$text\" stays disabled" }
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Types into the topmost text field whose label (or text) shows the label. */
    fun type(label: String, value: String) {
        waitFor(label)
        val node = nodes().lastOrNull { textOf(it).contains(label) && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no field labelled \"$label\"")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Scrolls the topmost scrolling list down (or up) by half its height, as a person's swipe. */
    fun scroll(up: Boolean = false) {
        val list = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: error("nothing on screen scrolls")
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, (if (up) -1 else 1) * list.size.height / 2f)
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Lets the main looper run one frame's worth of work. */
    fun idle() {
        // SystemClock's time (System.currentTimeMillis here is this machine's, not the device's).
        val behind = if (realClock) java.time.Instant.now().toEpochMilli() - android.os.SystemClock.uptimeMillis() else 0L
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind.coerceAtLeast(16)))
    }

    /**
     * Runs frames until no recomposition or animation is pending (at most a second): the screen as a person sees it a
     * moment later, not a frame that a change (a radio button's dot, a theme) has only begun to draw.
     */
    fun settle() {
        val end = System.currentTimeMillis() + 1_000
        do {
            idle()
            Thread.sleep(16)
        } while (Recomposer.runningRecomposers.value.any { it.hasPendingWork } && System.currentTimeMillis() < end)
    }

    /** Runs frames (with background work going on in real time) until the text shows, or fails after the timeout. */
    fun waitFor(text: String, timeoutMillis: Long = 20_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!has(text)) {
            if (System.currentTimeMillis() > end) error("\"$text\" did not show; the screen has:\n" + texts().joinToString("\n"))
            idle()
            Thread.sleep(16)
        }
    }

    /** Draws every window at its place on screen into one PNG. */
    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val at = IntArray(2)
        for (window in windows()) {
            window.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
