// Stand-in for CircularProgressButton of the loading-button library, which no registry serves here.
// It holds only what MainActivity calls: startAnimation() turns the button into a spinner that can't
// be tapped, and revertAnimation() brings the button back, then calls the listener.
package br.com.simplepass.loadingbutton.customViews

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

class CircularProgressButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    private val progress = CircularProgressDrawable(context).also { it.setStyle(CircularProgressDrawable.LARGE); it.callback = this }

    fun startAnimation() {
        isEnabled = false
        text = ""
        progress.start()
    }

    fun revertAnimation(onAnimationEndListener: () -> Unit) {
        progress.stop()
        isEnabled = true
        // The listener runs at once here because nothing animates back. In the library, the
        // listener is called only once the morph back into a button ends.
        onAnimationEndListener()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isEnabled) {
            val radius = height / 4
            progress.setBounds(width / 2 - radius, height / 2 - radius, width / 2 + radius, height / 2 + radius)
            progress.draw(canvas)
        }
    }

    override fun verifyDrawable(who: Drawable) = who == progress || super.verifyDrawable(who)
}
