/*
 * Wraps a CountDownTimer that ticks every second; each tick and the finish update the text first
 * and then notify the listener.
 */
package net.lordenix.payments.ui.widgets

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/** Shows the time left as mm:ss and tells its listener of each second and of the end. */
class CountDownClock(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    interface CountdownListener {
        fun onTick()
        fun onFinish()
    }

    private var listener: CountdownListener? = null
    private var timer: CountDownTimer? = null

    fun setCountdownListener(listener: CountdownListener) {
        this.listener = listener
    }

    fun start(millis: Long) {
        // Restarting cancels the previous timer first, so two timers never drive the text at once.
        timer?.cancel()
        timer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                show(millisUntilFinished)
                listener?.onTick()
            }

            override fun onFinish() {
                show(0)
                listener?.onFinish()
            }
        }.start()
    }

    /**
     * Cancelling skips onFinish, so the listener is not told.
     */
    fun stop() {
        timer?.cancel()
    }

    private fun show(millis: Long) {
        // Rounds up to whole seconds: 61500 ms gives 62, shown as "01:02"; 0 shows "00:00".
        val seconds = (millis + 999) / 1000
        text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
