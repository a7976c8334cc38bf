package com.telravia.digital

import android.media.AudioAttributes
import android.media.MediaPlayer

class AudioPlayerController {
    private var mediaPlayer: MediaPlayer? = null

    fun play(url: String, onComplete: () -> Unit, onError: (String) -> Unit) {
        release()
        val player = MediaPlayer()
        runCatching {
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(url)
                setOnPreparedListener { start() }
                setOnCompletionListener {
                    release()
                    onComplete()
                }
                setOnErrorListener { _, _, _ ->
                    release()
                    onError("Audio playback failed.")
                    true
                }
                prepareAsync()
            }
        }.onSuccess { mediaPlayer = it }
            .onFailure {
                player.release()
                onError(it.message ?: "Audio playback failed.")
            }
    }

    fun release() {
        mediaPlayer?.runCatching { stop() }
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
