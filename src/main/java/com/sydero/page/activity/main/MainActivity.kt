/*
 * Shows the home screen: storage and memory usage gauges, today's and this week's cleaned totals,
 * a scan button, a side drawer and a version-update prompt. initView reads storage and memory
 * figures into fields that the getters expose, and wires click, touch and action-bar listeners
 * back to this activity. initData starts a version check whose reply arrives in onHttpCallBack and
 * may open an UpdateDialog. Releasing the scan animation calls navigateToScan, which uses the
 * "lasttime" preference to choose between a fresh scan and the result screen. A successful scan
 * returns through onActivityResult with the cleaned size.
 */
package com.sydero.page.activity.main

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.databinding.Bindable
import android.net.Uri
import android.support.v4.widget.DrawerLayout
import android.text.format.DateUtils
import android.text.format.Time
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.sydero.R
import com.sydero.viewmodel.MainViewModel
import com.sydero.base.mvvm.BaseMvvmActivity
import com.sydero.bean.VersionInfo
import com.sydero.http.ApiHelper
import com.sydero.util.DownloadApkUtil
import com.sydero.util.MemoryUtil
import com.sydero.util.PermissionUtil
import com.sydero.util.StorageUtil
import com.sydero.ui.dialog.UpdateDialog
import com.sydero.view.widget.WaveProgressBar

import lib.frame.util.AppUtil
import lib.frame.util.DeviceUtil
import lib.frame.util.LogUtil
import lib.frame.util.SpUtil
import lib.frame.module.http.HttpResult
import lib.frame.module.ui.OnClick
import lib.frame.view.widget.WgActionBarBase

class MainActivity : BaseMvvmActivity<MainViewModel>(), WgActionBarBase.OnWgActionBarBaseListener, Animator.AnimatorListener, View.OnTouchListener {
    var drawerLayout: DrawerLayout? = null
    /**
     * Used-space percentage of SD plus system storage, set in initView and read through
     * getSdPercent.
     */
    private var sdPercent = 0
    private var memoryPercent = 0
    private var lastBackPressTime: Long = 0

    fun getHint(): String {
        return hint
    }

    fun setHint(hint: String) {
        this.hint = hint
    }

    @Bindable
    private var hint = ""
    /**
     * Assigned only in onHttpCallBack when a newer version exists, and read only by the
     * update-button branch of onClick.
     */
    lateinit var downloadUrl: String
    lateinit var myUpdateDialog: UpdateDialog
    lateinit var mScanLottieMain: LottieAnimationView   //动画控件
    lateinit var downloadApkUtil: DownloadApkUtil

    fun getSdText(): String {
        return sdText
    }

    fun setSdText(sdText: String) {
        this.sdText = sdText
    }

    fun getMemoryText(): String {
        return memoryText
    }

    fun setMemoryText(memoryText: String) {
        this.memoryText = memoryText
    }

    fun getSdPercent(): Int {
        return sdPercent
    }

    fun setSdPercent(sdPercent: Int) {
        this.sdPercent = sdPercent
    }

    fun getMemoryPercent(): Int {
        return memoryPercent
    }

    fun setMemoryPercent(memoryPercent: Int) {
        this.memoryPercent = memoryPercent
    }

    private var sdText = ""
    private var memoryText = ""
    var sdPercentText = ""
    var memoryPercentText = ""

    /**
     * Tries the market: scheme first; if no app handles it, falls back to the web store page, and
     * if neither resolves nothing happens.
     */
    private fun openAppStore() {
        val intent = Intent(Intent.ACTION_VIEW)

        /* Try Google play */
        intent.data = Uri.parse("market://details?id=" + getCurrentActivity().packageName)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
            return
        }

        /* Market (Google play) app seems not installed, let's try to open a webbrowser */
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + getCurrentActivity().packageName)
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    fun navigateToScan() {
        mScanLottieMain.speed = 1.0f
        //判断上次扫描时间是否超过半小时
        val version = DeviceUtil.getSystemVersion()

        // Takes the text before the first dot, so "8.1.0" gives 8 and "10" gives 10; text that is
        // not a number makes parseInt throw.
        val majorVersion = Integer.parseInt(version.substringBefore("."))

        // 30 * 60 * 1000 = 1,800,000 ms; a scan is launched only if the last one stored under
        // "lasttime" is older than half an hour, otherwise the result screen is shown again.
        if (System.currentTimeMillis() - SpUtil.getInstance(mContext).getLong("lasttime",0) > 30 * 60 * 1000) {
            //如果当前系统版本大于等于6.0，进入需要进行存储权限检查
            if (majorVersion >= 6) {
                // When permission is missing, this call only requests it and does not start the
                // scan, so the user has to tap again.
                if (!PermissionUtil.hasStoragePermission(this)) {
                    if (majorVersion >= 6) {
                        PermissionUtil.requestStoragePermission(this)
                    }
                } else {
                    goActivityForResult(ScanActivity::class.java, null, null, scanRequestCode)
                }
            } else {
                goActivityForResult(ScanActivity::class.java, null, null, scanRequestCode)
            }
        }
        //半小时内不需要重新扫描
        else {
            goActivity(RecycleViewAnimationActivity::class.java)
        }
    }

    fun getTodayCleanText(): String {
        // Combines today's cleaned size from "cachesize" with the weekly text, which may reset the
        // weekly total as a side effect.
        return getString(R.string.todayclean, StorageUtil.formatSize(SpUtil.getInstance(mContext).getLong("cachesize",0))) + "," + getWeekCleanText()
    }

    fun getWeekCleanText(): String {
        val time = Time()
        time.set(System.currentTimeMillis())
        // Time.weekDay counts from Sunday as 0, so 1 is Monday.
        if (time.weekDay == 1) //今天是星期一
        {
            // Resets the weekly total at most once per Monday: the first call that day stamps
            // "firsttime", and later calls the same day see it as today and skip the reset.
            if (!DateUtils.isToday(SpUtil.getInstance(mContext).getLong("firsttime",0))) {
                SpUtil.getInstance(mContext).putLong("firsttime",System.currentTimeMillis())
                SpUtil.getInstance(mContext).putLong("cachetotalsize",0)
            }
        }
        return getString(R.string.weekclean, StorageUtil.formatSize(SpUtil.getInstance(mContext).getLong("cachetotalsize",0)))
    }

    override fun initView() {
        findViewById<WaveProgressBar>(R.id.lottie_memory).setSide_length(resources.getDimensionPixelOffset(R.dimen.new_357px))
        findViewById<WaveProgressBar>(R.id.lottie_memory).startWave()
        findViewById<WaveProgressBar>(R.id.lottie_sd).setSide_length(resources.getDimensionPixelOffset(R.dimen.new_357px))
        findViewById<WaveProgressBar>(R.id.lottie_sd).startWave()

        val sdStatusCurrent = StorageUtil.getSdCardInfo()
        val systemStorageInfo = StorageUtil.getSystemStorageInfo()
        downloadApkUtil = DownloadApkUtil(mContext)
        // SD card figures count as zero when getSdCardInfo returns null, so only system storage is
        // used.
        val sdStatusAvailable = (sdStatusCurrent?.free ?: 0L) + systemStorageInfo.free
        val sdStatusTotal = (sdStatusCurrent?.total ?: 0L) + systemStorageInfo.total
        val sdStatusUsed = sdStatusTotal - sdStatusAvailable
        // For example, 64 GB total with 16 GB free gives 48 GB used and 75; toInt truncates, so
        // 74.9 becomes 74.
        sdPercent = (sdStatusUsed.toDouble() / sdStatusTotal.toDouble() * 100).toInt()
        sdPercentText = sdPercent.toString() + "%"
        sdText = String.format("%s/%s",
                StorageUtil.formatSize(sdStatusUsed),
                StorageUtil.formatSize(sdStatusTotal))
        findViewById<WaveProgressBar>(R.id.lottie_sd).setProgress(sdPercent)

        val memoryAvailable = MemoryUtil.getAvailableMemory(mContext)
        val memoryTotal = MemoryUtil.getTotalMemory()
        val memoryUsed = memoryTotal - memoryAvailable
        memoryPercent = (memoryUsed.toDouble() / memoryTotal.toDouble() * 100).toInt()
        findViewById<WaveProgressBar>(R.id.lottie_memory).setProgress(memoryPercent)
        memoryPercentText = memoryPercent.toString() + "%"

        memoryText = String.format("%s/%s",
                StorageUtil.formatSize(memoryUsed),
                StorageUtil.formatSize(memoryTotal))
        // Clears today's cleaned size if the last scan was not today, so the daily figure starts
        // from zero each day.
        if(!DateUtils.isToday(SpUtil.getInstance(mContext).getLong("lasttime",0))){
            SpUtil.getInstance(mContext).putLong("cachesize",0)
        }

        findViewById<TextView>(R.id.serial_number).setOnClickListener(this)
        findViewById<TextView>(R.id.limite_serial_number).setOnClickListener(this)
        findViewById<TextView>(R.id.limite_serial_number).setOnClickListener(this)
        //程序管理
        findViewById<LinearLayout>(R.id.programme_manager).setOnClickListener(this)
        //用户登录
        findViewById<RelativeLayout>(R.id.user_login).setOnClickListener(this)
        findViewById<WgActionBarBase>(R.id.a_main_actionbar).setOnWgActionBarBaseListener(this)
        mScanLottieMain = findViewById<LottieAnimationView>(R.id.a_main_scan)
        mScanLottieMain.setOnTouchListener(this)
        mScanLottieMain.speed = 1.0f //动画播放频率为1.0f
        drawerLayout = findViewById(R.id.drawer_layout)
    }

    override fun initData() {
        super.initData()
        // Passes this activity to the view model before the version request goes out.
        getViewModel().setActivity(this)
        // The reply is delivered to onHttpCallBack under versionRequestCode.
        ApiHelper.checkVersion(versionRequestCode, getHttpHelper())

    }

    override fun initLayoutId() {
        super.initLayoutId()
        layoutId = R.layout.a_main
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the scan started in navigateToScan is handled; a result
        // without data is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == scanRequestCode) {
            if (data == null) return
            // Repeats the daily reset from initView, since the date may have changed while the
            // scan was running.
            if(!DateUtils.isToday(SpUtil.getInstance(mContext).getLong("lasttime",0))){
                SpUtil.getInstance(mContext).putLong("cachesize",0)
            }
            sendEvent(6)
            // Opens the result screen with the scanned size, which is 0 when the "size" extra is
            // missing.
            goActivityWithArgs(RecycleViewAnimationActivity::class.java, null, data.getLongExtra("size", 0))
        }
    }

    override fun onBackPressed() {
        // The first press shows a toast and starts a 2000 ms window; a second press inside it
        // sends the user to the home screen instead of finishing this activity.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            showToast(R.string.touch_again_to_exit)
            lastBackPressTime = System.currentTimeMillis()
        } else {
            val home = Intent(Intent.ACTION_MAIN)
            home.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            home.addCategory(Intent.CATEGORY_HOME)
            startActivity(home)
        }
    }

    @OnClick(R.id.lt_about, R.id.space)
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.dlg_update_update -> {
                // The update button and cancel button are wired to this listener in
                // onHttpCallBack, so these branches only fire after the dialog and downloadUrl are
                // set.
                runOnUiThread { downloadApkUtil.downloadApk(downloadUrl) }
                myUpdateDialog.dismiss()
            }
            R.id.dlg_update_cancel -> {
                myUpdateDialog.dismiss()
            }
            R.id.limite_serial_number -> goActivity(SerialNumberActivity::class.java)
            R.id.lt_about -> goActivity(AboutActivity::class.java)
            R.id.space -> LogUtil.log("MainActivity", "click space")
            //程序管理
            R.id.programme_manager -> goActivity(ProgrammeManagerActivity::class.java)
            //用户登录
            R.id.user_login -> {
                // The "ISLOGIN" preference decides between the login screen and the user details
                // screen; it defaults to not logged in.
                if(!SpUtil.getInstance(this).getBoolean("ISLOGIN",false)){
                    goActivity(UserLoginActivity::class.java)
                }else{
                    goActivity(UserMessageActivity::class.java)
                }
            }
        }
    }

    override fun <T> onHttpCallBack(resultType: Int, reqId: Int, resContent: String?, reqObject: Any?, result: HttpResult<T>?) {
        super.onHttpCallBack(resultType, reqId, resContent, reqObject, result)
        /**
         * 检测是否更新版本
         */
        if (resultType == 1) {
            // The dialog is shown only when the server's versionCode is greater than the installed
            // one, so an equal or older version is ignored.
            if (reqId == versionRequestCode) {
                val bean = HttpResult.getResults(result) as VersionInfo
                if (bean.versionCode > AppUtil.getVersionCode(mContext)) {
                    downloadUrl = bean.downloadUrl
                    myUpdateDialog = UpdateDialog(mContext)
                    myUpdateDialog.show()
                    myUpdateDialog.setLog(bean.log)
                    // The dialog buttons use this activity as their listener, so their clicks are
                    // handled in onClick.
                    myUpdateDialog.getUpdateButton().setOnClickListener(this)
                    myUpdateDialog.getCancelButton().setOnClickListener(this)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == android.R.id.home) {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // downloadApkUtil is created in initView; the null-safe check skips dismissal when no
        // download dialog exists.
        if (downloadApkUtil.dlg?.isShowing == true) {
            downloadApkUtil.dismissDialog()
        }
    }

    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationEnd(animation: Animator?) {}

    override fun onAnimationCancel(animation: Animator?) {}

    override fun onAnimationRepeat(animation: Animator?) {}

    companion object {
        /**
         * Request codes keep the version-check reply apart from the scan result.
         */
        private val versionRequestCode = 12
        private val scanRequestCode = 1234
    }

    override fun onActionBarClick(type: Int) {
        if (type == 1)              //菜单栏
            // drawerLayout is set in initView, so this relies on initView having run.
            drawerLayout!!.openDrawer(Gravity.START)
    }


    @SuppressLint("ClickableViewAccessibility") //动画控件触摸监听
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A null event throws here.
        when (event!!.action) {
            // Pressing speeds the scan animation up to 3x; navigateToScan sets it back to 1x on
            // release or cancel.
            MotionEvent.ACTION_DOWN -> {  //点下需要设置动画播放频率为3.0f
                mScanLottieMain.speed = 3.0f
            }
            MotionEvent.ACTION_UP -> {   //抬起操作
                navigateToScan()
            }
            // A cancelled gesture also starts navigation, the same as a release.
            MotionEvent.ACTION_CANCEL -> {  //取消事件和抬起一样 页设置动画播放频率为1.0f
                navigateToScan()
            }
        }
        // Returning true consumes every touch event, so the animation view's own click handling
        // never receives them.
        return true
    }
}
