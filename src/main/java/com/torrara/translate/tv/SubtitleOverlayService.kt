package com.torrara.translate.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that runs the mode MainActivity chose and shows its subtitles in an overlay at
 * the bottom of the screen. Each status is kept in lastStatusMessage and broadcast to this package.
 */
class SubtitleOverlayService : Service() {

    companion object {
        @Volatile
        var lastStatusMessage = "เลือกโหมดเพื่อเริ่มแปล"
            private set

        @Volatile
        private var running = false

        fun isServiceRunning() = running

        private const val CHANNEL_ID = "subtitle_overlay"
    }

    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var overlay: LinearLayout? = null
    private lateinit var englishLine: TextView
    private lateinit var thaiLine: TextView
    private var showEnglish = true
    private var fontSizeSp = 28f

    /** Ends the running mode: its engine, projection, translator and scope, newest first. */
    private val modeCleanup = mutableListOf<() -> Unit>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.torrara.translate.tv.START" -> {
                readPrefs(intent)
                goForeground()
                showOverlay()
                stopMode()
                running = true
                startMode(intent)
            }
            "com.torrara.translate.tv.UPDATE_PREFS" -> {
                readPrefs(intent)
                applyPrefs()
            }
            "com.torrara.translate.tv.STOP" -> {
                shutDown()
                postStatus("หยุดการแปลแล้ว")
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        shutDown()
        super.onDestroy()
    }

    private fun readPrefs(intent: Intent) {
        showEnglish = intent.getBooleanExtra("show_english", showEnglish)
        fontSizeSp = intent.getFloatExtra("font_sp", fontSizeSp)
    }

    private fun goForeground() {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, "ซับแปลไทย", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            1,
            Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("กำลังแสดงซับแปลไทยทับหน้าจอ").setOngoing(true).build(),
        )
    }

    private fun showOverlay() {
        if (overlay != null) return
        englishLine = subtitleLine(Color.LTGRAY)
        thaiLine = subtitleLine(Color.WHITE)
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(englishLine)
            addView(thaiLine)
        }
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.BOTTOM }
        windowManager.addView(view, params)
        overlay = view
        applyPrefs()
    }

    private fun subtitleLine(color: Int) = TextView(this).apply {
        setTextColor(color)
        setShadowLayer(6f, 0f, 0f, Color.BLACK)
        gravity = Gravity.CENTER
    }

    private fun applyPrefs() {
        if (overlay == null) return
        englishLine.visibility = if (showEnglish) View.VISIBLE else View.GONE
        englishLine.textSize = fontSizeSp
        thaiLine.textSize = fontSizeSp
    }

    private fun show(message: SubtitleMessage) {
        englishLine.text = message.english
        thaiLine.text = message.thai
    }

    private fun postStatus(text: String) {
        lastStatusMessage = text
        sendBroadcast(Intent("com.torrara.translate.tv.STATUS").setPackage(packageName).putExtra("status_text", text))
    }

    private fun startMode(intent: Intent) {
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { _, e -> postStatus("เกิดข้อผิดพลาด: ${e.message}") },
        )
        modeCleanup += { scope.cancel() }
        val onStatus: (String) -> Unit = ::postStatus
        val onSubtitle: (SubtitleMessage) -> Unit = { message -> scope.launch { show(message) } }
        val url = intent.getStringExtra("pc_url").orEmpty()
        val pin = intent.getStringExtra("pc_pin").orEmpty()
        // A capture or engine that can't be built is reported in the status; the service goes on.
        try {
            modeCleanup += when (intent.getStringExtra("mode")) {
                "ocr_local" -> ScreenOcrEngine(this, projection(intent), translator(), scope, onStatus, onSubtitle)
                    .run { start(); this::stop }
                "mic_local" -> MicSpeechEngine(this, translator(), scope, onStatus, onSubtitle).run { start(); this::stop }
                "playback_pc" -> PcLinkEngine(url, pin, audioRecord(projection(intent)), scope, onStatus, onSubtitle)
                    .run { start(); this::stop }
                "mic_pc" -> PcLinkEngine(url, pin, audioRecord(null), scope, onStatus, onSubtitle).run { start(); this::stop }
                "pc_companion" -> PcLinkEngine(url, pin, null, scope, onStatus, onSubtitle).run { start(); this::stop }
                else -> return
            }
        } catch (e: Exception) {
            postStatus("เริ่มโหมดนี้ไม่สำเร็จ: ${e.message}")
        }
    }

    private fun translator() = LocalTranslator().also { modeCleanup += it::close }

    private fun projection(intent: Intent): MediaProjection {
        val data = intent.getParcelableExtra<Intent>("projection_data")
        val manager = getSystemService(MediaProjectionManager::class.java)
        val granted = data?.let { manager.getMediaProjection(intent.getIntExtra("projection_result_code", 0), it) }
        return checkNotNull(granted) { "ไม่ได้รับสิทธิ์จับภาพหน้าจอ" }.also {
            // Android 14 refuses to capture until a callback is registered.
            it.registerCallback(object : MediaProjection.Callback() {}, null)
            modeCleanup += it::stop
        }
    }

    /** 16 kHz mono 16-bit PCM from the microphone, or from what the TV plays through the projection. */
    private fun audioRecord(playback: MediaProjection?): AudioRecord {
        val format = AudioFormat.Builder().setSampleRate(PcLinkEngine.SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        val builder = AudioRecord.Builder().setAudioFormat(format)
        if (playback == null) return builder.setAudioSource(MediaRecorder.AudioSource.MIC).build()
        val usages = AudioPlaybackCaptureConfiguration.Builder(playback).addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build()
        return builder.setAudioPlaybackCaptureConfig(usages).build()
    }

    private fun stopMode() {
        modeCleanup.asReversed().forEach { it() }
        modeCleanup.clear()
    }

    private fun shutDown() {
        stopMode()
        overlay?.let { windowManager.removeView(it) }
        overlay = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        running = false
    }
}
