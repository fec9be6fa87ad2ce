// Stand-in for the brand's servers: a small HTTP server on 127.0.0.1 that serves the remote
// config (from a config file, "${server}" in it replaced by this server's URL), the Google login
// API and the APK storage (the files of a folder). Own code, for runs and tests here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class BrandServer(private val configFile: File, private val apkDir: File? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/config/app-config") { exchange ->
            val brand = exchange.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("brandName=") }?.substringAfter('=').orEmpty()
            val response = if (brand.isEmpty()) {
                JSONObject().put("status", JSONObject().put("statusCode", "400").put("statusDesc", "brandName missing"))
            } else {
                val result = JSONObject(configFile.readText().replace("\${server}", url))
                JSONObject().put("status", JSONObject().put("statusCode", "0")).put("result", result)
            }
            send(exchange, 200, response.toString().toByteArray())
        }
        server.createContext("/api/auth/glogin") { exchange ->
            val token = JSONObject(exchange.requestBody.reader().readText()).optString("token")
            val status = JSONObject().put("statusDesc", if (token.isEmpty()) "Invalid token" else "Success")
            if (token.isNotEmpty()) exchange.responseHeaders.add("Authorization", "Bearer ${sessionFor(token)}")
            send(exchange, 200, JSONObject().put("status", status).toString().toByteArray())
        }
        server.createContext("/apk/") { exchange ->
            val file = apkDir?.resolve(exchange.requestURI.path.substringAfter("/apk/"))
            if (file != null && file.isFile) send(exchange, 200, file.readBytes())
            else send(exchange, 404, "Not found".toByteArray())
        }
        server.start()
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)

    companion object {
        /** The session token that the login answers for a posted Google ID token. */
        fun sessionFor(token: String): String = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
    }
}
