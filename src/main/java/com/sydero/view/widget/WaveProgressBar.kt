/*
 * Circular progress gauge. A square view of side pixels is clipped to a circle and filled grey,
 * and the area below a blue sine edge at the progress height is filled blue. After startWave, each
 * draw schedules the next one 30 ms later with the phase advanced, so the wave keeps moving.
 */
package com.sydero.view.widget

import android.content.Context
import android.graphics.*
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin

class WaveProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
  private val paint = Paint()
  private var side = 0
  private var progress = 0
  private var phase = 0f
  private var waving = false

  fun setSide_length(length: Int) = requestLayout().also { side = length }
  fun setProgress(percent: Int) = invalidate().also { progress = percent }
  fun startWave() = invalidate().also { waving = true }

  /**
   * The view ignores the measure specs and always takes side by side, so side must be set before
   * layout.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(side, side)

  override fun onDraw(canvas: Canvas) {
    val r = side / 2f
    canvas.clipPath(Path().apply { addCircle(r, r, r, Path.Direction.CW) })
    canvas.drawColor(0xFFE0E0E0.toInt())
    paint.color = 0xFF2196F3.toInt()
    canvas.drawPath(Path().apply {
      moveTo(0f, 2 * r)
      // progress is a percent. With side 200 and progress 25, the edge sits at y 150 and swings
      // about 6.7 px. One full wave spans the width.
      for (x in 0..side) lineTo(x.toFloat(), side * (100 - progress) / 100f + r / 15 * sin(x * 3.14f / r + phase))
      lineTo(2 * r, 2 * r)
    }, paint)
    if (waving) postInvalidateDelayed(30).also { phase += 0.1f }
  }
}
