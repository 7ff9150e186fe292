/*
 * Update prompt inflated from dlg_update. Callers fill in the change log and attach their own
 * listeners to the update and cancel buttons it exposes.
 */
package com.sydero.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.sydero.R

class UpdateDialog(context: Context) : Dialog(context) {
  init {
    setContentView(R.layout.dlg_update)
  }

  fun setLog(log: String) = findViewById<TextView>(R.id.dlg_update_log).setText(log)
  fun getUpdateButton(): View = findViewById(R.id.dlg_update_update)
  fun getCancelButton(): View = findViewById(R.id.dlg_update_cancel)
}
