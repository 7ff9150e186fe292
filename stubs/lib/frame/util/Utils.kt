// Stand-in for lib.frame, its maker's own, which no registry serves.
package lib.frame.util

import android.content.Context
import android.os.Build
import android.util.Log

object AppUtil {
  fun getVersionCode(context: Context) = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}

object DeviceUtil {
  fun getSystemVersion(): String = Build.VERSION.RELEASE
}

object LogUtil {
  fun log(tag: String, msg: String) = Log.i(tag, msg)
}

class SpUtil private constructor(context: Context) {
  private val sp = context.getSharedPreferences("sp", Context.MODE_PRIVATE)

  fun getLong(key: String, def: Long) = sp.getLong(key, def)
  fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
  fun getBoolean(key: String, def: Boolean) = sp.getBoolean(key, def)
  fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
  fun getString(key: String, def: String) = sp.getString(key, def)
  fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

  companion object {
    fun getInstance(context: Context) = SpUtil(context)
  }
}
