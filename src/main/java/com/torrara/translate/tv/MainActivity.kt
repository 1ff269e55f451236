/*
 * Runs the TV control screen. Each mode button calls requestAndStart, which saves the PC address
 * and PIN, stores the mode in pendingMode, then checks the overlay permission and, for audio
 * modes, the microphone permission before calling launchMode. launchMode checks the PC details for
 * PC-backed modes and either asks for screen capture or starts SubtitleOverlayService directly.
 * Both result launchers read pendingMode to pick up the flow again. Display preferences are kept
 * in SharedPreferences and sent to a running service as UPDATE_PREFS, while a receiver shows the
 * service's STATUS broadcasts whenever the activity is started.
 */
package com.torrara.translate.tv

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * หน้าจอควบคุมหลักบนทีวี
 *
 * - เลือกโหมดการทำงาน 5 โหมด (ocr_local / mic_local / playback_pc / mic_pc / pc_companion)
 * - ขอสิทธิ์แสดงซับทับหน้าจอ (SYSTEM_ALERT_WINDOW) และสิทธิ์จับภาพหน้าจอ/ไมค์ ตามแต่โหมด
 * - URL + PIN ของ PC อ่าน/บันทึกผ่าน SharedPreferences
 * - สลับภาษา (อังกฤษ+ไทย/เฉพาะไทย) และขนาดตัวอักษรซับได้ผ่านปุ่ม
 * - แสดงสถานะล่าสุดที่ overlay service ส่งกลับมาบนหน้าจอหลัก
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds pc_url, pc_pin, show_english and font_sp. onCreate reads these same keys, and the
     * buttons and savePcSettings write them.
     */
    private val prefs by lazy { getSharedPreferences("torrara_tv_prefs", MODE_PRIVATE) }

    private lateinit var pcUrlInput: EditText
    private lateinit var pcPinInput: EditText
    private lateinit var statusText: TextView
    private lateinit var toggleEnglishBtn: Button
    private lateinit var fontSizeBtn: Button
    private lateinit var stopBtn: Button

    private var showEnglish = true
    private var fontSizeSp = 28f
    /**
     * requestAndStart sets this before any permission prompt so the launcher callbacks know which
     * mode to continue with. It is never cleared, so a later callback uses the mode picked most
     * recently.
     */
    private var pendingMode: String? = null

    private val micPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val mode = pendingMode
            // When the permission is granted, the flow goes on at launchMode and skips the overlay
            // check, which requestAndStart has already passed. A denial or a null mode only shows
            // a toast.
            if (granted && mode != null) launchMode(mode) else Toast.makeText(
                this,
                "จำเป็นต้องอนุญาตสิทธิ์ไมโครโฟนเพื่อฟังเสียง",
                Toast.LENGTH_LONG
            ).show()
        }

    private val projectionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val mode = pendingMode
            // The service starts only with an OK result and non-null capture data. If the system
            // capture dialog is cancelled, nothing is started.
            if (result.resultCode == Activity.RESULT_OK && result.data != null && mode != null) {
                startOverlayService(mode, result.resultCode, result.data)
            } else {
                Toast.makeText(this, "ไม่ได้รับอนุญาตให้จับภาพ/เสียงหน้าจอทีวี", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        pcUrlInput = findViewById(R.id.pcUrlInput)
        pcPinInput = findViewById(R.id.pcPinInput)
        statusText = findViewById(R.id.statusText)
        toggleEnglishBtn = findViewById(R.id.toggleEnglishBtn)
        fontSizeBtn = findViewById(R.id.fontSizeBtn)
        stopBtn = findViewById(R.id.stopBtn)

        // โหลดค่าที่จำไว้ล่าสุด (เช่น PC IP เดิม — ไม่ต้องพิมพ์ใหม่ทุกครั้ง)
        pcUrlInput.setText(prefs.getString("pc_url", "http://192.168.1.100:47821"))
        pcPinInput.setText(prefs.getString("pc_pin", ""))
        showEnglish = prefs.getBoolean("show_english", true)
        fontSizeSp = prefs.getFloat("font_sp", 28f)
        // Runs after loading so the button labels match the restored values, not the layout
        // defaults.
        refreshPreferenceButtons()

        fun setMode(id: Int, mode: String) {
            findViewById<Button>(id).setOnClickListener { requestAndStart(mode) }
        }
        setMode(R.id.btnModeOcr, "ocr_local")
        setMode(R.id.btnModeMicLocal, "mic_local")
        setMode(R.id.btnModePlaybackPc, "playback_pc")
        setMode(R.id.btnModeMicPc, "mic_pc")
        setMode(R.id.btnModePcCompanion, "pc_companion")

        toggleEnglishBtn.setOnClickListener {
            showEnglish = !showEnglish
            prefs.edit().putBoolean("show_english", showEnglish).apply()
            refreshPreferenceButtons()
            // The change is sent live only when the service is running. Otherwise the saved value
            // goes out with the next START.
            pushOverlayPrefs()
        }
        fontSizeBtn.setOnClickListener {
            // Cycles the size 22 to 28 to 36 and back to 22. A stored value between steps moves to
            // the next step, so 30 becomes 36 and 24 becomes 28.
            fontSizeSp = when {
                fontSizeSp < 26f -> 28f
                fontSizeSp < 34f -> 36f
                else -> 22f
            }
            prefs.edit().putFloat("font_sp", fontSizeSp).apply()
            refreshPreferenceButtons()
            pushOverlayPrefs()
        }
        stopBtn.setOnClickListener {
            val intent = Intent(this, SubtitleOverlayService::class.java).apply {
                action = "com.torrara.translate.tv.STOP"
            }
            // Sends the STOP action with a plain startService and leaves shutdown to the service.
            // The status text is set here without waiting for a broadcast.
            startService(intent)
            statusText.text = "หยุดการแปลแล้ว"
        }
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts that have no status_text extra are ignored.
            intent?.getStringExtra("status_text")?.let { statusText.text = it }
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter("com.torrara.translate.tv.STATUS")
        // ทำให้ใช้งานข้ามเวอร์ชัน Android: ถ้าเป็น 13+ ระบุ flag NOT_EXPORTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver is registered as not exported, so only broadcasts
            // from this app reach it.
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(statusReceiver, filter)
        }
        // Shows the service's last status, so a message sent while the activity was stopped, and
        // the receiver unregistered, still appears.
        statusText.text = SubtitleOverlayService.lastStatusMessage
    }

    override fun onStop() {
        // unregisterReceiver throws if the receiver is not registered, and the catch stops that
        // from failing onStop.
        try { unregisterReceiver(statusReceiver) } catch (_: Exception) {}
        super.onStop()
    }

    private fun refreshPreferenceButtons() {
        toggleEnglishBtn.text = if (showEnglish) "ภาษา: อังกฤษ + ไทย" else "ภาษา: เฉพาะไทย"
        // The size is truncated to an integer, so 28f shows as 28sp.
        fontSizeBtn.text = "ขนาดซับ: ${fontSizeSp.toInt()}sp"
    }

    /** ส่งการตั้งค่าแสดงผลล่าสุดไปยัง overlay service ที่กำลังรันอยู่ (ในระหว่างใช้งาน) */
    private fun pushOverlayPrefs() {
        if (!SubtitleOverlayService.isServiceRunning()) return
        val intent = Intent(this, SubtitleOverlayService::class.java).apply {
            action = "com.torrara.translate.tv.UPDATE_PREFS"
            putExtra("show_english", showEnglish)
            putExtra("font_sp", fontSizeSp)
        }
        startService(intent)
    }

    /**
     * Saves the trimmed values so the screen restores them next time. It runs on every mode press,
     * even when a later check stops the launch.
     */
    private fun savePcSettings() {
        prefs.edit()
            .putString("pc_url", pcUrlInput.text.toString().trim())
            .putString("pc_pin", pcPinInput.text.toString().trim())
            .apply()
    }

    private fun requestAndStart(mode: String) {
        savePcSettings()
        pendingMode = mode

        // 1. สิทธิ์ซ้อนทับหน้าจอ (บางทีวีไม่มีเมนูนี้ อาจต้องเปิดผ่าน ADB)
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(
                this,
                "กรุณาอนุญาตสิทธิ์แสดงซับทับหน้าจอ (หากทีวีไม่มีเมนูนี้ ให้เปิดผ่าน ADB ตามคู่มือ)",
                Toast.LENGTH_LONG
            ).show()
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (_: Exception) {
                // บางทีวีไม่มีหน้าตั้งค่านี้
            }
            // Returns without resuming. After granting the overlay permission in settings, the
            // user has to press a mode button again.
            return
        }

        // 2. สิทธิ์ไมโครโฟน เฉพาะโหมดที่ใช้อัดเสียง
        val needsMic = mode == "mic_local" || mode == "mic_pc" || mode == "playback_pc"
        // playback_pc needs both the microphone and screen capture. ocr_local and pc_companion
        // skip this check.
        if (needsMic &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The result arrives in micPermissionLauncher, which continues with pendingMode.
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }

        launchMode(mode)
    }

    private fun launchMode(mode: String) {
        if (mode == "mic_pc" || mode == "playback_pc" || mode == "pc_companion") {
            val url = pcUrlInput.text.toString().trim()
            val pin = pcPinInput.text.toString().trim()
            // Only the length of the trimmed PIN is checked, so any four characters pass. The URL
            // only has to be non-blank.
            if (url.isBlank() || pin.length != 4) {
                Toast.makeText(
                    this,
                    "กรุณากรอก IP ของ Torrara PC และ PIN 4 หลักก่อน",
                    Toast.LENGTH_LONG
                ).show()
                return
            }
        }

        // ocr_local and playback_pc need a MediaProjection grant, so the service is started from
        // the projectionLauncher callback instead of here.
        if (mode == "ocr_local" || mode == "playback_pc") {
            // ต้องขอ MediaProjection ก่อน (ใช้จับภาพหน้าจอสำหรับ OCR และจับเสียงหน้าจอ)
            val mgr = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            projectionLauncher.launch(mgr.createScreenCaptureIntent())
        } else {
            // Other modes pass RESULT_CANCELED and null data, so no projection_data extra is
            // added.
            startOverlayService(mode, Activity.RESULT_CANCELED, null)
        }
    }

    private fun startOverlayService(mode: String, projectionResultCode: Int, projectionData: Intent?) {
        val intent = Intent(this, SubtitleOverlayService::class.java).apply {
            action = "com.torrara.translate.tv.START"
            putExtra("mode", mode)
            putExtra("pc_url", pcUrlInput.text.toString().trim())
            putExtra("pc_pin", pcPinInput.text.toString().trim())
            putExtra("show_english", showEnglish)
            putExtra("font_sp", fontSizeSp)
            putExtra("projection_result_code", projectionResultCode)
            // projection_data is added only when present, while projection_result_code is always
            // sent.
            if (projectionData != null) putExtra("projection_data", projectionData)
        }
        // ContextCompat picks startForegroundService on API 26 and above and falls back to
        // startService on older versions.
        ContextCompat.startForegroundService(this, intent)
        statusText.text = "เริ่มทำงานแล้ว — กดปุ่ม Home เพื่อสลับไปเปิดหนังหรือเกมได้เลย"
    }
}
