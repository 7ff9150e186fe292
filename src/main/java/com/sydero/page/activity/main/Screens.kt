/*
 * The app's simpler screens. ScanActivity deletes cache files on a worker thread, adds the freed
 * bytes to stored counters, and returns the total as its result. UserLoginActivity sends the typed
 * credentials and stores the returned account on success. Each TextActivity subclass shows one
 * text, computed against the activity, in a scroll view.
 */
package com.sydero.page.activity.main

import android.app.Activity
import android.content.Intent
import android.os.*
import android.provider.Settings
import android.view.View
import android.widget.*
import com.sydero.R
import com.sydero.base.mvvm.BaseMvvmActivity
import com.sydero.http.ApiHelper
import lib.frame.module.http.HttpResult
import lib.frame.module.ui.OnClick
import lib.frame.util.SpUtil
import java.io.File

class ScanActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Thread {
      // listFiles gives null for a missing or unreadable folder, which becomes an empty list.
      val apps = File(Environment.getExternalStorageDirectory(), "Android/data").listFiles() ?: arrayOf()
      // externalCacheDir can be null, and listOfNotNull drops it.
      val dirs = listOfNotNull(cacheDir, externalCacheDir) + apps.map { File(it, "cache") }
      // Only files that were actually deleted count. The length is read first because a deleted
      // file reports 0. For example, 1536 and 512 bytes give 2048.
      val size = dirs.sumOf { dir -> dir.walk().filter(File::isFile).sumOf { val length = it.length(); if (it.delete()) length else 0 } }
      val sp = SpUtil.getInstance(this)
      // Both counters grow by the same amount, and lasttime records when the scan ran.
      sp.putLong("cachesize", sp.getLong("cachesize", 0) + size)
      sp.putLong("cachetotalsize", sp.getLong("cachetotalsize", 0) + size)
      sp.putLong("lasttime", System.currentTimeMillis())
      // The result and finish must run on the UI thread. The caller reads the freed total as the
      // Long extra "size".
      runOnUiThread {
        setResult(RESULT_OK, Intent().putExtra("size", size))
        finish()
      }
    }.start()
  }
}

class UserLoginActivity : BaseMvvmActivity<Any>() {
  override fun initLayoutId() {
    layoutId = R.layout.a_user_login
  }

  override fun initView() {}

  @OnClick(R.id.login)
  override fun onClick(v: View) {
    val account = findViewById<EditText>(R.id.account).text.toString()
    val password = findViewById<EditText>(R.id.password).text.toString()
    if (account.isEmpty() || password.isEmpty()) showToast(R.string.login_empty) else ApiHelper.login(0, getHttpHelper(), account, password)
  }

  override fun <T> onHttpCallBack(resultType: Int, reqId: Int, resContent: String?, reqObject: Any?, result: HttpResult<T>?) {
    // Any resultType other than 1 shows the failure toast and keeps the screen open.
    if (resultType != 1) return showToast(R.string.login_failed)
    SpUtil.getInstance(this).putBoolean("ISLOGIN", true)
    // UserMessageActivity later shows this stored account string.
    SpUtil.getInstance(this).putString("ACCOUNT", HttpResult.getResults(result).toString())
    finish()
  }
}

/**
 * The lambda runs in onCreate as an extension of the activity, so it can use the activity's
 * resources and services.
 */
open class TextActivity(private val text: Activity.() -> CharSequence?) : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(ScrollView(this).apply { addView(TextView(context).also { it.text = text() }) })
  }
}

class AboutActivity : TextActivity({ getString(R.string.app_name) + " " + packageManager.getPackageInfo(packageName, 0).versionName })

/** Apps can no longer read the hardware serial: ANDROID_ID stands for it. */
class SerialNumberActivity : TextActivity({ Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) })

class UserMessageActivity : TextActivity({ SpUtil.getInstance(this).getString("ACCOUNT", "") })

/**
 * One label per installed app, sorted and one per line.
 */
class ProgrammeManagerActivity : TextActivity({ packageManager.getInstalledApplications(0).map { it.loadLabel(packageManager).toString() }.sorted().joinToString("\n") })
