/*
 * Wraps one MediaPlayer and exposes its state as Compose state. play calls stop to reset it,
 * prepares the URL asynchronously, and starts a daemon thread that opens its own connection to the
 * URL only to read ICY titles. Errors from the listener or from setup go to fail, which stops and
 * sets a message. A session counter, bumped by play, stop and release, ends the title threads of
 * earlier plays and drops their late titles.
 */
package com.calteto.radioarena.ui

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The one player shared by all stations, with its state for the screen. */
class RadioPlayer {
    val mediaPlayer = MediaPlayer()
    var playingStationId by mutableStateOf<Int?>(null); private set
    var isPlaying by mutableStateOf(false); private set
    var nowTitle by mutableStateOf(""); private set
    var errorMessage by mutableStateOf<String?>(null); private set
    private val main = Handler(Looper.getMainLooper())
    // Bumped on every play and stop, so a title reader of an older play ends.
    @Volatile private var session = 0

    init {
        mediaPlayer.setOnPreparedListener { it.start(); isPlaying = true }
        // Returning true marks the error as handled, so MediaPlayer calls no completion listener
        // after it.
        mediaPlayer.setOnErrorListener { _, _, _ -> fail(); true }
    }

    /** On a station: preparing or playing. */
    fun isActive() = playingStationId != null

    fun play(stationId: Int, url: String) {
        stop()
        errorMessage = null
        playingStationId = stationId
        try {
            mediaPlayer.setDataSource(url)
            mediaPlayer.prepareAsync()
            // Gets the session value after stop's bump, so this reader lives until the next play,
            // stop or release.
            readTitles(url, session)
        } catch (_: Exception) {
            fail()
        }
    }

    fun stop() {
        session++
        mediaPlayer.reset()
        playingStationId = null
        isPlaying = false
        nowTitle = ""
    }

    fun release() {
        session++
        mediaPlayer.release()
    }

    private fun fail() {
        stop()
        errorMessage = "No se pudo reproducir la emisora."
    }

    /** Reads StreamTitle from the stream's ICY metadata, sent every icy-metaint bytes. */
    private fun readTitles(url: String, id: Int) = thread(isDaemon = true) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.setRequestProperty("Icy-MetaData", "1")
            // This is 0 when the server sends no metaint, which skips the loop and ends the
            // thread.
            val metaint = conn.getHeaderFieldInt("icy-metaint", 0)
            val input = DataInputStream(conn.inputStream.buffered())
            val audio = ByteArray(metaint)
            while (metaint > 0 && session == id) {
                input.readFully(audio)
                // The length byte counts 16-byte blocks: 3 means 48 bytes, and 0 means an empty
                // block with no title.
                val meta = ByteArray(input.readUnsignedByte() * 16).also { input.readFully(it) }
                // The title is posted to the main thread, and the session is checked again there,
                // since a stop can land between reading and posting.
                Regex("StreamTitle='(.*?)';").find(String(meta, Charsets.UTF_8))?.let { m ->
                    main.post { if (session == id) nowTitle = m.groupValues[1] }
                }
            }
        } catch (_: Exception) {
        } finally {
            conn.disconnect()
        }
    }
}
