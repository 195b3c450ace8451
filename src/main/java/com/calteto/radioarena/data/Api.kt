/*
 * Talks to the panel's JSON API over HTTP. Every request goes through call, which builds the URL
 * from apiUrl plus a route query parameter, optionally sends a JSON body and auth token, and
 * returns the parsed response only when its ok flag is true. The suspend functions run that
 * blocking call on Dispatchers.IO and either map the response's data field into RadioConfig,
 * Station, NewsItem and ScheduleItem values or serialize those types for saves. Admin reads,
 * saves, deletes and uploads take a token; login returns one. apiUrl is mutable shared state that
 * is read again on every call.
 */
package com.calteto.radioarena.data

import android.util.Base64
import com.calteto.radioarena.AppConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {

    /** The panel's API address; tests and the start command point it at the local stub panel. */
    var apiUrl = AppConfig.API_URL

    /**
     * Blocks the calling thread and returns the whole response object. Connection failures surface
     * as IOException. A body that is not valid JSON, or one whose ok flag is missing or false,
     * raises ApiException carrying the HTTP status.
     */
    @Throws(IOException::class)
    fun call(route: String, method: String = "GET", body: JSONObject? = null, token: String? = null): JSONObject {
        // The route is appended as is, so route "news" requests apiUrl followed by ?r=news.
        val url = URL("$apiUrl?r=" + route)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                // The timeouts are in milliseconds: 15 s to connect and 20 s to read.
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("X-Auth-Token", it) }
                // doOutput is set before outputStream is opened, and only when there is a body, so
                // GETs send no payload.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // For status 400 and above the error stream is read so the server's JSON error message
            // can be shown. If that stream is null the text becomes empty, JSON parsing fails, and
            // the caller gets "Respuesta inválida" with the status code.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = try { JSONObject(text) } catch (e: Exception) {
                throw ApiException(code, "Respuesta inválida del servidor ($code)")
            }
            // The status code alone does not decide success: a 200 with {"ok":false,"error":"x"}
            // still throws ApiException(200, "x").
            if (!json.optBoolean("ok", false)) {
                throw ApiException(code, json.optString("error", "Error del servidor"))
            }
            return json
        } finally {
            // Runs on both the return and the throw paths, so no connection is left open.
            conn.disconnect()
        }
    }

    /**
     * Missing fields fall back to the defaults shown, and optString with no default gives an empty
     * string. A blank stream_url falls back to AppConfig.STREAM_URL.
     */
    suspend fun getConfig(): RadioConfig = withContext(Dispatchers.IO) {
        val d = call("config").getJSONObject("data")
        RadioConfig(
            stationName = d.optString("station_name", "Emisora Demo"),
            tagline = d.optString("tagline"),
            streamUrl = d.optString("stream_url").ifBlank { AppConfig.STREAM_URL },
            timezone = d.optString("timezone", "America/Argentina/Buenos_Aires"),
            whatsapp = d.optString("whatsapp"),
            instagram = d.optString("instagram"),
            facebook = d.optString("facebook"),
            website = d.optString("website")
        )
    }

    suspend fun getStations(): List<Station> = withContext(Dispatchers.IO) {
        call("stations").getJSONArray("data").mapObjects { it.toStation() }
    }

    suspend fun getNews(): List<NewsItem> = withContext(Dispatchers.IO) {
        call("news").getJSONArray("data").mapObjects { it.toNews() }
    }

    suspend fun getSchedule(): List<ScheduleItem> = withContext(Dispatchers.IO) {
        call("schedule").getJSONArray("data").mapObjects { it.toSchedule() }
    }

    /**
     * Returns the token paired with the username. If the server omits the username, the one
     * entered is used; a missing token makes getString throw.
     */
    suspend fun login(user: String, pass: String): Pair<String, String> = withContext(Dispatchers.IO) {
        val body = JSONObject().put("username", user).put("password", pass)
        val d = call("login", "POST", body).getJSONObject("data")
        d.getString("token") to d.optString("username", user)
    }

    suspend fun getAdminStations(token: String): List<Station> = withContext(Dispatchers.IO) {
        call("stations_admin", token = token).getJSONArray("data").mapObjects { it.toStation() }
    }

    suspend fun getAdminNews(token: String): List<NewsItem> = withContext(Dispatchers.IO) {
        call("news_admin", token = token).getJSONArray("data").mapObjects { it.toNews() }
    }

    /**
     * Sends every station field; the save and delete functions discard the response data and only
     * propagate errors.
     */
    suspend fun saveStation(token: String, st: Station) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("id", st.id).put("name", st.name).put("tagline", st.tagline)
                .put("type", st.type).put("stream_url", st.streamUrl).put("logo_url", st.logoUrl)
                .put("sort_order", st.sortOrder).put("active", st.active)
            call("station_save", "POST", body, token)
        }
    }

    suspend fun deleteStation(token: String, id: Int) {
        withContext(Dispatchers.IO) {
            call("station_delete", "POST", JSONObject().put("id", id), token)
        }
    }

    suspend fun saveNews(token: String, n: NewsItem) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("id", n.id).put("station_id", n.stationId).put("title", n.title)
                .put("summary", n.summary).put("content", n.content).put("image_url", n.imageUrl)
                .put("published", n.published)
            call("news_save", "POST", body, token)
        }
    }

    suspend fun deleteNews(token: String, id: Int) {
        withContext(Dispatchers.IO) {
            call("news_delete", "POST", JSONObject().put("id", id), token)
        }
    }

    suspend fun saveSchedule(token: String, s: ScheduleItem) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("id", s.id).put("station_id", s.stationId).put("day", s.day)
                .put("start_time", s.startTime).put("end_time", s.endTime).put("program", s.program)
                .put("host", s.host).put("description", s.description).put("image_url", s.imageUrl)
            call("schedule_save", "POST", body, token)
        }
    }

    suspend fun deleteSchedule(token: String, id: Int) {
        withContext(Dispatchers.IO) {
            call("schedule_delete", "POST", JSONObject().put("id", id), token)
        }
    }

    /** Sube una imagen (bytes) y devuelve la URL pública resultante. */
    suspend fun uploadImage(token: String, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        // NO_WRAP keeps the Base64 text free of line breaks, so it fits in a single JSON string
        // value.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val body = JSONObject().put("data", b64)
        call("upload_image", "POST", body, token).getJSONObject("data").getString("image_url")
    }

    // --- mapping ---
    private fun JSONObject.toNews() = NewsItem(
        optInt("id"), optInt("station_id"), optString("title"), optString("summary"),
        optString("content"), optString("image_url"), optString("published_at"),
        optBoolean("published", true)
    )
    /**
     * Arguments are positional and must follow the constructor order. Absent keys become 0, an
     * empty string, type "audio" or active true.
     */
    private fun JSONObject.toStation() = Station(
        optInt("id"), optString("name"), optString("tagline"), optString("type", "audio"),
        optString("stream_url"), optString("logo_url"), optBoolean("active", true), optInt("sort_order")
    )
    /**
     * Absent keys default to day 1 and to "00:00" for both times.
     */
    private fun JSONObject.toSchedule() = ScheduleItem(
        optInt("id"), optInt("station_id"), optInt("day", 1), optString("start_time", "00:00"),
        optString("end_time", "00:00"), optString("program"), optString("host"),
        optString("description"), optString("image_url")
    )

    /**
     * The list is presized to the array length. An element that is not an object makes
     * getJSONObject throw, so the whole list fails rather than skipping that entry.
     */
    private fun <T> JSONArray.mapObjects(f: (JSONObject) -> T): List<T> {
        val out = ArrayList<T>(length())
        for (i in 0 until length()) out.add(f(getJSONObject(i)))
        return out
    }
}
