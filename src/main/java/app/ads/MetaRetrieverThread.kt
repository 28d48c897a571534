package app.ads

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.widget.TextView
import app.files2.AppUtils
import app.files2.FileItem
import app.media.VideoRepository
import org.apache.commons.io.FilenameUtils

/**
 * Probes list rows' video files off the main thread: duration, picture size and rotation go to the
 * video's record, and the row's second line shows them if the row still shows that file (its
 * TextView's tag is the file's path).
 */
class MetaRetrieverThread(context: Context) : HandlerThread("MetaRetriever") {

    private val mainHandler = Handler(context.mainLooper)
    private val handler by lazy { Handler(looper) }

    /** Drops the probes not yet started, e.g. for the rows of a list that is being replaced. */
    fun cancelPending() {
        handler.removeCallbacksAndMessages(null)
    }

    /** Detaches a recycled row's text from the file it showed, so a late result can't land on it. */
    fun resetView(view: TextView) {
        view.tag = null
    }

    fun retrieve(view: TextView, item: FileItem) {
        val path = item.file.absolutePath
        handler.post {
            val retriever = MediaMetadataRetriever()
            val values = try {
                retriever.setDataSource(path)
                listOf(
                    MediaMetadataRetriever.METADATA_KEY_DURATION,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                ).map { retriever.extractMetadata(it)?.toLongOrNull() ?: 0L }
            } catch (e: RuntimeException) {
                null
            } finally {
                retriever.release()
            }
            if (values != null && values[0] > 0) {
                val (duration, width, height, rotation) = values
                val video = VideoRepository.INSTANCE.openVideo(Uri.fromFile(item.file), false, false)
                VideoRepository.INSTANCE.updateVideoInfo(video.id, width.toInt(), height.toInt(), duration, rotation.toInt())
                mainHandler.post {
                    val title = formatTitle(path, null, duration, width.toInt(), height.toInt(), item.extension)
                    item.subtitle = title
                    if (view.tag == path) view.text = title
                }
            }
        }
    }

    /**
     * The row's second line, e.g. "01:23  1920x1080  MP4": the duration, the picture size when
     * known, and the codec, else the extension. Runs on the main thread (AppUtils.formatTime).
     */
    fun formatTitle(path: String?, codec: String?, duration: Long, width: Int, height: Int, ext: String?): String {
        val parts = arrayListOf(AppUtils.formatTime(duration))
        if (width > 0 && height > 0) parts.add("${width}x$height")
        val type = codec ?: ext ?: FilenameUtils.getExtension(path)?.uppercase()
        if (!type.isNullOrEmpty()) parts.add(type)
        return parts.joinToString("  ")
    }
}
