// Stand-in for the update server and the sign-in service, which can't be had.
package server

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.*

object StubServer {
  fun start(dir: File, port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
    createContext("/") { ex ->
      val path = ex.requestURI.path
      val n = dir.list()?.mapNotNull { it.removeSuffix(".apk").toIntOrNull() }?.maxOrNull()
      val params = ex.requestBody.reader().readText().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
      val body = when {
        path == "/version" && n != null -> JSONObject().put("versionCode", n).put("downloadUrl", "http://" + ex.requestHeaders.getFirst("Host") + "/$n.apk")
          .put("log", File(dir, "$n.txt").takeIf { it.exists() }?.readText())
        path.endsWith(".apk") && File(dir, path).isFile -> File(dir, path).readBytes()
        path == "/login" && listOf("account", "password").all { !params[it].isNullOrEmpty() } -> JSONObject().put("account", params["account"])
        else -> null
      }
      val bytes = body as? ByteArray ?: (body ?: "{}").toString().toByteArray()
      ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
      ex.responseBody.use { it.write(bytes) }
    }
    start()
  }
}
