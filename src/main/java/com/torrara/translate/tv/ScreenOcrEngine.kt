package com.torrara.translate.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.util.DisplayMetrics
import android.view.WindowManager
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Captures the screen through MediaProjection, reads the caption band in the
 * lower part of each frame with ML Kit OCR and publishes the text together with
 * its translation from the local translator.
 *
 * The screen is polled every 750 ms. A caption is translated only once it has
 * read the same on two consecutive polls and differs from the last translated
 * one; an unchanged caption re-publishes the last translation instead.
 */
class ScreenOcrEngine(
    private val context: Context,
    private val projection: MediaProjection,
    private val translator: LocalTranslator,
    private val scope: CoroutineScope,
    private val onStatus: (String) -> Unit,
    private val onSubtitle: (SubtitleMessage) -> Unit,
) {
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private var loopJob: Job? = null

    // Debounce state: only translate a caption line that has stayed the same
    // (normalized whitespace/case) for two consecutive polls; a line that was
    // already translated is re-published instead of translated again.
    private var lastNormalized = ""
    private var stableCount = 0
    private var translatedNormalized = ""
    private var lastPublishedAt = 0L
    private var lastPublishedPair: Pair<String, String>? = null

    fun start() {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = DisplayMetrics().also { windowManager.defaultDisplay.getRealMetrics(it) }
        // Cap the capture width at 1280 px, but never go below 640x360.
        val captureScale = if (display.widthPixels > 1280) 1280f / display.widthPixels else 1f
        val width = (display.widthPixels * captureScale).toInt().coerceAtLeast(640)
        val height = (display.heightPixels * captureScale).toInt().coerceAtLeast(360)

        // Two buffers let acquireLatestImage drop an older frame and return the newest one.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        virtualDisplay = projection.createVirtualDisplay(
            "TorraraTvOcr",
            width,
            height,
            display.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null,
            null,
        )

        loopJob = scope.launch(Dispatchers.Default) {
            onStatus("กำลังเตรียมโมเดลแปลไทยออฟไลน์บนทีวี…")
            try {
                translator.ensureModelReady()
                onStatus("กำลังอ่านซับภาษาอังกฤษจากหน้าจอทีวี…")
            } catch (e: Exception) {
                onStatus("โหลดโมเดลแปลไม่สำเร็จ: ${e.message}")
                // If the model fails to load, the loop ends without polling any frames.
                return@launch
            }
            while (isActive) {
                try {
                    processLatestFrame(width, height)
                } catch (e: Exception) {
                    // A failed frame is skipped; the next poll tries again.
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private suspend fun processLatestFrame(width: Int, height: Int) {
        // Null means no new frame has arrived since the last acquire, so this poll is skipped.
        val image = imageReader?.acquireLatestImage() ?: return
        val bitmap = try {
            val plane = image.planes[0]
            // Rows can carry padding, so the bitmap gets rowPadding / pixelStride extra pixels per
            // row to match the buffer layout. For example, width 1280, pixelStride 4 and rowStride
            // 5184 give 64 bytes of padding and a 1296-pixel-wide bitmap.
            val rowPadding = plane.rowStride - plane.pixelStride * width
            // Copy the stride-padded buffer into a full-width bitmap first, then
            // crop out the caption band.
            val fullFrame = Bitmap.createBitmap(
                width + rowPadding / plane.pixelStride,
                height,
                Bitmap.Config.ARGB_8888,
            ).also { it.copyPixelsFromBuffer(plane.buffer) }

            // The caption band is 8–92% across and 68–96% down. At 1280x720 this is left 102, top
            // 489, width 1075 and height 201. The coerceAtMost calls keep the crop inside the
            // frame.
            val cropLeft = (width * 0.08f).toInt()
            val cropTop = (height * 0.68f).toInt()
            val cropWidth = (width * 0.84f).toInt().coerceAtMost(fullFrame.width - cropLeft)
            val cropHeight = (height * 0.28f).toInt().coerceAtMost(fullFrame.height - cropTop)
            Bitmap.createBitmap(fullFrame, cropLeft, cropTop, cropWidth, cropHeight).also { fullFrame.recycle() }
        } finally {
            // The image goes back to the reader here, before OCR. The bitmaps are already filled
            // by then.
            image.close()
        }

        val recognizedText = try {
            recognizeText(bitmap)
        } finally {
            bitmap.recycle()
        }
        val lines = recognizedText
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val captionText = lines.joinToString(" ").replace(Regex("\\s+"), " ").trim()
        // With no readable caption, all debounce state resets. A caption that returns after a
        // blank is then translated again.
        if (captionText.length < 3 || !Regex("[A-Za-z]{2}").containsMatchIn(captionText)) {
            lastNormalized = ""
            translatedNormalized = ""
            stableCount = 0
            return
        }
        // For example, "Hello,  World!" normalizes to "hello world". Punctuation-only OCR changes
        // therefore don't restart the debounce.
        val normalized = captionText.lowercase().replace(Regex("[^a-z0-9 ]"), "").replace(Regex("\\s+"), " ").trim()
        if (normalized == lastNormalized) {
            stableCount += 1
        } else {
            lastNormalized = normalized
            stableCount = 1
        }
        // Require the same caption on two consecutive polls before translating it.
        if (stableCount < 2) return

        val now = System.currentTimeMillis()
        // An already translated caption is re-published at most every 2.5 s
        // instead of being translated again.
        if (normalized == translatedNormalized) {
            // Nothing is re-published until some translation has succeeded.
            lastPublishedPair?.let { (source, translation) ->
                if (now - lastPublishedAt >= CAPTION_REFRESH_MS) {
                    lastPublishedAt = now
                    onSubtitle(
                        SubtitleMessage(
                            english = source,
                            thai = translation,
                            sourceName = "ทีวี (OCR)",
                        ),
                    )
                }
            }
            return
        }

        val translation = translator.translate(captionText)
        // An empty translation leaves the debounce state as it is. The next stable poll tries this
        // caption again.
        if (translation.isNotEmpty()) {
            translatedNormalized = normalized
            lastPublishedAt = now
            lastPublishedPair = captionText to translation
            onSubtitle(
                SubtitleMessage(english = captionText, thai = translation, sourceName = "ทีวี (OCR)"),
            )
        }
    }

    private suspend fun recognizeText(bitmap: Bitmap): String =
        suspendCancellableCoroutine { continuation ->
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { result ->
                    if (continuation.isActive) continuation.resume(result.text)
                }
                .addOnFailureListener { error ->
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
        }

    fun stop() {
        // The loop is cancelled before the display and reader it reads from are released.
        loopJob?.cancel()
        loopJob = null
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        recognizer.close()
    }

    private companion object {
        const val POLL_INTERVAL_MS = 750L
        const val CAPTION_REFRESH_MS = 2_500L
    }
}
