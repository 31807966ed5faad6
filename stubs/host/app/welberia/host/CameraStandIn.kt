/*
 * Stand-in for the phone's back camera (a device the run does not have). CameraX finds no camera under
 * Robolectric, so the scanner page binds nothing; this shows it a picture instead: it reads a PNG, turns it
 * into the luminance plane a YUV_420_888 camera frame carries (BT.601 luma), and hands that frame to the
 * analyzer the page set on its own ImageAnalysis, so the page's own decoding (copyLuminance, zxing, the
 * invitation check) reads the payload from the picture. The page's ImageAnalysis is found in the running
 * composition (the DisposableEffect that owns it); nothing of the app is replaced. install() gives CameraX the
 * camera2 configuration that the library's manifest entry gives it on a device (this build merges no library
 * manifests); Robolectric's camera service then lists no camera, so the page reports camera_unavailable.
 */
package app.welberia.host

import android.graphics.Matrix
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.platform.AbstractComposeView
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO

object CameraStandIn {
    /** Configures CameraX as camera-camera2's manifest entry does on a device (once per process). */
    fun install() {
        runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
    }

    /** One camera frame of the picture: its luminance plane, as the analyzer reads it. */
    fun frame(picture: File): ImageProxy {
        val image = ImageIO.read(picture) ?: error("not a picture: $picture")
        val luma = ByteArray(image.width * image.height)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            luma[y * image.width + x] = ((299 * (rgb shr 16 and 0xff) + 587 * (rgb shr 8 and 0xff) + 114 * (rgb and 0xff)) / 1000).toByte()
        }
        return Frame(image.width, image.height, ByteBuffer.wrap(luma))
    }

    /** The analyzer and executor of the ImageAnalysis that a composed scanner page set up, or null. */
    fun analyzer(root: View): Pair<ImageAnalysis.Analyzer, Executor>? {
        val analysis = composeViews(root).flatMap(::slots).firstNotNullOfOrNull(::imageAnalysisOf) ?: return null
        val analyzer = field(analysis, "mSubscribedAnalyzer") as? ImageAnalysis.Analyzer ?: return null
        return analyzer to (field(analysis, "mSubscribedAnalyzerExecutor") as Executor)
    }

    private fun composeViews(view: View): List<AbstractComposeView> = when (view) {
        is AbstractComposeView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun slots(view: AbstractComposeView): List<Any?> {
        val wrapped = field(view, "composition") ?: return emptyList()
        val composition = field(wrapped, "original") ?: wrapped
        val table = field(composition, "slotTable") ?: return emptyList()
        return (field(table, "slots") as Array<*>).toList()
    }

    /** The ImageAnalysis held by a remembered DisposableEffect's onDispose (the scanner page's effect). */
    private fun imageAnalysisOf(slot: Any?): ImageAnalysis? {
        val observer = if (slot?.javaClass?.simpleName == "RememberObserverHolder") field(slot, "wrapped") else slot
        if (observer?.javaClass?.simpleName != "DisposableEffectImpl") return null
        // onDispose is the scope's result object, which holds the page's dispose lambda and so its captures.
        val onDispose = field(observer, "onDispose") ?: return null
        return captures(onDispose).flatMap { listOf(it) + if (it?.javaClass?.name?.startsWith("app.welberia.") == true) captures(it) else emptyList() }.firstNotNullOfOrNull { it as? ImageAnalysis }
    }

    private fun captures(target: Any): List<Any?> = target.javaClass.declaredFields
        .filterNot { java.lang.reflect.Modifier.isStatic(it.modifiers) }
        .map { it.isAccessible = true; it.get(target) }

    private fun field(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(target) }
            type = type.superclass
        }
        return null
    }

    private class Frame(private val w: Int, private val h: Int, private val luma: ByteBuffer) : ImageProxy {
        private var crop = Rect(0, 0, w, h)
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = luma
        }
        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = System.nanoTime()
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getHeight() = h
        override fun getWidth() = w
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
        override fun getImageInfo(): ImageInfo = info
        override fun getImage(): android.media.Image? = null
    }
}
