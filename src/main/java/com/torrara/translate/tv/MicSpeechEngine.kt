package com.torrara.translate.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Listens to the TV microphone in English with SpeechRecognizer, again after each result and error,
 * and publishes each sentence with its local translation. The scope must run on the main thread.
 */
class MicSpeechEngine(
    private val context: Context,
    private val translator: LocalTranslator,
    private val scope: CoroutineScope,
    private val onStatus: (String) -> Unit,
    private val onSubtitle: (SubtitleMessage) -> Unit,
) {
    private var recognizer: SpeechRecognizer? = null

    fun start() {
        scope.launch {
            onStatus("กำลังเตรียมโมเดลแปลไทยออฟไลน์บนทีวี…")
            translator.ensureModelReady()
            recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply { setRecognitionListener(listener) }
            onStatus("กำลังฟังเสียงภาษาอังกฤษจากไมค์ทีวี…")
            listen()
        }
    }

    private fun listen() {
        recognizer?.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US"),
        )
    }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            val english = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
            if (!english.isNullOrEmpty()) scope.launch {
                val thai = translator.translate(english)
                if (thai.isNotEmpty()) onSubtitle(SubtitleMessage(english, thai, sourceName = "ทีวี (ไมค์)"))
            }
            listen()
        }

        // No speech, a timeout or a busy recognizer: keep listening.
        override fun onError(error: Int) = listen()
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    fun stop() {
        recognizer?.destroy()
        recognizer = null
    }
}
