/*
 * Compose pieces for the screens: station chips and a play button tied to AppViewModel and
 * RadioPlayer, a SurfaceView handed to a MediaPlayer as its display, cards for news and schedule
 * items, and the on-air lookup. currentProgram is a plain function that returns the first schedule
 * item covering an instant in the config's timezone. rememberCurrentProgram reruns it once a
 * minute inside produceState.
 */
package com.calteto.radioarena.ui

import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.calteto.radioarena.data.NewsItem
import com.calteto.radioarena.data.RadioConfig
import com.calteto.radioarena.data.ScheduleItem
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/** One chip a station, the selected one marked; [scrollable] lets a long row scroll sideways. */
@Composable
fun StationChips(vm: AppViewModel, scrollable: Boolean) {
    val modifier = if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        vm.stations.forEach { s ->
            FilterChip(selected = s.id == vm.selectedStation?.id, onClick = { vm.select(s) }, label = { Text(s.name) })
        }
    }
}

@Composable
fun PlayButton(player: RadioPlayer, size: Dp, active: Boolean, onClick: () -> Unit) {
    // The label depends only on active; the caller decides what counts as active.
    Button(onClick, Modifier.size(size), shape = CircleShape) { Text(if (active) "STOP" else "PLAY") }
}

/** A 16:9 surface that is the player's display while [show] and its surface exists. */
@Composable
fun VideoSurface(mediaPlayer: MediaPlayer, show: Boolean) {
    // rememberUpdatedState lets the holder callback, built once in factory, read the latest show
    // instead of the value it had at creation.
    val showing by rememberUpdatedState(show)
    AndroidView(
        factory = {
            SurfaceView(it).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    // A surface created while hidden is not attached here; update attaches it once
                    // show turns true.
                    override fun surfaceCreated(h: SurfaceHolder) { if (showing) mediaPlayer.setDisplay(h) }
                    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {}
                    // Detaches the display as the surface goes away, so the player keeps no
                    // surface that no longer exists.
                    override fun surfaceDestroyed(h: SurfaceHolder) = mediaPlayer.setDisplay(null)
                })
            }
        },
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        update = { if (it.holder.surface?.isValid == true) mediaPlayer.setDisplay(if (show) it.holder else null) }
    )
}

@Composable
fun NewsCard(item: NewsItem, onClick: () -> Unit) {
    Card(onClick, Modifier.fillMaxWidth()) {
        if (item.imageUrl.isNotBlank()) {
            AsyncImage(item.imageUrl, item.title, Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop)
        }
        Column(Modifier.padding(12.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleMedium)
            if (item.summary.isNotBlank()) Text(item.summary, style = MaterialTheme.typography.bodyMedium)
            Text(item.publishedAt, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun ScheduleCard(item: ScheduleItem, isLive: Boolean = false) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${item.startTime} – ${item.endTime}", style = MaterialTheme.typography.labelMedium)
                if (isLive) {
                    Text(
                        "EN VIVO",
                        Modifier.background(MaterialTheme.colorScheme.error, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp),
                        color = MaterialTheme.colorScheme.onError,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            Text(item.program, style = MaterialTheme.typography.titleMedium)
            if (item.host.isNotBlank()) Text(item.host, style = MaterialTheme.typography.bodyMedium)
            if (item.description.isNotBlank()) Text(item.description, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The programme on air now in the config's timezone, looked up again every minute. */
@Composable
fun rememberCurrentProgram(schedule: List<ScheduleItem>, config: RadioConfig): ScheduleItem? {
    // produceState restarts its block when schedule or config changes, so a refresh gets a fresh
    // lookup at once instead of waiting out the minute. The block is cancelled when the caller
    // leaves composition.
    val program by produceState<ScheduleItem?>(null, schedule, config) {
        while (true) {
            value = currentProgram(schedule, config)
            // The wait counts from the last lookup, not from the clock's minute, so a programme
            // can show as live up to about 60 seconds late.
            delay(60_000)
        }
    }
    return program
}

/** Day 1 is Monday; an end not after the start runs past midnight into the next day. */
fun currentProgram(schedule: List<ScheduleItem>, config: RadioConfig, now: Instant = Instant.now()): ScheduleItem? {
    val time = now.atZone(ZoneId.of(config.timezone))
    // ISO day of week, 1 for Monday to 7 for Sunday, the same numbering as ScheduleItem.day.
    val today = time.dayOfWeek.value
    // Minutes since local midnight, e.g. 13:30 gives 810.
    val minute = time.hour * 60 + time.minute
    // Expects HH:mm text; a value without a colon has no it[1], and non-digits fail in toInt, both
    // throwing.
    fun minutes(hhmm: String) = hhmm.split(':').let { it[0].toInt() * 60 + it[1].toInt() }
    // firstOrNull means that when slots overlap, the earliest in list order wins.
    return schedule.firstOrNull {
        val start = minutes(it.startTime)
        val end = minutes(it.endTime)
        // A same-day slot counts its start but not its end, so 10:00–12:00 covers minutes 600 to
        // 719. Otherwise the slot wraps past midnight: its own day from start on, and the next day
        // before end. day % 7 + 1 turns Sunday 7 into Monday 1, so Sunday 22:00–02:00 is live
        // Monday at 01:30 (90 < 120). An end equal to the start wraps too, covering 24 hours.
        if (end > start) it.day == today && minute >= start && minute < end
        else (it.day == today && minute >= start) || (it.day % 7 + 1 == today && minute < end)
    }
}
