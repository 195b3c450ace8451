/*
 * Runs the Api client against a StubPanel server built from the test data file. One test walks the
 * admin flow: a bad sign-in, then a good one, a station created and deleted, and a draft news item
 * hidden from the public list until published. It then saves and deletes a schedule item and reads
 * back an uploaded image by its URL. The other test checks that a refused token and an address
 * with no API both reach the caller as ApiException.
 */
package com.calteto.radioarena

import com.calteto.radioarena.data.Api
import com.calteto.radioarena.data.ApiException
import com.calteto.radioarena.data.NewsItem
import com.calteto.radioarena.data.ScheduleItem
import com.calteto.radioarena.data.Station
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubPanel

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val panel = StubPanel(File("src/test/resources/test-panel.json"))

    init {
        // Set in init so each test starts on this instance's panel, because a test below repoints
        // it.
        Api.apiUrl = "${panel.base}/api/index.php"
    }

    /**
     * Returns the thrown ApiException so callers can check its code and message.
     */
    private fun refused(call: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { call() } }

    @Test
    fun adminSignsInAndEditsStationsNewsScheduleAndImages() = runBlocking {
        assertEquals(401, refused { Api.login("admin", "mala") }.code)
        val token = Api.login("admin", "secreta").first
        Api.saveStation(token, Station(name = "Tres", sortOrder = 3))
        // Taking the last admin entry relies on the panel appending newly saved items.
        val station = Api.getAdminStations(token).last()
        assertEquals(station, Api.getStations().last())
        Api.deleteStation(token, station.id)
        assertEquals(2, Api.getStations().size)

        Api.saveNews(token, NewsItem(stationId = 1, title = "Borrador", published = false))
        val news = Api.getAdminNews(token).single { it.title == "Borrador" }
        assertFalse(Api.getNews().any { it.id == news.id })
        Api.saveNews(token, news.copy(published = true))
        assertTrue(Api.getNews().any { it.id == news.id })
        Api.deleteNews(token, news.id)
        assertFalse(Api.getAdminNews(token).any { it.id == news.id })

        Api.saveSchedule(token, ScheduleItem(stationId = 1, program = "Madrugada"))
        val program = Api.getSchedule().single { it.program == "Madrugada" }
        Api.deleteSchedule(token, program.id)
        assertFalse(Api.getSchedule().any { it.id == program.id })

        val bytes = byteArrayOf(-119, 80, 78, 71, 0, 1, 2)
        assertArrayEquals(bytes, URL(Api.uploadImage(token, bytes)).readBytes())
    }

    @Test
    fun errorsBecomeApiExceptions() {
        val denied = refused { Api.getAdminNews("no-token") }
        assertEquals(401, denied.code)
        assertEquals("No autorizado", denied.message)
        Api.apiUrl = "${panel.base}/no-panel"
        // No handler serves that path, so the reply is the server's bare 404 instead of API JSON,
        // and the message carries that status.
        assertEquals("Respuesta inválida del servidor (404)", refused { Api.getConfig() }.message)
    }
}
