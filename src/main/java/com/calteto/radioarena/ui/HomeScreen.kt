/*
 * Builds the home screen as one pull-to-refresh scrolling list driven by an AppViewModel. The list
 * shows a logo, a station picker, a playback card, the program on air, up to three news items, a
 * schedule link and social-network buttons. All state is read from the view model, its player and
 * its config on each recomposition. User actions go back to the view model (refresh,
 * togglePlayback), to the navigation callbacks passed in, or out of the app through openLink.
 */
package com.calteto.radioarena.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calteto.radioarena.R
import com.calteto.radioarena.data.NewsItem

/** Open a URL in the system browser / installed app (app deep-link when handled). */
private fun openLink(context: Context, url: String) {
    val fixed = if (url.startsWith("http")) url else "https://$url"
    // If no installed app can handle the intent, startActivity throws; the exception is swallowed,
    // so a tap on a bad or unhandled link does nothing instead of crashing the screen.
    try {
        // NEW_TASK lets the activity start even when the given context is not an Activity, which
        // Android otherwise rejects.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(fixed)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {
        // no handler available
    }
}

@Composable
fun HomeScreen(
    vm: AppViewModel,
    onOpenNews: (NewsItem) -> Unit,
    onSeeAllNews: () -> Unit,
    onSeeSchedule: () -> Unit,
    modifier: Modifier = Modifier
) {
    val player = vm.player
    val station = vm.selectedStation
    // Captured here because the click lambdas below run outside composition, where LocalContext
    // cannot be read.
    val context = LocalContext.current
    // Program on air now.
    val current = rememberCurrentProgram(vm.stationSchedule, vm.config)
    // True only when a station is selected, the player's current station id is that station's, and
    // the player reports itself active. The card's label and title combine this with isPlaying to
    // tell a live stream from one still connecting.
    val thisLive = station != null && player.playingStationId == station.id && player.isActive()
    // The whole list is the refresh target, and its indicator shows while vm.refreshing is true.
    PullToRefreshBox(
        isRefreshing = vm.refreshing,
        onRefresh = { vm.refresh() },
        modifier = modifier.fillMaxSize()
    ) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Station logo, or the bundled wide logo when there is none.
        item {
            // A null station or a blank logoUrl both fall back to the bundled wide logo, labelled
            // with the configured station name.
            if (station != null && station.logoUrl.isNotBlank()) {
                AsyncImage(
                    model = station.logoUrl,
                    contentDescription = station.name,
                    modifier = Modifier.fillMaxWidth().height(90.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.logo_wide),
                    contentDescription = vm.config.stationName,
                    modifier = Modifier.fillMaxWidth().height(90.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // Station picker.
        item { StationChips(vm, true) }

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null selected station is treated as stations still loading, so only a
                    // placeholder is shown and no player controls appear.
                    if (station == null) {
                        Text(
                            "Cargando emisoras...",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    } else {
                        // The label is chosen in order: this station live and playing gives "EN
                        // VIVO", live but not yet playing gives "CONECTANDO...", otherwise the
                        // label depends only on isVideo.
                        Text(
                            if (thisLive && player.isPlaying) "EN VIVO"
                            else if (thisLive) "CONECTANDO..."
                            else if (station.isVideo) "TRANSMISIÓN DE VIDEO" else "TRANSMISIÓN EN VIVO",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                        Spacer(Modifier.height(14.dp))

                        // The video surface is added only for video stations. It gets the shared
                        // media player plus thisLive, so it can tell whether this station is the
                        // one playing.
                        if (station.isVideo) {
                            VideoSurface(player.mediaPlayer, thisLive)
                            Spacer(Modifier.height(14.dp))
                        }
                        // The button size is fixed at 88 dp. Toggling is left to the view model,
                        // which decides whether to start or stop.
                        PlayButton(player, 88.dp, thisLive, onClick = { vm.togglePlayback() })
                        Spacer(Modifier.height(14.dp))

                        // Current song if streaming metadata is present, else station name.
                        val nowTitle = player.nowTitle
                        // Stream metadata replaces the station name only while this station is
                        // live and playing, and only if the title is non-blank and differs from
                        // the name. For example, "Song – Artist" shows during playback, but after
                        // a pause, or when the stream reports the station name itself,
                        // station.name is shown.
                        val titleText = if (thisLive && player.isPlaying && nowTitle.isNotBlank() && nowTitle != station.name) {
                            nowTitle
                        } else {
                            station.name
                        }
                        Text(
                            titleText,
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            textAlign = TextAlign.Center
                        )
                        if (station.tagline.isNotBlank()) {
                            Text(
                                station.tagline,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                textAlign = TextAlign.Center
                            )
                        }
                        // An error line appears only when the player holds a non-null message, in
                        // the error colour below the station info.
                        player.errorMessage?.let { err ->
                            Spacer(Modifier.height(8.dp))
                            Text(
                                err,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }

        // Now on air
        current?.let { program ->
            item {
                // This item is emitted only when a current program exists, so the heading never
                // appears without its card.
                Text("Ahora en el aire", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                ScheduleCard(program, isLive = true)
            }
        }

        // Latest news
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Últimas noticias", style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = onSeeAllNews) { Text("Ver todas") }
            }
        }
        // take(3) returns fewer items when the list is shorter, so one or two news cards are shown
        // as they are.
        val latest = vm.stationNews.take(3)
        // An empty news list shows a single placeholder line instead of cards.
        if (vm.stationNews.isEmpty()) {
            item { Text("No hay noticias por ahora.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            // Items are keyed by id, so ids must be unique among these three; LazyColumn fails on
            // duplicate keys.
            items(latest, key = { it.id }) { n -> NewsCard(n) { onOpenNews(n) } }
        }

        // Quick link
        item {
            OutlinedButton(onClick = onSeeSchedule, modifier = Modifier.fillMaxWidth()) { Text("Ver programación completa") }
        }

        // Social networks
        item {
            val cfg = vm.config
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                // Each social button is added only when its config value is non-blank; if all are
                // blank the row is empty.
                if (cfg.whatsapp.isNotBlank()) {
                    TextButton(onClick = {
                        val num = cfg.whatsapp.filter { it.isDigit() }
                        openLink(context, "https://wa.me/$num")
                    }) { Text("Chat", style = MaterialTheme.typography.labelSmall) }
                }
                if (cfg.instagram.isNotBlank()) {
                    // The configured value is passed through openLink, so a bare domain without a
                    // scheme still opens over https.
                    TextButton(onClick = { openLink(context, cfg.instagram) }) {
                        Text("Instagram", style = MaterialTheme.typography.labelSmall)
                    }
                }
                if (cfg.facebook.isNotBlank()) {
                    TextButton(onClick = { openLink(context, cfg.facebook) }) {
                        Text("Facebook", style = MaterialTheme.typography.labelSmall)
                    }
                }
                if (cfg.website.isNotBlank()) {
                    TextButton(onClick = { openLink(context, cfg.website) }) {
                        Text("Web", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
    }
}
