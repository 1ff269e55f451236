package com.torrara.translate.tv

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.mlkit.common.internal.MlKitInitProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The jobs, run from MainActivity under Robolectric; each intent the screen starts is handed to one
 * SubtitleOverlayService, as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun j1_screenRestoresSavedChoicesAndTheServicesLastStatus() {
        assertEquals("http://192.168.1.100:47821", openScreen().text(R.id.pcUrlInput))
        prefs.edit().putString("pc_pin", "4321").putBoolean("show_english", false).putFloat("font_sp", 36f).apply()
        Robolectric.buildService(SubtitleOverlayService::class.java, Intent("com.torrara.translate.tv.STOP"))
            .create().startCommand(0, 1)
        val screen = openScreen()
        assertEquals("4321", screen.text(R.id.pcPinInput))
        assertEquals("ภาษา: เฉพาะไทย", screen.text(R.id.toggleEnglishBtn))
        assertEquals("ขนาดซับ: 36sp", screen.text(R.id.fontSizeBtn))
        assertEquals("หยุดการแปลแล้ว", screen.text(R.id.statusText))
    }

    @Test
    fun j2_pressingAModeSavesTheTypedUrlAndPin() {
        val screen = openScreen(overlayAllowed = false)
        screen.type(" http://127.0.0.1:6000 ", "1234 ")
        screen.press(R.id.btnModePcCompanion)
        assertEquals("http://127.0.0.1:6000", prefs.getString("pc_url", null))
        assertEquals("1234", prefs.getString("pc_pin", null))
    }

    @Test
    fun j3_languageButtonFlipsIsKeptAndHidesTheRunningOverlaysEnglishLine() {
        val screen = openScreen()
        screen.press(R.id.btnModeMicLocal)
        val english = overlayLines()!![0]
        assertEquals(View.VISIBLE, english.visibility)
        screen.press(R.id.toggleEnglishBtn)
        assertEquals("ภาษา: เฉพาะไทย", screen.text(R.id.toggleEnglishBtn))
        assertFalse(prefs.getBoolean("show_english", true))
        assertEquals(View.GONE, english.visibility)
    }

    @Test
    fun j4_sizeButtonCyclesIsKeptAndResizesTheRunningOverlay() {
        val screen = openScreen()
        screen.press(R.id.btnModeMicLocal)
        for (size in listOf(36f, 22f, 28f)) {
            screen.press(R.id.fontSizeBtn)
            assertEquals(size, prefs.getFloat("font_sp", 0f))
            assertEquals(listOf(size, size), overlayLines()!!.map { it.textSize })
        }
        assertEquals("ขนาดซับ: 28sp", screen.text(R.id.fontSizeBtn))
    }

    @Test
    fun j5_stopEndsTheServiceAndRemovesTheOverlay() {
        val screen = openScreen()
        screen.press(R.id.btnModeMicLocal)
        screen.press(R.id.stopBtn)
        assertNull(overlayLines())
        assertFalse(SubtitleOverlayService.isServiceRunning())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue(shadowOf(service!!.get()).isForegroundStopped)
        assertEquals("หยุดการแปลแล้ว", screen.text(R.id.statusText))
    }

    @Test
    fun j6_statusFromTheServiceShowsOnTheScreenAndIsCaughtUpOnReturn() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.sendBroadcast(Intent("com.torrara.translate.tv.STATUS").setPackage(app.packageName).putExtra("status_text", "ok"))
        idle()
        assertEquals("ok", screen.get().text(R.id.statusText))
        screen.stop()
        Robolectric.buildService(SubtitleOverlayService::class.java, Intent("com.torrara.translate.tv.STOP"))
            .create().startCommand(0, 1)
        assertEquals("หยุดการแปลแล้ว", screen.restart().get().text(R.id.statusText))
    }

    @Test
    fun j12_refusalsSayWhyAndStartNothing() {
        var screen = openScreen(overlayAllowed = false, micAllowed = false)
        screen.press(R.id.btnModeMicLocal)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("กรุณาอนุญาตสิทธิ์แสดงซับ"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).nextStartedActivity.action)

        screen = openScreen(micAllowed = false)
        screen.press(R.id.btnModeMicLocal)
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("จำเป็นต้องอนุญาตสิทธิ์ไมโครโฟน"))

        screen.press(R.id.btnModeOcr)
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ไม่ได้รับอนุญาตให้จับภาพ"))

        for ((url, pin) in listOf("" to "1234", "http://127.0.0.1:1" to "123")) {
            screen.type(url, pin)
            screen.press(R.id.btnModePcCompanion)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("กรุณากรอก IP"))
        }
        assertNull(service)
    }

    @Test
    fun j7_ocrLocalGetsTheProjectionAndStartsReadingTheScreen() {
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.torrara.translate.tv.mlkitinitprovider")
        val screen = openScreen()
        screen.press(R.id.btnModeOcr)
        screen.allowCapture()
        waitUntil { SubtitleOverlayService.lastStatusMessage == "กำลังอ่านซับภาษาอังกฤษจากหน้าจอทีวี…" }
    }

    @Test
    fun j8_micLocalShowsHeardSentencesTranslatedAndListensOnAfterAnError() {
        openScreen().press(R.id.btnModeMicLocal)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val firstListen = recognizer.lastRecognizerIntent
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertNotSame(firstListen, recognizer.lastRecognizerIntent)

        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Good morning")) })
        idle()
        val (english, thai) = overlayLines()!!
        assertEquals("Good morning", english.text.toString())
        assertEquals(runBlocking { LocalTranslator().translate("Good morning") }, thai.text.toString())
    }

    @Test
    fun j9_playbackPcReportsACaptureThatCannotBeBuilt() {
        val screen = openScreen()
        screen.type("http://127.0.0.1:1", "1234")
        screen.press(R.id.btnModePlaybackPc)
        // Robolectric's projection can't project audio, so no playback capture can be built.
        screen.allowCapture()
        assertTrue(SubtitleOverlayService.lastStatusMessage.startsWith("เริ่มโหมดนี้ไม่สำเร็จ"))
        assertTrue(SubtitleOverlayService.isServiceRunning())
    }

    @Test
    fun j10_micPcSendsMicrophoneSoundToThePcAndShowsItsAnswer() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, length: Int, blocking: Boolean): Int {
                data.fill(0x10, offset, offset + length)
                return length
            }
        })
        val screen = openScreen()
        screen.type(pcStandIn(), "1234")
        screen.press(R.id.btnModeMicPc)
        waitUntil { overlayLines()!![1].text.startsWith("ได้ยินเสียง 1.0 s") }
    }

    @Test
    fun j11_pcCompanionShowsTheLineTypedAtThePcAndAWrongPinEndsTheMode() {
        val screen = openScreen()
        val url = pcStandIn()
        pc!!.outputStream.run { write("Good evening | สวัสดีตอนเย็น\n".toByteArray()); flush() }
        screen.type(url, "1234")
        screen.press(R.id.btnModePcCompanion)
        waitUntil { overlayLines()!!.map { it.text.toString() } == listOf("Good evening", "สวัสดีตอนเย็น") }

        screen.type(url, "9999")
        screen.press(R.id.btnModePcCompanion)
        waitUntil { SubtitleOverlayService.lastStatusMessage.startsWith("PIN ไม่ถูกต้อง") }
    }

    private fun pcStandIn(): String {
        pc = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PcStandIn.java", "0", "1234").start()
        return "http://" + pc!!.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    /** Grants screen capture with a projection that Robolectric can build. */
    private fun MainActivity.allowCapture() {
        val consent = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) })
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent)
        deliverServiceIntents()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("torrara_tv_prefs", Application.MODE_PRIVATE)
    private var pc: Process? = null
    private var service: ServiceController<SubtitleOverlayService>? = null
    private var startId = 0

    private fun openScreen(overlayAllowed: Boolean = true, micAllowed: Boolean = true): MainActivity {
        ShadowSettings.setCanDrawOverlays(overlayAllowed)
        if (micAllowed) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.type(url: String, pin: String) {
        findViewById<EditText>(R.id.pcUrlInput).setText(url)
        findViewById<EditText>(R.id.pcPinInput).setText(pin)
    }

    private fun MainActivity.press(id: Int) {
        findViewById<Button>(id).performClick()
        deliverServiceIntents()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun deliverServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(SubtitleOverlayService::class.java).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        idle()
    }

    private fun overlayLines(): List<TextView>? {
        val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Application.WINDOW_SERVICE)).views
        val overlay = views.filterIsInstance<LinearLayout>().singleOrNull() ?: return null
        return (0 until overlay.childCount).map { overlay.getChildAt(it) as TextView }
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    private fun waitUntil(condition: () -> Boolean) {
        repeat(150) {
            idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("timed out; last status: ${SubtitleOverlayService.lastStatusMessage}")
    }

    @After
    fun tearDown() {
        service?.destroy()
        pc?.destroy()
    }
}
