// Stand-in for the app's account server, which can't be had here: a JDK HttpServer on 127.0.0.1
// serving stubs/library.json (profiles, library, artwork, playback URLs and HLS playlists made
// from each item's renditions and duration) and keeping progress sync in memory.
package com.privotor.alpha.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class AccountServer(port: Int, private val data: JSONObject = JSONObject(File("stubs/library.json").readText())) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** Per "profile/entityId": the server's version and value of that progress entity. */
    private val versions = HashMap<String, Pair<Long, Any>>()
    /** Per profile: every accepted operation as a change, in order; a cursor is an index into it. */
    private val logs = HashMap<String, MutableList<JSONObject>>()

    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try { route(exchange) } catch (e: Exception) { send(exchange, 500, "text/plain", e.toString().toByteArray()) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun items() = data.getJSONArray("items").let { array -> List(array.length()) { array.getJSONObject(it) } }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val parts = path.split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val item = items().firstOrNull { parts.size > 4 && it.getString("source_id") == parts[parts.size - 3] && it.getString("id") == parts[parts.size - 2] }
        when {
            path == "/v1/profiles" -> json(exchange, JSONObject().put("profiles", data.getJSONArray("profiles")))
            path == "/v1/library" -> json(exchange, library())
            path == "/v1/sync" && exchange.requestMethod == "POST" -> json(exchange, push(JSONObject(exchange.requestBody.reader().readText())))
            path == "/v1/sync" -> json(exchange, pull(query["profileId"].orEmpty(), query["cursor"]?.toIntOrNull() ?: 0, query["limit"]?.toIntOrNull() ?: 100))
            item == null -> send(exchange, 404, "text/plain", "not found".toByteArray())
            path.endsWith("/playback") -> json(exchange, JSONObject().put("url", "$address/hls/${parts[3]}/${parts[4]}/master.m3u8"))
            path.endsWith("/artwork") -> send(exchange, 200, "image/png", artwork(item.getString("id")))
            path.endsWith("/master.m3u8") -> send(exchange, 200, "application/vnd.apple.mpegurl", master(item).toByteArray())
            path.endsWith("/media.m3u8") -> send(exchange, 200, "application/vnd.apple.mpegurl", media(item).toByteArray())
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    /** Items get their artwork URL; programmes get times relative to now, so that one airs now and one next. */
    private fun library(): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val items = items().map { item ->
            JSONObject(item.toString()).apply {
                if (optBoolean("has_artwork")) put("artwork", "$address/v1/channels/${getString("source_id")}/${getString("id")}/artwork")
            }
        }
        val programmes = data.getJSONArray("programmes").let { array -> List(array.length()) { array.getJSONObject(it) } }.map {
            JSONObject().put("source_id", it.getString("source_id")).put("channel_id", it.getString("channel_id")).put("title", it.getString("title"))
                .put("starts_at", Instant.ofEpochSecond(now + it.getLong("start") * 60).toString())
                .put("ends_at", Instant.ofEpochSecond(now + it.getLong("end") * 60).toString())
        }
        return JSONObject().put("sources", data.getJSONArray("sources")).put("items", JSONArray(items)).put("programmes", JSONArray(programmes))
    }

    private fun master(item: JSONObject): String {
        val lines = mutableListOf("#EXTM3U")
        val renditions = item.getJSONArray("renditions")
        for (index in 0 until renditions.length()) {
            val rendition = renditions.getJSONObject(index)
            val audio = rendition.getString("type") == "AUDIO"
            val attributes = mutableListOf("TYPE=${rendition.getString("type")}", "GROUP-ID=\"${if (audio) "audio" else "subs"}\"",
                "LANGUAGE=\"${rendition.getString("language")}\"", "NAME=\"${rendition.getString("name")}\"",
                "DEFAULT=${if (rendition.optBoolean("default")) "YES" else "NO"}", "AUTOSELECT=YES")
            if (!audio) attributes += "FORCED=${if (rendition.optBoolean("forced")) "YES" else "NO"}"
            if (rendition.has("channels")) attributes += "CHANNELS=\"${rendition.getString("channels")}\""
            if (rendition.has("characteristics")) attributes += "CHARACTERISTICS=\"${rendition.getString("characteristics")}\""
            lines += "#EXT-X-MEDIA:" + attributes.joinToString(",") + ",URI=\"media.m3u8\""
        }
        lines += "#EXT-X-STREAM-INF:BANDWIDTH=3000000,AUDIO=\"audio\",SUBTITLES=\"subs\""
        lines += "media.m3u8"
        return lines.joinToString("\n", postfix = "\n")
    }

    /** Ten-second segments summing to the item's duration; only what is not live ends. */
    private fun media(item: JSONObject): String {
        val lines = mutableListOf("#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:10", "#EXT-X-MEDIA-SEQUENCE:0")
        var left = item.getLong("duration")
        var segment = 0
        while (left > 0) {
            lines += "#EXTINF:${minOf(left, 10L)}.0,"; lines += "segment${segment++}.ts"; left -= 10
        }
        if (item.getString("kind") != "live") lines += "#EXT-X-ENDLIST"
        return lines.joinToString("\n", postfix = "\n")
    }

    private fun artwork(id: String): ByteArray {
        val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val color = id.take(6).toInt(16)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Accepts an operation whose baseVersion is the server's version (0 when none), raising it by one; any other is a conflict. */
    @Synchronized private fun push(body: JSONObject): JSONObject {
        val accepted = JSONArray()
        val conflicts = JSONArray()
        val operations = body.getJSONArray("operations")
        for (index in 0 until operations.length()) {
            val operation = operations.getJSONObject(index)
            val profile = operation.getString("profileId")
            val key = "$profile/${operation.getString("entityId")}"
            val (version, value) = versions[key] ?: (0L to JSONObject.NULL)
            if (operation.getLong("baseVersion") != version) {
                conflicts.put(JSONObject().put("operationId", operation.getString("operationId"))
                    .put("current", JSONObject().put("version", version).put("value", value)))
                continue
            }
            val deleted = operation.getBoolean("deleted")
            val next = if (deleted) JSONObject.NULL else operation.get("value")
            versions[key] = version + 1 to next
            logs.getOrPut(profile) { mutableListOf() }.add(JSONObject().put("profileId", profile).put("entity", "progress")
                .put("entityId", operation.getString("entityId")).put("version", version + 1).put("deleted", deleted).put("value", next))
            accepted.put(operation.getString("operationId"))
        }
        return JSONObject().put("accepted", accepted).put("conflicts", conflicts)
    }

    @Synchronized private fun pull(profile: String, cursor: Int, limit: Int): JSONObject {
        val log = logs[profile].orEmpty()
        val page = log.drop(cursor).take(limit)
        return JSONObject().put("changes", JSONArray(page)).put("nextCursor", (cursor + page.size).toString()).put("hasMore", cursor + page.size < log.size)
    }

    private fun json(exchange: HttpExchange, body: JSONObject) = send(exchange, 200, "application/json", body.toString().toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
