package com.torrara.translate.tv

import android.media.AudioRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Link to the PC program (PIN in header X-Pin). With an AudioRecord it posts about a second of sound
 * at a time to /audio; without one it polls /subtitle. A 401 (wrong PIN) ends the mode.
 */
class PcLinkEngine(
    private val pcUrl: String,
    private val pin: String,
    private val audio: AudioRecord?,
    private val scope: CoroutineScope,
    private val onStatus: (String) -> Unit,
    private val onSubtitle: (SubtitleMessage) -> Unit,
) {
    private var loopJob: Job? = null

    fun start() {
        loopJob = scope.launch(Dispatchers.IO) {
            val chunk = ByteArray(SAMPLE_RATE * 2)
            var last = SubtitleMessage("", "", sourceName = "PC")
            try {
                audio?.startRecording()
                onStatus(if (audio != null) "กำลังส่งเสียงไปแปลที่ Torrara PC…" else "กำลังรับซับจาก Torrara PC…")
                while (isActive) {
                    if (audio == null) delay(POLL_INTERVAL_MS)
                    val answer = try {
                        if (audio == null) request("/subtitle", null)
                        else request("/audio", chunk.copyOf(audio.read(chunk, 0, chunk.size).coerceAtLeast(0)))
                    } catch (e: Exception) {
                        onStatus("เชื่อมต่อ Torrara PC ไม่ได้ (${e.message}) — กำลังลองใหม่…")
                        delay(RETRY_MS)
                        continue
                    }
                    if (answer == null) {
                        onStatus("PIN ไม่ถูกต้อง — กรุณาตรวจ PIN ที่แสดงบน Torrara PC แล้วเริ่มใหม่")
                        break
                    }
                    val message = SubtitleMessage(answer.optString("english"), answer.optString("thai"), sourceName = "PC")
                    if ((message.english.isNotEmpty() || message.thai.isNotEmpty()) && message != last) {
                        last = message
                        onSubtitle(message)
                    }
                }
            } finally {
                audio?.run { stop(); release() }
            }
        }
    }

    /** Returns the answer, or null when the PC refuses the PIN. */
    private fun request(path: String, body: ByteArray?): JSONObject? {
        val connection = URL(pcUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 3_000
        connection.readTimeout = 5_000
        connection.setRequestProperty("X-Pin", pin)
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) return null
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val POLL_INTERVAL_MS = 500L
        private const val RETRY_MS = 2_000L
    }
}
