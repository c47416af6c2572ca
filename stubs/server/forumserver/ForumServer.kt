// Stand-in for the forum server behind http/ApiService, which is not part of this code and can't be had:
// a small in-memory server on this machine's loopback address, answering in the app's own shapes
// ({status, data, msg}; status 1 success, 3 a missing or expired login). Each endpoint is added with the
// job that calls it; goods, authors, banners and activities come from data.json beside this file.
package forumserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.Executors

class Request(val method: String, val path: List<String>, val query: Map<String, String>, val body: JsonObject,
              val raw: ByteArray, val contentType: String, val user: Account?) {
    fun q(name: String) = query[name]
    fun int(name: String, default: Int = 0) = query[name]?.toIntOrNull()
            ?: body.get(name)?.takeIf { !it.isJsonNull }?.asInt ?: default
    fun str(name: String) = query[name] ?: body.get(name)?.takeIf { !it.isJsonNull }?.asString
    fun page(): List<Int> = listOf(maxOf(int("pageNo", 1), 1), maxOf(int("pageSize", 10), 1))
}

/** A handler's answer: status, data and message, serialised as the app's BaseData. */
class Answer(val status: Int, val data: Any?, val msg: String?)

fun ok(data: Any? = null, msg: String? = "success") = Answer(1, data, msg)
fun fail(msg: String, status: Int = 0, data: Any? = null) = Answer(status, data, msg)
val loginExpired = Answer(3, null, "please log in again")

fun <T> List<T>.page(request: Request): List<T> {
    val (no, size) = request.page()
    return drop((no - 1) * size).take(size)
}

/** A handler answers an [Answer] (JSON), a ByteArray (a file) or null (no such file: HTTP 404). */
class Route(val method: String, val pattern: List<String>, val needsUser: Boolean, val handler: (Request, Map<String, String>) -> Any?)

object ForumServer {
    val gson = Gson()
    var state = ForumState()
    private val routes = ArrayList<Route>()
    private var server: HttpServer? = null
    val log = ArrayList<String>()

    /** Registers `METHOD path/{var}`; a route that needs a user answers 3 without a valid token. */
    fun on(method: String, path: String, needsUser: Boolean = false, handler: (Request, Map<String, String>) -> Any?) {
        routes.add(Route(method, path.split('/'), needsUser, handler))
    }

    val port: Int get() = server!!.address.port

    /** Starts on [port] of the loopback address (0: any free port) and returns the base URL the app is to use. */
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            Endpoints.register(this)
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            http.createContext("/") { exchange -> handle(exchange) }
            http.executor = Executors.newFixedThreadPool(4)
            http.start()
            server = http
        }
        return "http://127.0.0.1:${this.port}/"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        routes.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val uri: URI = exchange.requestURI
        val path = uri.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = (uri.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val body = if (contentType.contains("json") && raw.isNotEmpty())
            JsonParser().parse(String(raw, Charsets.UTF_8)).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
        else JsonObject()
        val user = exchange.requestHeaders.getFirst("token")?.let { state.userByToken(it) }
        val request = Request(exchange.requestMethod, path, query, body, raw, contentType, user)
        var code = 200
        val answer: Any? = synchronized(state) {
            val match = routes.sortedBy { it.pattern.count { p -> p.startsWith("{") } } // literal paths first
                    .firstNotNullOfOrNull { route -> bind(route, request)?.let { route to it } }
            when {
                match == null -> { code = 404; null }
                match.first.needsUser && user == null -> loginExpired
                else -> try { match.first.handler(request, match.second) ?: null.also { code = 404 } } catch (e: Exception) { fail(e.toString()) }
            }
        }
        synchronized(log) { log.add("${request.method} ${path.joinToString("/")} -> $code ${(answer as? Answer)?.status}") }
        val bytes = if (answer is Answer) gson.toJson(mapOf("status" to answer.status, "data" to answer.data, "msg" to answer.msg)).toByteArray()
                    else if (answer is ByteArray) answer else "not found".toByteArray()
        exchange.responseHeaders.add("Content-Type", if (answer is Answer) "application/json; charset=utf-8" else "application/octet-stream")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun bind(route: Route, request: Request): Map<String, String>? {
        if (route.method != request.method || route.pattern.size != request.path.size) return null
        val vars = HashMap<String, String>()
        for ((p, s) in route.pattern.zip(request.path)) {
            if (p.startsWith("{")) vars[p.trim('{', '}')] = s else if (p != s) return null
        }
        return vars
    }
}
