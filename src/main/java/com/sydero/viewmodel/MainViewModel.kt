/*
 * Copies text that the activities compute into their views. MainViewModel also sets onEvent, so
 * any sendEvent call refreshes all six home views. ScanFinishViewModel fills in a result screen's
 * size and tip.
 */
package com.sydero.viewmodel

import android.widget.TextView
import com.sydero.R
import com.sydero.page.activity.main.*

class MainViewModel {
  fun setActivity(activity: MainActivity): Unit = activity.run {
    mapOf(R.id.hint to getHint(), R.id.sd_text to getSdText(), R.id.memory_text to getMemoryText(), R.id.sd_percent to sdPercentText,
      R.id.memory_percent to memoryPercentText, R.id.clean_text to getTodayCleanText()).forEach { findViewById<TextView>(it.key).text = it.value }
    onEvent = { setActivity(this) }
  }
}

class ScanFinishViewModel {
  fun setActivity(activity: RecycleViewAnimationActivity) = activity.run {
    findViewById<TextView>(R.id.size).text = sizeText
    findViewById<TextView>(R.id.tip).text = tipText
  }
}
