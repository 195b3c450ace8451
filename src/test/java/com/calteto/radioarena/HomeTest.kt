/*
 * Drives MainActivity through Screen against a fresh StubPanel under Robolectric. It reads texts
 * from the Compose semantics tree and clicks by text. The tests cover what home shows for the
 * selected station and chip switching. They check that a refresh shows panel edits and a later
 * failed refresh keeps them. They also cover the news and schedule screens with back, the chat
 * link, playback start, switch and stop, and a station whose stream the stub cannot serve.
 */
package com.calteto.radioarena

import com.calteto.radioarena.data.Api
import com.calteto.radioarena.data.NewsItem
import com.calteto.radioarena.data.ScheduleItem
import com.calteto.radioarena.data.Station
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val screen = Screen(File("src/test/resources/test-panel.json"))
    /**
     * Lazy, so only tests that edit the panel sign in, and only after Screen has pointed Api at
     * its panel.
     */
    private val token by lazy { runBlocking { Api.login("admin", "secreta").first } }

    @After
    fun close() = screen.close()

    private fun shows(vararg texts: String) = screen.texts().containsAll(texts.toList())

    @Test
    fun homeShowsTheSelectedStationAndChipsSwitchIt() {
        assertTrue(shows("Uno FM", "La primera", "Noticia cuatro", "Noticia tres", "Noticia dos"))
        assertFalse(shows("Noticia uno") || shows("Oculta") || shows("Ahora en el aire"))
        screen.click("Dos TV")
        assertTrue(shows("TRANSMISIÓN DE VIDEO", "No hay noticias por ahora.") && !shows("La primera"))
    }

    @Test
    fun refreshShowsPanelChangesAndTheProgramOnAir() {
        val now = ZonedDateTime.now(ZoneId.of("America/Argentina/Buenos_Aires"))
        runBlocking {
            Api.saveNews(token, NewsItem(stationId = 1, title = "Última hora"))
            val hour = "%02d:00"
            // Id 0 makes the panel create a one-hour slot today from the current hour, so it is on
            // air now. With % 24, a 23:00 start ends at 00:00, which currentProgram treats as
            // running past midnight.
            Api.saveSchedule(token, ScheduleItem(0, 1, now.dayOfWeek.value, hour.format(now.hour), hour.format((now.hour + 1) % 24), "Al aire"))
        }
        screen.vm.refresh()
        screen.waitFor { shows("Última hora", "Ahora en el aire", "Al aire", "EN VIVO") }
        assertFalse(shows("Noticia dos"))
        // An address with no API makes the next refresh fail, and the data already shown must
        // stay.
        Api.apiUrl = "${screen.panel.base}/no-panel"
        screen.vm.refresh()
        // Waits on the refreshing flag because a failed refresh changes nothing visible to wait
        // for.
        screen.waitFor { !screen.vm.refreshing }
        assertTrue(shows("Última hora", "Al aire"))
    }

    @Test
    fun screensOpenAndBackReturnsHome() {
        screen.click("Ver todas")
        assertTrue(shows("Noticias", "Noticia uno", "Noticia cuatro"))
        screen.click("Noticia uno")
        assertTrue(shows("Texto uno"))
        screen.back()
        screen.click("Dos TV")
        screen.click("Ver programación completa")
        val texts = screen.texts()
        assertTrue(texts.indexOf("Lunes") in 0 until texts.indexOf("Mañana TV") && texts.indexOf("Viernes") < texts.indexOf("Noticiero TV"))
        screen.back()
        assertTrue(shows("Ver todas"))
        screen.click("Chat")
        assertEquals("https://wa.me/5491155550000", shadowOf(screen.activity).nextStartedActivity.dataString)
    }

    @Test
    fun playerPlaysStopsAndFollowsTheSelectedStation() {
        screen.click("PLAY")
        assertTrue(shows("CONECTANDO...", "STOP"))
        // Uno FM has no stream of its own: the config's stream plays, with its ICY title.
        screen.waitFor { shows("EN VIVO", "Tema Uno") }
        screen.click("Dos TV")
        // Selecting another station does not stop playback; the button reads PLAY because the
        // player is still on station 1.
        assertTrue(shows("TRANSMISIÓN DE VIDEO", "PLAY") && screen.vm.player.playingStationId == 1)
        screen.click("PLAY")
        screen.waitFor { shows("EN VIVO", "Noticiero") }
        screen.click("STOP")
        assertTrue(shows("TRANSMISIÓN DE VIDEO", "Dos TV") && !screen.vm.player.isActive())
    }

    @Test
    fun failingStreamShowsTheError() {
        runBlocking { Api.saveStation(token, Station(name = "Muda", streamUrl = "${screen.panel.base}/listen/muda", sortOrder = 3)) }
        screen.vm.refresh()
        screen.waitFor { shows("Muda") }
        screen.click("Muda")
        screen.click("PLAY")
        // Checked right after the click, so the error must appear within play and the idle that
        // click runs.
        assertTrue(shows("No se pudo reproducir la emisora.", "PLAY"))
    }
}
