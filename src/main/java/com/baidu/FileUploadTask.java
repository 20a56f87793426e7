package com.baidu;

import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.util.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Sends the log file as one encrypted multipart part. A reply with a known magic replaces the
 * local file.
 */
public final class FileUploadTask extends HttpTask {

    /**
     * Constructor
     *
     * @param host task host
     * @param version installed version
     * @param wid keyboard type ID
     */
    public FileUploadTask(TaskHost host, int version, int wid) {
        super(host);
        requestType = 32;
        url = ResourceStrings.serverUrls[16] + "ver=" + version
                + "&wid=" + wid;
        usePost = true;
    }

    /**
     * Build Request Data
     *
     * @return Binary Request Data
     */
    @Override
    protected final byte[] buildRequestBody() {
        // Check Condition
        if (!usePost) {
            return null;
        }

        // Check setup
        if (!ImeState.prefs.getBoolean(1839)) {
            return null;
        }

        // Check log file, only files up to 150 KB are sent
        String filename = ImeState.logDir + ResourceStrings.fileNames[4];
        boolean isFileExist = (ImeState.engine.checkFile(filename,
                (byte) 1) > 0);
        // The shift gives whole KiB rounded down, so files under 154,624 bytes (151 KiB) pass.
        if (isFileExist
                && ((new File(filename)).length() >> 10 > 150L)) {
            isFileExist = false;
        }
        if (!isFileExist) {
            return null;
        }

        // Read Log file
        byte[] contents = null;
        try {
            ByteArrayOutputStream byteOstm = new ByteArrayOutputStream();

            // Build part header
            StringBuilder header = new StringBuilder();
            header.append("--").append("6261696475696D65").append("\r\n");
            header.append("Content-Disposition: form-data;name=\"").append("dy01").append("\";filename=\"ck\"").append("\r\n");
            header.append("Content-Type: application/octet-stream").append("\r\n").append("\r\n");
            byteOstm.write(header.toString().getBytes());

            // Load Log
            byte[] logcontents = AssetUtil.readFile(filename, true);
            // A missing file or a null encoding leaves contents null, so no request body is sent.
            if (logcontents != null) {
                int logLength = logcontents.length;
                // The first two bytes are skipped, and the rest is decoded as UTF-16LE and
                // re-encoded as UTF-8. A file shorter than two bytes throws, so no body is built.
                String str = new String(logcontents, 2, logLength - 2, "UTF-16LE");
                logcontents = DataCodec.encode(str.getBytes("UTF-8"));
                if (logcontents != null) {
                    logLength = logcontents.length;
                    logcontents = ImeState.cipher.encrypt(logcontents);

                    // Write encoded log and closing boundary
                    byteOstm.write(logcontents);
                    byteOstm.write(("\r\n" + "--" + "6261696475696D65" + "--" + "\r\n").getBytes());
                    contents = byteOstm.toByteArray();
                    byteOstm.close();
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return contents;
    }

    /**
     * Store the returned file when the response starts with a known magic value
     */
    @Override
    protected final void onResponse(byte[] contents) {
        // A short or unrecognized reply reports null to the UI and leaves the local file
        // untouched.
        if ((contents == null) || (contents.length < 5)) {
            host.toUI(requestType, null);
            return;
        }

        // Check response magic
        int value = (contents[0] & 0xFF)
                | ((contents[1] & 0xFF) << 8)
                | ((contents[2] & 0xFF) << 16)
                | ((contents[3] & 0xFF) << 24);

        if ((value != 1953524066) && value != 2004051042) {
            host.toUI(requestType, null);
            return;
        }
        String filename = ImeState.logDir + ResourceStrings.fileNames[4];
        // The whole reply, magic included, overwrites the log path before the engine reloads it.
        AssetUtil.writeFile(filename, contents);
        ImeState.engine.reload(filename);
        String[] params = new String[1];
        params[0] = "true";
        host.toUI(requestType, params);
    }
}
