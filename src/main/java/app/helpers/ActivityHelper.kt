package app.helpers

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.View
import android.widget.ImageButton

/**
 * Small helpers shared by the list and player screens.
 */
object ActivityHelper {

    /**
     * Finds the image button with [id] under [root] and makes [listener] its click handler.
     */
    fun findButton(root: View, id: Int, listener: View.OnClickListener): ImageButton {
        val button = root.findViewById<ImageButton>(id)
        button.setOnClickListener(listener)
        return button
    }

    /**
     * A disabled button is drawn faded but stays clickable, so its handler can tell why nothing
     * happens. Its tag holds 1 when enabled and 0 when not, which click handlers read as an Int.
     */
    fun setButtonEnabled(context: Context, view: View, enabled: Boolean) {
        view.tag = if (enabled) 1 else 0
        view.alpha = if (enabled) 1f else 0.3f
    }

    /**
     * Defaults every screen of the app shares: the volume keys control the media stream.
     */
    fun applyDefaults(activity: Activity) {
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }
}
