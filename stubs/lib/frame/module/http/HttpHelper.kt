// Stand-in for lib.frame, its maker's own, which no registry serves.
package lib.frame.module.http

import android.os.*
import org.json.JSONObject
import java.net.*

class HttpResult<T>(val results: T?) {
  companion object {
    fun <T> getResults(result: HttpResult<T>?) = result?.results
  }
}

class HttpHelper(private val callBack: HttpCallBack) {
  interface HttpCallBack {
    fun <T> onHttpCallBack(resultType: Int, reqId: Int, resContent: String?, reqObject: Any?, result: HttpResult<T>?)
  }

  fun <T> request(reqId: Int, url: String, params: Map<String, String>?, parse: (JSONObject) -> T) = Thread {
    var result: HttpResult<T>? = null
    val content = try {
      val conn = URL(url).openConnection()
      if (params != null) conn.apply { doOutput = true }.getOutputStream().use { it.write(params.map { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.joinToString("&").toByteArray()) }
      conn.getInputStream().bufferedReader().use { it.readText() }.also { result = HttpResult(parse(JSONObject(it))) }
    } catch (e: Exception) {
      e.toString()
    }
    Handler(Looper.getMainLooper()).post { callBack.onHttpCallBack(if (result == null) 0 else 1, reqId, content, params, result) }
  }.start()
}
