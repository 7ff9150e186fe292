/*
 * Robolectric tests that drive the real screens against StubServer on a free local port, with
 * faked storage stats, memory, packages, permissions and clock. Each test prepares state before
 * the lazily built home screen exists, then follows the app through clicks, touches, started
 * intents and results. HTTP calls, the scan and the download post back to the main looper, so
 * helpers sleep, idle that looper, and poll until a condition holds.
 */
package com.sydero

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.*
import android.content.Intent
import android.content.pm.*
import android.graphics.Canvas
import android.os.*
import android.provider.Settings
import android.support.v4.widget.DrawerLayout
import android.view.*
import android.widget.*
import com.airbnb.lottie.LottieAnimationView
import com.sydero.http.ApiHelper
import com.sydero.page.activity.main.MainActivity
import com.sydero.ui.dialog.UpdateDialog
import com.sydero.util.MemoryUtil
import lib.frame.util.SpUtil
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import server.StubServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.sydero.page"])
class AppTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sp = SpUtil.getInstance(app)
  /**
   * There is one server per test instance. Tests that restart it reassign this field so that
   * stop() closes the live one.
   */
  private var server = serve()
  /**
   * Lazy, so each test can set preferences, storage and the server before the screen reads them.
   */
  private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
  private val home by lazy { controller.get() }

  init {
    SystemClock.setCurrentTimeMillis(1_800_273_600_000) // a Monday, noon UTC
  }

  @After
  fun stop() = server.stop(0)

  /**
   * Port 0 picks a free port. The stub serves version replies and apks from filesDir.
   */
  private fun serve() = StubServer.start(app.filesDir, 0).also { ApiHelper.server = "http://localhost:" + it.address.port + "/" }
  private fun idle(ms: Long = 300) = Thread.sleep(ms).also { shadowOf(Looper.getMainLooper()).idle() }
  /**
   * Polls up to 301 times about 10 ms apart and fails if done never becomes true.
   */
  private fun until(done: () -> Boolean) = assertTrue((0..300).any { idle(10); done() })
  private fun text(id: Int, a: Activity = home) = a.findViewById<TextView>(id).text.toString()
  private fun shown(a: Activity) = shadowOf(a.window.decorView).innerText()
  private fun touch(action: Int) = home.findViewById<View>(R.id.a_main_scan).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
  /**
   * Optionally clicks, then builds and resumes the activity named by the next intent home started,
   * passing that intent. It fails if nothing was started.
   */
  private fun next(click: Int = 0): Activity {
    if (click != 0) home.findViewById<View>(click).performClick()
    val intent = shadowOf(home).nextStartedActivity
    return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
  }

  /** Also the start command: prints what the home screen shows. */
  @Test
  fun homeScreen() {
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 shl 20, 0, 34 shl 18) // 64 GB, 34 GB free
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = MemoryUtil.getTotalMemory() / 4 })
    sp.putLong("cachesize", 1024)
    sp.putLong("cachetotalsize", 2048)
    val shows = listOf(R.id.sd_percent, R.id.sd_text, R.id.memory_percent, R.id.clean_text).joinToString(" ") { text(it) }
    // 30.00GB is the used space (64 − 34), and 46% is 30/64 with the fraction dropped. The free
    // quarter of memory gives 75% used. Counters stored before the screen existed must not appear.
    assertEquals("46% 30.00GB/64.00GB 75% Cleaned today: 0.00B,this week: 0.00B", shows)
    sp.putLong("cachetotalsize", 2048)
    // A value written after the screen exists does appear in the week text.
    assertEquals("this week: 2.00KB", home.getWeekCleanText())
    println(shown(home))
  }

  @Test
  fun drawerSpaceAndBack() {
    home.findViewById<ViewGroup>(R.id.a_main_actionbar).getChildAt(0).performClick()
    // Advancing the clock and drawing lets the drawer's opening animation finish.
    repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).also { home.window.decorView.draw(Canvas()) } }
    assertTrue(home.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START))
    home.findViewById<View>(R.id.space).performClick()
    assertEquals("click space", ShadowLog.getLogsForTag("MainActivity").last().msg)
    home.onBackPressed()
    assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
    home.onBackPressed()
    assertTrue(shadowOf(home).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
  }

  @Test
  fun drawerScreens() {
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1a1d")
    assertTrue(shown(next(R.id.lt_about)).contains("Sydero 1.0"))
    assertTrue(shown(next(R.id.limite_serial_number)).contains("5e1a1d"))
    // loadLabel returns nonLocalizedLabel when it is set.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "x"; applicationInfo = ApplicationInfo().apply { nonLocalizedLabel = "Notes" } })
    assertTrue(shown(next(R.id.programme_manager)).contains("Notes"))
  }

  @Test
  fun scan() {
    // 1536 bytes in another app's cache plus 512 in this app's cache give the 2.00KB expected
    // later.
    val junk = File(Environment.getExternalStorageDirectory(), "Android/data/x/cache/a").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1536)) }
    File(app.cacheDir, "b").writeBytes(ByteArray(512))
    ShadowBuild.setVersionRelease("7.0")
    // Without the permission, lifting the finger only requests it. Robolectric records that
    // request as a started intent, and nothing else follows.
    touch(MotionEvent.ACTION_UP)
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).nextStartedActivity.action)
    assertNull(shadowOf(home).nextStartedActivity)
    shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
    touch(MotionEvent.ACTION_DOWN)
    assertEquals(3f, home.findViewById<LottieAnimationView>(R.id.a_main_scan).speed)
    touch(MotionEvent.ACTION_UP)
    val scan = next()
    // A result that carries no data must start nothing.
    shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, null)
    assertNull(shadowOf(home).nextStartedActivity)
    until { scan.isFinishing }
    assertFalse(junk.exists() || File(app.cacheDir, "b").exists())
    // Handing back the scan's own result should open the result screen and refresh clean_text.
    shadowOf(home).receiveResult(scan.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
    val result = next()
    assertEquals("2.00KB cleaned", text(R.id.size, result) + " " + text(R.id.tip, result))
    assertEquals("Cleaned today: 2.00KB,this week: 2.00KB", text(R.id.clean_text))
    // A cancelled touch opens a result screen with the stock finished tip.
    touch(MotionEvent.ACTION_CANCEL)
    assertEquals(home.getString(R.string.cleanfinishedtip), text(R.id.tip, next()))
  }

  @Test
  fun update() {
    server.stop(0)
    home.also { idle() }
    server = serve()
    File(app.filesDir, "1.apk").writeBytes(byteArrayOf(1))
    // A server version of 1 must not bring up the update dialog, while version 2 with a change log
    // below must.
    controller.recreate().also { idle() }
    assertNull(ShadowDialog.getLatestDialog())
    File(app.filesDir, "2.apk").writeBytes(byteArrayOf(1, 2, 3))
    File(app.filesDir, "2.txt").writeText("Faster scan")
    val main = controller.recreate().get()
    until { ShadowDialog.getLatestDialog() is UpdateDialog }
    val dialog = ShadowDialog.getLatestDialog() as UpdateDialog
    assertEquals("Faster scan", dialog.findViewById<TextView>(R.id.dlg_update_log).text)
    dialog.getCancelButton().performClick()
    assertFalse(dialog.isShowing)
    dialog.show()
    dialog.getUpdateButton().performClick()
    // Pausing the activity must close the download progress dialog.
    controller.pause()
    assertFalse(main.downloadApkUtil.dlg!!.isShowing)
    until { shadowOf(main).peekNextStartedActivity() != null }
    val install = shadowOf(main).nextStartedActivity
    assertEquals("application/vnd.android.package-archive", install.type)
    // The install URI must read back the served apk's bytes.
    assertEquals(listOf<Byte>(1, 2, 3), app.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())
  }

  @Test
  fun login() {
    server.stop(0)
    val login = next(R.id.user_login)
    login.findViewById<EditText>(R.id.account).setText("ann")
    login.findViewById<View>(R.id.login).performClick()
    idle()
    // Only the account is filled, so this click stops at the empty-field toast.
    assertEquals("Enter account and password", ShadowToast.getTextOfLatestToast())
    login.findViewById<EditText>(R.id.password).setText("secret")
    login.findViewById<View>(R.id.login).performClick()
    // The server is down, so the request fails and the login flag stays unset.
    until { ShadowToast.getTextOfLatestToast() == "Login failed" }
    assertFalse(sp.getBoolean("ISLOGIN", false))
    server = serve()
    login.findViewById<View>(R.id.login).performClick()
    until { login.isFinishing }
    // Once logged in, the same drawer item shows the stored account.
    assertTrue(shown(next(R.id.user_login)).contains("ann"))
  }
}
