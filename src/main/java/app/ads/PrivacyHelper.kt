package app.ads

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.files2.AppUtils
import com.quadelix.lplayer.R

/**
 * The rate, share and privacy menu items: each opens its page with a plain intent. With no app to
 * take an intent, the store scheme falls back to the web page, and that to a toast.
 */
object PrivacyHelper {

    /** The app's page in the store app, else on the store's web site. */
    fun rateApp(activity: Activity) {
        val id = activity.packageName
        if (!open(activity, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))) {
            openOrToast(activity, Intent(Intent.ACTION_VIEW, Uri.parse(storePage(activity))))
        }
    }

    /** A share chooser with the app's name and its store link. */
    fun shareApp(activity: Activity) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            .putExtra(Intent.EXTRA_TEXT, storePage(activity))
        openOrToast(activity, Intent.createChooser(send, activity.getString(R.string.share)))
    }

    /** The store's data safety page for the app, which links its privacy policy. */
    fun showPrivacy(activity: Activity) {
        val page = "https://play.google.com/store/apps/datasafety?id=" + activity.packageName
        openOrToast(activity, Intent(Intent.ACTION_VIEW, Uri.parse(page)))
    }

    private fun storePage(activity: Activity) = "https://play.google.com/store/apps/details?id=" + activity.packageName

    private fun openOrToast(activity: Activity, intent: Intent) {
        if (!open(activity, intent)) AppUtils.showShortToastRes(R.string.no_app_to_open)
    }

    private fun open(activity: Activity, intent: Intent): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
