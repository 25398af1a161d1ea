// Stand-in for the groupware (GW) server, which can't be had: a plain JDK HttpServer on this
// machine that the app reaches under its own domain names (gw.example.com for the gateway,
// m.example.com for the mobile web, and the privacy page's www.vendor.example). routeThisJvm()
// points the JVM's HTTP proxy settings at it, so the app keeps a domain name and no address is
// written into the app's settings; any other host is refused as an unreachable server is.
// Endpoints are registered by path; each area adds its own in its own file (a GwModule).
package stubs.gw

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

/** One endpoint: computes the reply from the request and the server's state. */
fun interface GwHandler {
    fun handle(request: GwRequest): GwReply
}

/** A set of endpoints one area adds (install registers them with server.handle). */
interface GwModule {
    fun install(server: GwStandIn)
}

class GwRequest(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val form: Map<String, String>,
    /** The body as received, for the parts that are no text (a multipart upload's file). */
    val bytes: ByteArray,
    val headers: Map<String, List<String>>,
    val cookies: Map<String, String>,
) {
    /** The body as UTF-8 text. */
    val body: String get() = bytes.toString(StandardCharsets.UTF_8)

    /** A value from the query string or, failing that, the form body. */
    fun param(name: String): String? = query[name] ?: form[name]
}

class GwReply(val status: Int, val contentType: String, val body: ByteArray) {
    val headers = ArrayList<Pair<String, String>>()

    fun header(name: String, value: String): GwReply {
        headers.add(name to value)
        return this
    }

    companion object {
        fun json(value: Any, status: Int = 200) =
            GwReply(status, "application/json; charset=utf-8", value.toString().toByteArray(StandardCharsets.UTF_8))

        fun html(text: String, status: Int = 200) =
            GwReply(status, "text/html; charset=utf-8", text.toByteArray(StandardCharsets.UTF_8))

        fun bytes(data: ByteArray, contentType: String) = GwReply(200, contentType, data)

        fun notFound(path: String) = html("<html><body>Not found: $path</body></html>", 404)
    }
}

class GwStandIn(
    val domain: String = DEFAULT_DOMAIN,
    val mobileDomain: String = DEFAULT_MOBILE_DOMAIN,
) {
    val state = GwState(this)
    private val handlers = LinkedHashMap<String, GwHandler>()
    private val prefixHandlers = LinkedHashMap<String, GwHandler>()
    private var server: HttpServer? = null
    private val savedProps = HashMap<String, String?>()

    /** Requests seen, oldest first ("METHOD host/path"). */
    val requestLog: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val port: Int
        get() = server?.address?.port ?: -1

    init {
        GatewayEndpoints.install(this)
    }

    /** Registers (or replaces) the handler of an exact path. */
    fun handle(path: String, handler: GwHandler) {
        handlers[path] = handler
    }

    /** Registers the handler of every path under a prefix (exact paths win). */
    fun handlePrefix(prefix: String, handler: GwHandler) {
        prefixHandlers[prefix] = handler
    }

    fun install(vararg modules: GwModule): GwStandIn {
        modules.forEach { it.install(this) }
        return this
    }

    fun start(): GwStandIn {
        val httpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        httpServer.createContext("/") { exchange -> serve(exchange) }
        httpServer.executor = Executors.newCachedThreadPool()
        httpServer.start()
        server = httpServer
        return this
    }

    /**
     * Sends this JVM's plain-HTTP traffic (OkHttp's default client and URLConnection both follow
     * the proxy settings) to the stand-in, which answers proxy-form requests for its own hosts. HTTPS
     * reaches it as a proxy tunnel, which it refuses (it speaks plain HTTP): no run goes out.
     */
    fun routeThisJvm(): GwStandIn {
        for (key in listOf("http.proxyHost", "http.proxyPort", "http.nonProxyHosts", "https.proxyHost", "https.proxyPort")) {
            savedProps[key] = System.getProperty(key)
        }
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "localhost")
            System.setProperty("$scheme.proxyPort", port.toString())
        }
        System.setProperty("http.nonProxyHosts", "")
        return this
    }

    fun stop() {
        for ((key, value) in savedProps) {
            if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        }
        savedProps.clear()
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val request = readRequest(exchange)
            requestLog.add("${request.method} ${request.host}${request.path}")
            // a host not its own gets no answer: the connection closes, as with a server that can't be reached
            if (request.host !in setOf(domain, mobileDomain, PRIVACY_HOST)) return
            val handler = handlers[request.path]
                ?: prefixHandlers.entries.firstOrNull { request.path.startsWith(it.key) }?.value
            val reply = try {
                handler?.handle(request) ?: GwReply.notFound(request.path)
            } catch (e: Exception) {
                GwReply.html("<html><body>${e}</body></html>", 500)
            }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    private fun readRequest(exchange: HttpExchange): GwRequest {
        val uri = exchange.requestURI
        val host = (uri.host ?: exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val bytes = exchange.requestBody.readBytes()
        val body = bytes.toString(StandardCharsets.UTF_8)
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val form = if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(body) else emptyMap()
        val cookies = LinkedHashMap<String, String>()
        exchange.requestHeaders["Cookie"]?.forEach { line ->
            line.split(';').map { it.trim() }.filter { it.contains('=') }.forEach {
                cookies[it.substringBefore('=')] = it.substringAfter('=')
            }
        }
        return GwRequest(
            exchange.requestMethod, host, uri.path ?: "/", parseForm(uri.rawQuery ?: ""), form, bytes,
            exchange.requestHeaders.toMap(), cookies,
        )
    }

    companion object {
        const val DEFAULT_DOMAIN = "gw.example.com"
        const val DEFAULT_MOBILE_DOMAIN = "m.example.com"
        const val PRIVACY_HOST = "www.vendor.example"

        fun parseForm(text: String): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            if (text.isEmpty()) return map
            for (pair in text.split('&')) {
                if (pair.isEmpty()) continue
                val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
                val value = if (pair.contains('=')) URLDecoder.decode(pair.substringAfter('='), "UTF-8") else ""
                map[key] = value
            }
            return map
        }
    }
}
