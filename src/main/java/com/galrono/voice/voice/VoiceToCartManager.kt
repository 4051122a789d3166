/*
 * Runs Android's SpeechRecognizer as a persistent listening loop that starts a new recognition
 * session after each result or recoverable error until stopListening is called. startListening
 * sets isActive and starts a fresh recognizer. The listener callbacks then update isListening,
 * micStatus, micTimer and partialText, emit finalText, and call restartListening while isActive is
 * still true. The isActive flag is shared by the public calls, the callbacks and the restart
 * coroutine. Depending on suppressSystemBeeps and isSoundEnabled, the notification, system and
 * alarm streams are muted and unmuted around each session.
 */
package com.galrono.voice.voice

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class VoiceToCartManager(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var speechRecognizer: SpeechRecognizer? = null

    // Configure the recognizer (India-specific)
    private val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        // The intent is mutated in place by setLanguage, so a language change applies to the next
        // startListening or restart and not to a recognizer that is already running.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-IN")
        putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, "en-IN")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
    }

    private val _isListening = MutableStateFlow(false)
    val isListening = _isListening.asStateFlow()

    private val _micTimer = MutableStateFlow(0L)
    val micTimer = _micTimer.asStateFlow()

    /**
     * Transitions: WAITING on start or restart, LISTENING in onReadyForSpeech, PROCESSING in
     * onEndOfSpeech, and IDLE on stop or when a callback arrives after the session ended.
     */
    private val _micStatus = MutableStateFlow("IDLE") // IDLE, WAITING, LISTENING, PROCESSING
    val micStatus = _micStatus.asStateFlow()

    private val _partialText = MutableStateFlow("") // Live text feedback
    val partialText = _partialText.asStateFlow()

    /**
     * One buffer slot lets the non-suspending tryEmit in onResults succeed while a collector is
     * busy. A second result arriving while the slot is still full is dropped, and results are
     * never replayed to late collectors.
     */
    private val _finalText = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val finalText = _finalText.asSharedFlow()

    private var timerJob: Job? = null
    /**
     * Set in onReadyForSpeech; the timer counts whole seconds from this moment.
     */
    private var listeningStartTime = 0L
    /**
     * Session flag that shadows the coroutine isActive, which is why coroutines read it through
     * this@VoiceToCartManager while startTimer's loop deliberately uses the coroutine's own flag.
     */
    private var isActive = false

    // 🔧 CONFIGURATION: Default to TRUE (Suppress System Beeps) for Persistent Mic Mode.
    var suppressSystemBeeps = true

    // UI Sound Effects Control
    var isSoundEnabled = false

    // 🔧 Language Control
    fun setLanguage(language: String) {
        // Any value other than exactly "Hindi" falls back to English: for example, "hindi" or
        // "Tamil" both give en-IN.
        val langCode = if (language == "Hindi") "hi-IN" else "en-IN"
        Log.d("VoiceManager", "Setting language to: $langCode")

        // Update the intent directly so future sessions use the new language
        recognizerIntent.apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, langCode)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, langCode)
            putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, langCode)
        }
    }

    fun startListening() {
        isActive = true
        _partialText.value = ""
        _micStatus.value = "WAITING"

        // Sounds stay audible only when suppressSystemBeeps is false and isSoundEnabled is true;
        // every other combination mutes. The same condition is repeated in the restart and
        // callback paths.
        if (suppressSystemBeeps || !isSoundEnabled) {
            muteSystemSounds(true)
        }

        // initRecognizer destroys any existing recognizer first, so calling startListening twice
        // never leaves two recognizers attached to the listener.
        initRecognizer()
        speechRecognizer?.startListening(recognizerIntent)
    }

    fun stopListening() {
        isActive = false
        stopTimer()
        speechRecognizer?.stopListening()
        speechRecognizer?.destroy()
        // After nulling, the safe calls elsewhere are no-ops until the next initRecognizer.
        speechRecognizer = null

        _isListening.value = false
        _micStatus.value = "IDLE"

        // ALWAYS UNMUTE when stopping
        muteSystemSounds(false)
    }

    private fun initRecognizer() {
        speechRecognizer?.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        speechRecognizer?.setRecognitionListener(listener)
    }

    private fun restartListening() {
        // The flag is checked here as well, so a stop that has already happened prevents launching
        // a coroutine at all.
        if (!isActive) return
        // This runs on Main because SpeechRecognizer must be created and driven from the main
        // thread. The 100 ms delay separates the previous session's teardown from the new
        // recognizer.
        CoroutineScope(Dispatchers.Main).launch {
            // The class field is checked again here and after the 100 ms delay, so a stop that
            // lands before either point cancels this restart.
            if (!this@VoiceToCartManager.isActive) return@launch

            if (suppressSystemBeeps || !isSoundEnabled) {
                muteSystemSounds(true)
            }

            delay(100)
            if (!this@VoiceToCartManager.isActive) return@launch
            initRecognizer()
            speechRecognizer?.startListening(recognizerIntent)
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = CoroutineScope(Dispatchers.Default).launch {
            // The coroutine's own isActive keeps this loop ticking until stopTimer or another
            // startTimer cancels it. For example, 2.5 s elapsed publishes 2.
            while (this.isActive) {
                val currentSeconds = (System.currentTimeMillis() - listeningStartTime) / 1000
                _micTimer.value = currentSeconds
                delay(1000)
            }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        // The timer is reset at once instead of waiting for the cancelled loop, so the UI shows 0
        // as soon as speech ends or an error occurs.
        _micTimer.value = 0
    }

    private fun muteSystemSounds(mute: Boolean) {
        val direction = if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE
        try {
            // All three streams are adjusted together. If one of them throws, the streams after it
            // are skipped, and the error is only logged so listening carries on.
            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, direction, 0)
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, direction, 0)
            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, direction, 0)
        } catch (e: Exception) {
            Log.e("VoiceManager", "Muting error: ${e.message}")
        }
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            _isListening.value = true
            _micStatus.value = "LISTENING"
            listeningStartTime = System.currentTimeMillis()
            startTimer()
            Log.d("VoiceManager", "Ready for speech")

            // Muting only covers the recognizer start. About 300 ms after ready the streams are
            // unmuted, and onBeginningOfSpeech or onEndOfSpeech mute them again.
            if (suppressSystemBeeps || !isSoundEnabled) {
                // Unmute again after a short delay
                CoroutineScope(Dispatchers.Main).launch {
                    delay(300)
                    muteSystemSounds(false)
                }
            }
        }

        override fun onBeginningOfSpeech() {
            // This is the inverse of the mute condition, so sounds are left alone only when they
            // are explicitly wanted.
            if (!suppressSystemBeeps && isSoundEnabled) return
            muteSystemSounds(true)
        }

        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEndOfSpeech() {
            _isListening.value = false
            // PROCESSING lasts until onResults or onError decides whether to restart or go idle.
            _micStatus.value = "PROCESSING"
            stopTimer()
            if (!suppressSystemBeeps && isSoundEnabled) return
            muteSystemSounds(true)
        }

        override fun onError(error: Int) {
            Log.e("VoiceManager", "Error: $error")
            stopTimer()

            // Ensure we are muted before restarting
            if (isActive && (suppressSystemBeeps || !isSoundEnabled)) {
                muteSystemSounds(true)
            }

            // While the session is active, silence, no match, a busy recognizer or a client error
            // with a recognition service present does not end it; the loop starts again, keeping
            // the mic persistent. Any other error (no permission, network, server, language, no
            // service) would recur on every restart, so it ends the session.
            val recoverable = error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ||
                (error == SpeechRecognizer.ERROR_CLIENT && SpeechRecognizer.isRecognitionAvailable(context))
            // An error that arrives after stopListening takes the final branch and only resets
            // status and sound. A fatal error goes through stopListening, which also unmutes.
            if (isActive && !recoverable) {
                stopListening()
            } else if (isActive) {
                _micStatus.value = "WAITING"
                restartListening()
            } else {
                _micStatus.value = "IDLE"
                // Unmute when stopping
                muteSystemSounds(false)
            }
        }

        override fun onResults(results: Bundle?) {
            stopTimer()
            // EXTRA_MAX_RESULTS is 1, so only the first match is used. An empty or missing list
            // emits nothing, but an active loop still restarts.
            val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

            if (!matches.isNullOrEmpty()) {
                _finalText.tryEmit(matches[0])
            }

            if (isActive) {
                // Restart the listening loop
                if (suppressSystemBeeps || !isSoundEnabled) {
                    muteSystemSounds(true)
                }
                _micStatus.value = "WAITING"
                restartListening()
            } else {
                // Unmute when stopping
                _micStatus.value = "IDLE"
                muteSystemSounds(false)
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            if (!matches.isNullOrEmpty()) {
                // partialText is cleared only in startListening, not on restart, so the last
                // utterance's partial text stays visible until the next partial result replaces
                // it.
                _partialText.value = matches[0]
            }
        }
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
