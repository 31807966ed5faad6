/*
 * Shows a back-camera preview and scans its frames for QR codes, handing the first accepted text
 * to a callback. The composable checks the camera permission, then binds a preview and an analysis
 * use case through the camera provider. Each analysis frame's first plane is copied by
 * copyLuminance and decoded on one background thread. Decoded text is length-checked and
 * normalized, with failures reported as error codes at most once per second, while success unbinds
 * the camera. Two atomic flags, shared by the analyzer thread, main-thread posts and disposal,
 * stop all work once the page leaves or a result is taken.
 */
package app.welberia.client.ui.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.welberia.client.pairing.PairingCodec
import app.welberia.client.pairing.PairingFailure
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * normalizeScan turns raw QR text into what onScan receives; any exception it throws goes to
 * onError instead, carrying a PairingFailure's code when there is one.
 */
@Composable
fun ScannerPage(
    onScan: (String) -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    normalizeScan: (String) -> String = { PairingCodec.parseInvitation(it).toQrJson() },
) {
    val context = LocalContext.current
    // Updated state lets the analyzer and provider listener, built once per effect run, call the
    // latest lambdas rather than those from the first composition.
    val currentOnError = rememberUpdatedState(onError)
    val currentOnScan = rememberUpdatedState(onScan)
    val currentNormalizeScan = rememberUpdatedState(normalizeScan)
    val hasCameraPermission =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    if (!hasCameraPermission) {
        // Keyed on Unit, so the error is reported once while this branch stays composed, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            currentOnError.value("camera_permission_required")
        }
        Box(modifier.fillMaxSize(), Alignment.Center) {
            Text("Нужен доступ к камере")
        }
        return
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView =
        remember(context) {
            PreviewView(context).apply {
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FIT_CENTER
            }
        }

    AndroidView(factory = { previewView }, modifier = modifier.fillMaxSize())

    // Each run builds its own executor, flags and use cases; onDispose tears them down before a
    // rerun with a new context, owner or view.
    DisposableEffect(context, lifecycleOwner, previewView) {
        val active = AtomicBoolean(true)
        // Becomes true once a result is taken, so later frames are skipped and onScan fires only
        // once.
        val accepted = AtomicBoolean(false)
        // One thread runs decodes in order, so qrReader and the two timestamps are only touched
        // from it.
        val analyzerExecutor =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "welberia-qr").apply { isDaemon = true }
            }
        val mainExecutor = ContextCompat.getMainExecutor(context)
        var cameraProvider: ProcessCameraProvider? = null
        // Negative starts let the first frame and the first error pass their throttles even when
        // the clock is near zero.
        var lastAttemptMs = -150L
        var lastErrorMs = -1_000L

        val preview =
            Preview.Builder().build().also { useCase ->
                useCase.setSurfaceProvider(previewView.surfaceProvider)
            }
        // Plane 0 of YUV_420_888 holds luminance; KEEP_ONLY_LATEST drops stale frames while a
        // decode runs; 1280x720 falls back to the nearest lower size, then a higher one.
        val analysis =
            ImageAnalysis.Builder()
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setResolutionSelector(
                    ResolutionSelector.Builder()
                        .setResolutionStrategy(
                            ResolutionStrategy(
                                Size(1280, 720),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                            ),
                        )
                        .build(),
                )
                .build()
        val qrReader =
            MultiFormatReader().apply {
                setHints(
                    mapOf(
                        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                        DecodeHintType.CHARACTER_SET to "UTF-8",
                        DecodeHintType.TRY_HARDER to true,
                    ),
                )
            }

        analysis.setAnalyzer(analyzerExecutor) { image ->
            var luminance: ByteArray? = null
            try {
                val nowMs = SystemClock.elapsedRealtime()
                // Frames within 150 ms of the last attempt are closed undecoded: after an attempt
                // at 1000 ms, a frame at 1100 is skipped and one at 1150 is decoded.
                if (!active.get() || accepted.get() || nowMs - lastAttemptMs < 150L) return@setAnalyzer
                lastAttemptMs = nowMs

                val plane = image.planes.firstOrNull() ?: return@setAnalyzer
                // Null here means the frame's size or strides failed copyLuminance's checks, so
                // the frame is dropped.
                luminance =
                    copyLuminance(
                        source = plane.buffer,
                        width = image.width,
                        height = image.height,
                        rowStride = plane.rowStride,
                        pixelStride = plane.pixelStride,
                    ) ?: return@setAnalyzer
                val source =
                    PlanarYUVLuminanceSource(
                        luminance,
                        image.width,
                        image.height,
                        0,
                        0,
                        image.width,
                        image.height,
                        false,
                    )
                val rawValue =
                    try {
                        // Reset runs whether or not decoding succeeds, clearing reader state
                        // between frames; NotFoundException means no code in view and reports
                        // nothing.
                        qrReader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
                    } catch (_: NotFoundException) {
                        return@setAnalyzer
                    } finally {
                        qrReader.reset()
                    }

                val normalized =
                    try {
                        // Text over 2048 characters is rejected before normalization and reported
                        // as invalid_invitation.
                        if (rawValue.length > 2_048) throw IllegalArgumentException()
                        currentNormalizeScan.value(rawValue)
                    } catch (error: Exception) {
                        // Errors arriving at 5000, 5400 and 6000 ms report only the first and the
                        // last.
                        if (nowMs - lastErrorMs >= 1_000L) {
                            lastErrorMs = nowMs
                            val code =
                                (error as? PairingFailure)?.error?.code
                                    ?: "invalid_invitation"
                            // Flags are checked again on the main thread, because disposal or
                            // acceptance may happen before this runs.
                            mainExecutor.execute {
                                if (active.get() && !accepted.get()) currentOnError.value(code)
                            }
                        }
                        return@setAnalyzer
                    }

                // Only the frame that flips the flag delivers a result.
                if (accepted.compareAndSet(false, true)) {
                    mainExecutor.execute {
                        if (active.get()) {
                            // Skipped if disposal came first; otherwise the camera stops before
                            // onScan runs.
                            cameraProvider?.unbind(preview, analysis)
                            currentOnScan.value(normalized)
                        }
                    }
                }
            } catch (_: Exception) {
                // A failed frame is dropped; the next frame is tried.
            } finally {
                // Runs on every path, including early returns; closing the image lets the analyzer
                // deliver the next frame.
                luminance?.fill(0)
                image.close()
            }
        }

        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            {
                // The listener may fire after disposal; binding then would reopen a camera nobody
                // will release.
                if (!active.get()) return@addListener
                try {
                    val provider = future.get()
                    // Stored so the success path and onDispose can unbind.
                    cameraProvider = provider
                    val selector = CameraSelector.DEFAULT_BACK_CAMERA
                    if (!provider.hasCamera(selector)) {
                        currentOnError.value("camera_unavailable")
                        return@addListener
                    }
                    // Binding to the lifecycle owner starts and stops the camera with it; a throw
                    // here is reported as camera_unavailable.
                    provider.bindToLifecycle(lifecycleOwner, selector, preview, analysis)
                } catch (_: Exception) {
                    if (active.get()) currentOnError.value("camera_unavailable")
                }
            },
            mainExecutor,
        )

        // Flags go first so posted tasks and frames in flight become no-ops; then the analyzer is
        // cleared, the camera unbound and the thread interrupted.
        onDispose {
            active.set(false)
            accepted.set(true)
            analysis.clearAnalyzer()
            cameraProvider?.unbind(preview, analysis)
            analyzerExecutor.shutdownNow()
        }
    }
}

/**
 * Packs width*height luminance samples from a strided plane into a tight array, or returns null
 * when sizes, strides or buffer bounds fail.
 */
fun copyLuminance(
    source: ByteBuffer,
    width: Int,
    height: Int,
    rowStride: Int,
    pixelStride: Int,
): ByteArray? {
    // 1920x1080 = 2,073,600 passes the area cap; 2048x2048 fails.
    if (width !in 1..2048 || height !in 1..2048 || width.toLong() * height > 2_097_152L) {
        return null
    }
    if (rowStride <= 0 || pixelStride <= 0) return null
    // A row's last sample must fit within rowStride: width 640 with pixelStride 2 needs rowStride
    // of at least 1279.
    if ((width - 1).toLong() * pixelStride + 1 > rowStride) return null
    val basePosition = source.position()
    val maxOffset =
        basePosition.toLong() + (height - 1).toLong() * rowStride +
            (width - 1).toLong() * pixelStride
    // Position 0, 1280x720, rowStride 1280, pixelStride 1 gives 719*1280+1279 = 921,599, which
    // passes only if the limit is at least 921,600.
    if (maxOffset >= source.limit()) return null
    val bytes = ByteArray(width * height)
    // Duplicate leaves the caller's position untouched; the strided branch uses absolute reads.
    val input = source.duplicate()
    var destination = 0
    for (row in 0 until height) {
        val rowOffset = basePosition + row * rowStride
        if (pixelStride == 1) {
            input.position(rowOffset)
            input.get(bytes, destination, width)
            destination += width
        } else {
            repeat(width) { column ->
                bytes[destination++] = input.get(rowOffset + column * pixelStride)
            }
        }
    }
    return bytes
}
