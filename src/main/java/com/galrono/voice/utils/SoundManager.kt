/*
 * Process-wide singleton that plays short UI sounds. Raw resources are loaded into a SoundPool at
 * construction, and a ToneGenerator beep stands in for any key without a loaded sample. playSound
 * first checks the caller's setting and the ringer mode. release frees both players and clears the
 * singleton, so the next getInstance builds a new manager.
 */
package com.galrono.voice.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator
import android.util.Log

class SoundManager private constructor(context: Context) {
    /**
     * Keeps the application context rather than the one passed in, so a long-lived instance holds
     * no Activity reference.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var soundPool: SoundPool? = null
    /**
     * Maps SOUND_* keys to SoundPool sample IDs; a key whose resource is missing has no entry.
     */
    private val sounds = mutableMapOf<Int, Int>()
    private var toneGenerator: ToneGenerator? = null

    init {
        // A failure here leaves soundPool or toneGenerator null; playFallbackTone later retries
        // creating the generator.
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            
            // At most 5 sounds can play at the same time.
            soundPool = SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(attrs)
                .build()
            
            // Volume is 80 on ToneGenerator's 0–100 scale.
            toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            loadSounds()
        } catch (e: Exception) {
            Log.e("SoundManager", "Init error: ${e.message}")
        }
    }

    private fun loadSounds() {
        loadSound(SOUND_ITEM_ADDED, "item_add")
        loadSound(SOUND_MIC_BEEP, "mic_beep")
        loadSound(SOUND_SUCCESS, "success")
        loadSound(SOUND_ERROR, "error")
        loadSound(SOUND_CHECKOUT, "checkout_success")
        loadSound(SOUND_NOTIFICATION, "notification")
    }

    private fun loadSound(key: Int, resourceName: String) {
        // getIdentifier returns 0 when no raw resource has this name, so that key gets no entry
        // and later plays a tone instead.
        val resId = appContext.resources.getIdentifier(resourceName, "raw", appContext.packageName)
        if (resId != 0) {
            // With a null pool the entry is 0, which playSound treats like a missing sample.
            sounds[key] = soundPool?.load(appContext, resId, 1) ?: 0
        }
    }

    /**
     * Plays a sound based on app settings and system mode.
     */
    fun playSound(key: Int, soundEnabled: Boolean) {
        // Silent and vibrate modes suppress both the sample and the fallback tone.
        if (!soundEnabled || audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return

        val soundId = sounds[key] ?: 0
        if (soundId == 0) {
            playFallbackTone(key)
            return
        }

        // Plays at 0.8 volume on both channels, priority 1, with no loop and normal rate.
        soundPool?.play(soundId, 0.8f, 0.8f, 1, 0, 1.0f)
    }

    private fun playFallbackTone(key: Int) {
        // SOUND_NOTIFICATION and any unknown key fall through to TONE_PROP_BEEP.
        val toneType = when (key) {
            SOUND_ITEM_ADDED -> ToneGenerator.TONE_PROP_BEEP
            SOUND_MIC_BEEP -> ToneGenerator.TONE_CDMA_PIP
            SOUND_SUCCESS -> ToneGenerator.TONE_PROP_ACK
            SOUND_ERROR -> ToneGenerator.TONE_PROP_NACK
            SOUND_CHECKOUT -> ToneGenerator.TONE_PROP_PROMPT
            else -> ToneGenerator.TONE_PROP_BEEP
        }
        
        try {
            if (toneGenerator == null) toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            // Each tone lasts 120 ms.
            toneGenerator?.startTone(toneType, 120)
        } catch (e: Exception) {
            Log.e("SoundManager", "Tone error: ${e.message}")
        }
    }

    fun release() {
        soundPool?.release()
        soundPool = null
        toneGenerator?.release()
        toneGenerator = null
        // After this, getInstance creates a fresh manager; a caller still holding this object has
        // null players.
        instance = null
    }

    companion object {
        const val SOUND_ITEM_ADDED = 1
        const val SOUND_MIC_BEEP = 2
        const val SOUND_SUCCESS = 3
        const val SOUND_ERROR = 4
        const val SOUND_CHECKOUT = 5
        const val SOUND_NOTIFICATION = 6

        @Volatile
        private var instance: SoundManager? = null

        fun getInstance(context: Context): SoundManager {
            // The first read takes no lock; the second read under the lock ensures only one
            // instance is created, and @Volatile makes the write visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: SoundManager(context).also { instance = it }
            }
        }
    }
}
