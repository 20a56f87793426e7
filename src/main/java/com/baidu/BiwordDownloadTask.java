/*
 * Streams a biword file over HTTP into its target path on a thread of its own. setup must supply
 * info before start. run writes the body in 8 KB chunks, reports percentages scaled into the
 * setProgressRange range, and then calls finish with whether the whole body was written without a
 * cancel.
 */
package com.baidu;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Downloads BiwordInfo.downloadUrl to BiwordInfo.filePath on its own thread, reporting progress
 * within the range set by setProgressRange.
 */
public final class BiwordDownloadTask extends DownloadTask implements Runnable {
    private BiwordInfo info;
    private int progressFrom = 0;
    private int progressTo = 100;
    private volatile HttpGet request;

    public BiwordDownloadTask(Context context, DownloadListener listener) {
        super(context, listener);
    }

    public void setup(BiwordInfo info, String title) {
        this.info = info;
        this.title = title;
    }

    /**
     * True only when setup gave an info that has both a download URL and a target path.
     */
    public boolean needsDownload() {
        return info != null && info.downloadUrl != null && info.filePath != null;
    }

    public void setProgressRange(int from, int to) {
        progressFrom = from;
        progressTo = to;
    }

    @Override
    protected void start() {
        new Thread(this).start();
    }

    @Override
    public void cancel() {
        // Aborting the worker's GET makes a read in progress fail, and run catches that failure as
        // an unsuccessful download.
        super.cancel();
        HttpGet r = request;
        if (r != null) {
            r.abort();
        }
    }

    @Override
    public void run() {
        boolean ok = false;
        ImeHttpClient client = new ImeHttpClient(context, null);
        try {
            request = new HttpGet(info.downloadUrl);
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200 && entity != null) {
                long total = entity.getContentLength();
                // When the response has no Content-Length (it reports -1) or reports zero, the
                // length recorded in info is used as the total.
                if (total <= 0) {
                    total = info.length;
                }
                InputStream in = entity.getContent();
                FileOutputStream out = new FileOutputStream(info.filePath);
                byte[] buf = new byte[8192];
                long done = 0;
                int shown = -1;
                int n;
                while (!cancelled && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // With a range of 50 to 100 and 300 of 600 bytes done, 50 + 50 * 300 / 600
                        // gives 75. The product is computed as a long, so large files do not
                        // overflow it.
                        int percent = progressFrom + (int) ((progressTo - progressFrom) * done / total);
                        // A percentage is reported only when it changes, not for every chunk.
                        if (percent != shown) {
                            shown = percent;
                            progress(percent);
                        }
                    }
                }
                out.close();
                in.close();
                // A cancel that stopped the loop early leaves ok false, so a partial file is
                // reported as failed.
                ok = !cancelled;
            }
        } catch (Exception e) {
            ok = false;
        } finally {
            client.close();
        }
        finish(ok);
    }
}
