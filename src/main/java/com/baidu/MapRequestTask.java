package com.baidu;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads url into savePath and reports {"true"} to the host once the file is written, or
 * null when the download or the write fails.
 */
public final class MapRequestTask extends HttpTask {
    private final String savePath;

    // The last flag changes nothing here; its only caller (GeoLocateView) passes true.
    public MapRequestTask(TaskHost host, byte type, String url, String savePath, boolean usePost,
            boolean flag) {
        super(host);
        requestType = type;
        this.url = url;
        this.savePath = savePath;
        this.usePost = usePost;
    }

    @Override
    protected void onResponse(byte[] data) {
        boolean saved = false;
        if (data != null) {
            try (FileOutputStream out = new FileOutputStream(savePath)) {
                out.write(data);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        host.toUI(requestType, saved ? new String[] {"true"} : null);
    }
}
