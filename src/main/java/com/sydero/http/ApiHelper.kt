/*
 * Builds the app's two server calls on one base address. Each passes reqId and a JSON parser to
 * HttpHelper.request, and the caller's onHttpCallBack handles the result.
 */
package com.sydero.http

import com.sydero.bean.VersionInfo
import lib.frame.module.http.HttpHelper

object ApiHelper {
  /** The setting that points the app at its server. */
  var server = "http://localhost:8089/"

  fun checkVersion(reqId: Int, httpHelper: HttpHelper) =
    httpHelper.request(reqId, server + "version", null) { VersionInfo(it.getInt("versionCode"), it.getString("downloadUrl"), it.optString("log")) }

  fun login(reqId: Int, httpHelper: HttpHelper, account: String, password: String) =
    httpHelper.request(reqId, server + "login", mapOf("account" to account, "password" to password)) { it.getString("account") }
}
