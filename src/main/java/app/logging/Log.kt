package app.logging

import android.util.Log

/** Writes a debug line to the system log under the app's tag. */
fun log(message: String) {
    Log.d("LPlayer", message)
}
