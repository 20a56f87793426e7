/*
 * Streams one HTTP GET into a file named after the url's last path segment, resuming through a
 * Range header when asked. owner.onResult gets the byte count on this thread before owner, a
 * Runnable, is posted to the main looper, so its run sees the result.
 */
package com.baidu;

import android.os.Handler;
import android.os.Looper;

import com.baidu.input.pub.ImeState;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Downloads the resource at url into ImeState.baseDir under the url's last name, then calls
 * owner.onResult(step, bytes written, 0 on failure) and posts owner to the main thread. With
 * resume, an existing partial file is continued.
 */
public final class DownloadThread extends Thread {
    private final BaseDialog owner;
    private final byte step;
    private final String url;
    private final boolean resume;

    public DownloadThread(BaseDialog owner, byte step, String url, boolean resume) {
        this.owner = owner;
        this.step = step;
        this.url = url;
        this.resume = resume;
    }

    @Override
    public void run() {
        int size = 0;
        ImeHttpClient client = new ImeHttpClient(owner.context, null);
        try {
            File file = new File(ImeState.baseDir + url.substring(url.lastIndexOf('/') + 1));
            long offset = resume && file.exists() ? file.length() : 0;
            HttpGet get = new HttpGet(url);
            if (offset > 0) {
                get.addHeader("Range", "bytes=" + offset + "-");
            }
            HttpResponse response = client.execute(get);
            int code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A 206 counts only if a range was asked for; a 200 means the whole body follows.
            if ((code == 200 || (code == 206 && offset > 0)) && entity != null) {
                InputStream in = entity.getContent();
                // Appends only on 206, so a 200 answer to a ranged request overwrites the partial
                // file from its start.
                FileOutputStream out = new FileOutputStream(file, code == 206);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Counts this run's bytes only: resuming a 300-byte file with 200 more reports
                    // 200.
                    size += n;
                }
                out.close();
                in.close();
            }
        } catch (Exception e) {
            size = 0;
        } finally {
            client.close();
        }
        owner.onResult(step, size);
        new Handler(Looper.getMainLooper()).post(owner);
    }
}
