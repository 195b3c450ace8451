/*
 * Holds fixed endpoint addresses; RadioConfig takes STREAM_URL as its default stream address.
 */
package com.calteto.radioarena

object AppConfig {
    const val PANEL_URL = "https://panel.station.example/"
    const val API_URL = "https://panel.station.example/api/index.php"
    const val STREAM_URL = "https://stream.station.example/listen/station/stream"
}
