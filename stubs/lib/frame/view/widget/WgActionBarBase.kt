// Stand-in for lib.frame, its maker's own, which no registry serves.
package lib.frame.view.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.*

class WgActionBarBase(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
  interface OnWgActionBarBaseListener {
    fun onActionBarClick(type: Int)
  }

  private var listener: OnWgActionBarBaseListener? = null

  init {
    addView(Button(context).apply {
      text = "Menu"
      setOnClickListener { listener?.onActionBarClick(1) }
    })
  }

  fun setOnWgActionBarBaseListener(listener: OnWgActionBarBaseListener) {
    this.listener = listener
  }
}
