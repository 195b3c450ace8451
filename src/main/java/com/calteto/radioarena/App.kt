/*
 * Draws the whole UI inside one Scaffold and picks its body from a single remembered screen value.
 * Null is home, a NewsItem is that article, and "news" is the full news list. The else branch
 * draws the schedule, so any other value shows it too. HomeScreen and the news list move forward
 * by setting the value, and back resets it to null. Page gives every screen except home a padded,
 * titled LazyColumn.
 */
package com.calteto.radioarena

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.calteto.radioarena.data.NewsItem
import com.calteto.radioarena.ui.AppViewModel
import com.calteto.radioarena.ui.HomeScreen
import com.calteto.radioarena.ui.NewsCard
import com.calteto.radioarena.ui.ScheduleCard
import com.calteto.radioarena.ui.rememberCurrentProgram

/**
 * Indexed by day minus one, so day 1 is Monday, as in currentProgram; a day outside 1 to 7 shows
 * as "Día N" instead.
 */
private val DAYS = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")

/** The app: the home screen and the screens that its callbacks open; back returns home. */
@Composable
fun App() {
    val vm: AppViewModel = viewModel()
    // null is home; else the NewsItem being read, or "news" / "schedule".
    var screen by remember { mutableStateOf<Any?>(null) }
    // Enabled only away from home, so back on the home screen goes on to the activity instead of
    // being consumed here.
    BackHandler(screen != null) { screen = null }
    MaterialTheme {
        Scaffold { padding ->
            val modifier = Modifier.padding(padding)
            when (val s = screen) {
                null -> HomeScreen(vm, { screen = it }, { screen = "news" }, { screen = "schedule" }, modifier)
                is NewsItem -> Page(modifier, s.title) {
                    if (s.imageUrl.isNotBlank()) item {
                        AsyncImage(s.imageUrl, s.title, Modifier.fillMaxWidth().height(200.dp), contentScale = ContentScale.Crop)
                    }
                    item { Text(s.publishedAt, style = MaterialTheme.typography.labelMedium) }
                    item { Text(s.content, style = MaterialTheme.typography.bodyLarge) }
                }
                "news" -> Page(modifier, "Noticias") {
                    // Keying by id keeps each card's list state with its item when a refresh
                    // reorders the news.
                    items(vm.stationNews, key = { it.id }) { n -> NewsCard(n) { screen = n } }
                }
                else -> {
                    val live = rememberCurrentProgram(vm.stationSchedule, vm.config)
                    Page(modifier, "Programación") {
                        // Sorting before groupBy keeps each day's programmes in start order,
                        // because groupBy keeps encounter order; toSortedMap then orders the days.
                        // startTime sorts as text, so 09:00 comes before 10:00 only when hours are
                        // zero-padded.
                        vm.stationSchedule.sortedBy { it.startTime }.groupBy { it.day }.toSortedMap().forEach { (day, list) ->
                            item { Text(DAYS.getOrElse(day - 1) { "Día $day" }, style = MaterialTheme.typography.titleMedium) }
                            items(list) { ScheduleCard(it, isLive = it == live) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Page(modifier: Modifier, title: String, content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text(title, style = MaterialTheme.typography.headlineSmall) }
        content()
    }
}
