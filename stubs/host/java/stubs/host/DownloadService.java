/*
 * Stand-in for the device's download service (DownloadManager), which Robolectric's own shadow only
 * records: each enqueued request is fetched over HTTP with its headers on a background thread and
 * written where the request says; query answers the columns a device gives, remove cancels and
 * deletes the file, and the end of a download is broadcast to the app (ACTION_DOWNLOAD_COMPLETE).
 */
package stubs.host;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadService {
    private static final Map<Long, Job> jobs = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();
    private static volatile boolean held;

    static class Job {
        volatile int status = DownloadManager.STATUS_PENDING, reason;
        volatile long bytes, total = -1;
        volatile String mediaType;
        File file;
    }

    /** While held, new downloads wait at pending, as on a slow network. */
    public static void hold(boolean hold) {
        held = hold;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        final ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
        final long id = lastId.incrementAndGet();
        final Job job = new Job();
        job.file = new File(r.getDestination().getPath());
        jobs.put(id, job);
        final Application app = RuntimeEnvironment.getApplication();
        new Thread(() -> {
            try {
                while (held && jobs.get(id) == job) Thread.sleep(10);
                if (jobs.get(id) != job) return;
                HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                for (Pair<String, String> h : r.getRequestHeaders()) c.setRequestProperty(h.first, h.second);
                job.status = DownloadManager.STATUS_RUNNING;
                if (c.getResponseCode() != 200) {
                    job.reason = c.getResponseCode();
                    job.status = DownloadManager.STATUS_FAILED;
                } else {
                    job.total = c.getContentLengthLong();
                    job.mediaType = Intent.normalizeMimeType(c.getContentType());
                    job.file.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(job.file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; jobs.get(id) == job && (n = in.read(buffer)) > 0; job.bytes += n) out.write(buffer, 0, n);
                    }
                    job.status = DownloadManager.STATUS_SUCCESSFUL;
                }
            } catch (Exception e) {
                job.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
                // Any exception here, an unreachable host included, fails the job at once, whereas
                // DownloadManager pauses and retries after network errors before it reports a
                // failure.
                job.status = DownloadManager.STATUS_FAILED;
            }
            if (jobs.get(id) != job) {
                job.file.delete();
                return;
            }
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(done));
        }, "download " + id).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE});
        // Only the query's ids are read here, so a status filter set on the query is ignored,
        // unlike DownloadManager, which applies it. The cursor also has only these six columns,
        // not the full set a device returns.
        for (long id : ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()) {
            Job j = jobs.get(id);
            if (j != null) {
                cursor.addRow(new Object[]{j.status, j.reason, j.bytes, j.total,
                        j.status == DownloadManager.STATUS_SUCCESSFUL ? Uri.fromFile(j.file).toString() : null, j.mediaType});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Job j = jobs.remove(id);
            if (j != null) {
                j.file.delete();
                removed++;
            }
        }
        return removed;
    }
}
