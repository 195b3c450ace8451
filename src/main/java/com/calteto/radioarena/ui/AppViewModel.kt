/*
 * Keeps the panel's config, stations, news and schedule as Compose state, plus the selected
 * station and one RadioPlayer. The data loads when the ViewModel is created and again on every
 * refresh. The per-station lists are filtered from the selection, and the player is released when
 * the ViewModel is cleared.
 */
package com.calteto.radioarena.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calteto.radioarena.data.Api
import com.calteto.radioarena.data.NewsItem
import com.calteto.radioarena.data.RadioConfig
import com.calteto.radioarena.data.ScheduleItem
import com.calteto.radioarena.data.Station
import java.io.IOException
import kotlinx.coroutines.launch

/** The panel's data, the selected station and the shared player, as Compose state. */
class AppViewModel : ViewModel() {
    val player = RadioPlayer()
    var config by mutableStateOf(RadioConfig()); private set
    var stations by mutableStateOf(emptyList<Station>()); private set
    var news by mutableStateOf(emptyList<NewsItem>()); private set
    var schedule by mutableStateOf(emptyList<ScheduleItem>()); private set
    var selectedStation by mutableStateOf<Station?>(null); private set
    var refreshing by mutableStateOf(false); private set

    /**
     * Filtered on each read instead of stored, so they follow both refresh and select.
     */
    val stationNews get() = news.filter { it.stationId == selectedStation?.id }
    val stationSchedule get() = schedule.filter { it.stationId == selectedStation?.id }

    init { refresh() }

    /** Reloads everything; a failed load keeps what is shown. */
    fun refresh() {
        viewModelScope.launch {
            refreshing = true
            try {
                val c = Api.getConfig()
                val st = Api.getStations()
                val n = Api.getNews()
                val sc = Api.getSchedule()
                // Assigned only once all four calls have returned, so an IOException partway
                // through leaves the previous data in place.
                config = c; stations = st; news = n; schedule = sc
                // Keeps the same station if its id survives the refresh, else takes the first
                // station, or null when there are none.
                selectedStation = st.find { it.id == selectedStation?.id } ?: st.firstOrNull()
            } catch (_: IOException) {
            } finally {
                refreshing = false
            }
        }
    }

    fun select(station: Station) { selectedStation = station }

    fun togglePlayback() {
        val s = selectedStation ?: return
        // Stops only when the player is on the selected station. On another station, play
        // switches, because play stops first. A station with a blank streamUrl plays the config's
        // stream.
        if (player.playingStationId == s.id && player.isActive()) player.stop()
        else player.play(s.id, s.streamUrl.ifBlank { config.streamUrl })
    }

    override fun onCleared() = player.release()
}
