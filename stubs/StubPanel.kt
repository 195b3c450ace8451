// Stand-in for the station's web panel (its JSON API at /api/index.php?r=ROUTE, and uploaded images)
// and its stream server (/listen/NAME, with ICY metadata), which can't be had here. Its data live in
// memory, loaded from a JSON data file in which "{base}" stands for this server's address.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubPanel(dataFile: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"
    private val data = JSONObject(dataFile.readText().replace("{base}", base))
    /** Each stream's name and current title. */
    val streams: JSONObject = data.getJSONObject("streams")
    private val tokens = mutableSetOf<String>()
    private val images = mutableMapOf<String, ByteArray>()
    private var nextId = 1000
    private val metaint = 4096

    private class Refused(val code: Int, message: String) : Exception(message)

    init {
        server.createContext("/api/index.php") { ex ->
            val (code, json) = try {
                200 to JSONObject().put("ok", true).put("data", answer(ex))
            } catch (e: Refused) {
                e.code to JSONObject().put("ok", false).put("error", e.message)
            }
            send(ex, code, json.toString().toByteArray())
        }
        server.createContext("/uploads/") { ex ->
            val image = images[ex.requestURI.path.substringAfterLast('/')]
            send(ex, if (image == null) 404 else 200, image ?: ByteArray(0))
        }
        server.createContext("/listen/") { ex -> stream(ex) }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun list(name: String) = data.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Synchronized
    private fun answer(ex: HttpExchange): Any {
        val route = ex.requestURI.query.orEmpty().substringAfter("r=")
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
        val admin = data.getJSONObject("admin")
        if (route == "login") {
            if (body.optString("username") != admin.getString("username") || body.optString("password") != admin.getString("password")) {
                throw Refused(401, "Usuario o contraseña incorrectos")
            }
            val token = UUID.randomUUID().toString().also { tokens += it }
            return JSONObject().put("token", token).put("username", admin.getString("username"))
        }
        if (route !in setOf("config", "stations", "news", "schedule") && ex.requestHeaders.getFirst("X-Auth-Token") !in tokens) {
            throw Refused(401, "No autorizado")
        }
        return when (route) {
            "config" -> data.getJSONObject("config")
            "stations" -> JSONArray(list("stations").filter { it.optBoolean("active", true) }.sortedBy { it.optInt("sort_order") })
            "news" -> JSONArray(list("news").filter { it.optBoolean("published", true) }.sortedByDescending { it.optString("published_at") })
            "schedule" -> data.getJSONArray("schedule")
            "stations_admin" -> data.getJSONArray("stations")
            "news_admin" -> data.getJSONArray("news")
            "station_save" -> save("stations", body)
            "news_save" -> save("news", body)
            "schedule_save" -> save("schedule", body)
            "station_delete" -> delete("stations", body.getInt("id"))
            "news_delete" -> delete("news", body.getInt("id"))
            "schedule_delete" -> delete("schedule", body.getInt("id"))
            "upload_image" -> {
                val name = UUID.randomUUID().toString()
                images[name] = Base64.getDecoder().decode(body.getString("data"))
                JSONObject().put("image_url", "$base/uploads/$name")
            }
            else -> throw Refused(404, "Ruta desconocida: $route")
        }
    }

    /** Id 0 creates the item with a new id; another id updates that item. */
    private fun save(name: String, item: JSONObject): JSONObject {
        val old = list(name).find { it.getInt("id") == item.getInt("id") } ?: item.put("id", nextId++).also {
            if (name == "news") it.put("published_at", LocalDateTime.now().withNano(0).toString().replace('T', ' '))
            data.getJSONArray(name).put(it)
        }
        for (key in item.keys()) old.put(key, item.get(key))
        return old
    }

    private fun delete(name: String, id: Int): JSONObject {
        data.put(name, JSONArray(list(name).filter { it.getInt("id") != id }))
        return JSONObject().put("id", id)
    }

    /** Silent audio bytes without end; asked with Icy-MetaData: 1, the title after every [metaint] bytes. */
    private fun stream(ex: HttpExchange) {
        val name = ex.requestURI.path.substringAfterLast('/')
        if (!streams.has(name)) return send(ex, 404, ByteArray(0))
        val icy = ex.requestHeaders.getFirst("Icy-MetaData") == "1"
        if (icy) ex.responseHeaders.add("icy-metaint", metaint.toString())
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                while (true) {
                    out.write(ByteArray(metaint))
                    if (icy) {
                        val meta = "StreamTitle='${streams.getString(name)}';".toByteArray()
                        val blocks = (meta.size + 15) / 16
                        out.write(blocks)
                        out.write(meta.copyOf(blocks * 16))
                    }
                    out.flush()
                    Thread.sleep(200)
                }
            }
        } catch (_: IOException) {
            // the listener went away
        }
    }
}
