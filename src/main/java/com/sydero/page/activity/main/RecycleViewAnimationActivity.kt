/*
 * Shows the screen after a scan or clean, with a size line and a tip that depend on whether a
 * cleaned size was passed in.
 */
package com.sydero.page.activity.main

import com.sydero.R
import com.sydero.viewmodel.ScanFinishViewModel
import com.sydero.base.mvvm.BaseMvvmActivity
import com.sydero.util.StorageUtil

class RecycleViewAnimationActivity : BaseMvvmActivity<ScanFinishViewModel>() {
    var sizeText = ""
    var tipText = ""

    override fun receiveArgs(flag: String?, vararg args: Any?) {
        super.receiveArgs(flag, *args)
        // Without arguments the size line is blank; otherwise the first argument is taken as a
        // Long byte count and formatted.
        if (args.size == 0) {
            sizeText = ""
            tipText = getString(R.string.cleanfinishedtip)
        } else {
            sizeText = StorageUtil.formatSize(args[0] as Long)
            tipText = getString(R.string.cleanfinish)
        }
    }

    override fun initData() {
        super.initData()
        getViewModel().setActivity(this)
    }

    override fun initView() {

    }

    override fun initLayoutId() {
        super.initLayoutId()
        layoutId = R.layout.a_scan_finish
    }
}
