/*
 * Device helpers. They give free and total bytes of a volume, format byte counts, read available
 * and total RAM, check and request storage write access, and download an apk into filesDir before
 * opening the installer.
 */
package com.sydero.util

import android.Manifest
import android.app.*
import android.content.*
import android.content.pm.PackageManager
import android.os.*
import android.support.v4.content.FileProvider
import java.io.File
import java.net.URL
import java.util.Locale
import kotlin.math.pow

object StorageUtil {
  class Info(val free: Long, val total: Long)

  /**
   * Null when external storage is not mounted.
   */
  fun getSdCardInfo() = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) info(Environment.getExternalStorageDirectory()) else null
  fun getSystemStorageInfo() = info(Environment.getDataDirectory())
  private fun info(dir: File) = StatFs(dir.path).let { Info(it.availableBytes, it.totalBytes) }

  fun formatSize(size: Long): String {
    // The unit is the index of the highest set bit divided by 10. For example, 2048 has bit 11, so
    // unit 1 prints "2.00KB", and 30 GiB has bit 34, so unit 3 prints "30.00GB". Values below
    // 1024, including 0 and negatives, print in B.
    val unit = if (size < 1024) 0 else (63 - size.countLeadingZeroBits()) / 10
    return String.format(Locale.US, "%.2f%s", size / 1024.0.pow(unit), "B KB MB GB TB PB EB".split(" ")[unit])
  }
}

object MemoryUtil {
  fun getAvailableMemory(context: Context) = ActivityManager.MemoryInfo().also { context.getSystemService(ActivityManager::class.java).getMemoryInfo(it) }.availMem
  /**
   * MemTotal is given in kB, so only its digits are kept and multiplied by 1024. This throws if no
   * such line exists.
   */
  fun getTotalMemory() = File("/proc/meminfo").useLines { l -> l.first { it.startsWith("MemTotal") }.filter(Char::isDigit).toLong() * 1024 }
}

object PermissionUtil {
  private const val STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE

  fun hasStoragePermission(activity: Activity) = activity.checkSelfPermission(STORAGE) == PackageManager.PERMISSION_GRANTED
  fun requestStoragePermission(activity: Activity) = activity.requestPermissions(arrayOf(STORAGE), 1)
}

class DownloadApkUtil(private val context: Context) {
  var dlg: ProgressDialog? = null

  fun downloadApk(url: String) {
    // The dialog is kept in dlg so that dismissDialog can close it from outside while the download
    // runs.
    dlg = ProgressDialog.show(context, null, url)
    val file = File(context.filesDir, "update.apk")
    Thread {
      // Any exception while opening or copying leaves done false.
      val done = runCatching { URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } } }.isSuccess
      Handler(Looper.getMainLooper()).post {
        dismissDialog()
        // The authority must match a FileProvider the app declares. The installer starts only
        // after a successful download, with read access to the URI granted.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        if (done) context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
      }
    }.start()
  }

  fun dismissDialog() = dlg?.dismiss()
}
