/*
 * Exercises the VideoRepository singleton against files under Robolectric's external storage. A
 * video's saved state is read back when it is reopened, a file whose content changed gets a new
 * record, network streams are listed apart from local videos, and CleanupTask empties the
 * thumbnail cache only beyond a size limit.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRepositoryTest {
    private final VideoRepository repo = VideoRepository.INSTANCE;

    /**
     * Creates parent directories so nested names such as Movies/a.mp4 work; the three bytes matter
     * only as content that the second test later changes.
     */
    private File video(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    @Test
    public void storesAVideosStateAndReadsItBack() throws IOException {
        Uri uri = Uri.fromFile(video("Movies/a.mp4"));
        // The first open finds no stored record; the setters that follow take no uri and act on
        // the video opened last.
        MediaInfo created = repo.openVideo(uri, true, true);
        assertFalse(created.isFromDb());
        assertTrue(created.isLocal());
        repo.setPositionTime(4200);
        repo.setTextIdx(2);
        repo.setPlaySpeed(150);
        File subtitle = video("Movies/a.srt");
        repo.addTextFile(subtitle);

        // Reopening the same uri finds the stored record: same id, position, text index, speed and
        // subtitle file list.
        MediaInfo read = repo.openVideo(uri, true, true);
        assertTrue(read.isFromDb());
        assertEquals(created.getId(), read.getId());
        assertEquals(4200, read.getPositionTime());
        assertEquals(2, read.getTextIdx());
        assertEquals(150, read.getPlaySpeed());
        assertEquals(Arrays.asList(subtitle), read.getTextFiles());
    }

    @Test
    public void aChangedFileStartsAFreshRecordAndStreamsAreKeptApart() throws IOException {
        File file = video("Movies/b.mp4");
        MediaInfo first = repo.openVideo(Uri.fromFile(file), false, true);
        repo.setPositionTime(1000);
        // Appending one byte changes the file, so the next open treats it as new: position back at
        // 0 and an id one above the first.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(7);
        }
        MediaInfo fresh = repo.openVideo(Uri.fromFile(file), false, true);
        assertEquals(0, fresh.getPositionTime());
        assertEquals(first.getId() + 1, fresh.getId());

        // With false as the last argument the stream is listed by getLocalVideos(false); after
        // removeAllVideos that listing is empty while getLocalVideos(true) still holds one video.
        repo.openVideo(Uri.parse("http://example.invalid/live.m3u8"), false, false);
        List<MediaInfo> streams = repo.getLocalVideos(false);
        assertEquals(1, streams.size());
        repo.removeAllVideos();
        assertTrue(repo.getLocalVideos(false).isEmpty());
        assertEquals(1, repo.getLocalVideos(true).size());
    }

    @Test
    public void cleanupEmptiesTheThumbnailCacheOnlyPast100Mb() throws IOException {
        File thumbs = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "thumbs");
        thumbs.mkdirs();
        for (String name : new String[]{"a.png", "b.png"}) {
            try (RandomAccessFile thumb = new RandomAccessFile(new File(thumbs, name), "rw")) {
                // Sets each thumbnail's length to 60 MB (60 << 20 bytes) without writing data;
                // after a.png the 60 MB total is under 100 MB, after b.png the 120 MB total is
                // over, so every file is deleted.
                thumb.setLength(60L << 20);
            }
            new VideoRepository.CleanupTask().run();
            assertEquals(name.equals("a.png") ? 1 : 0, thumbs.list().length); // 60 MB stay, 120 MB go
        }
    }
}
