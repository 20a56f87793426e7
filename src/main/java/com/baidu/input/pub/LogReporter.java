package com.baidu.input.pub;

import android.content.Context;

import com.baidu.HttpTask;
import com.baidu.util.DataCodec;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

/**
 * Uploads a crash log as one encoded multipart part, in the format CrashLogUploader uses.
 */
final class LogReporter extends HttpTask {
    private final String log;

    LogReporter(Context context, String log) {
        super(null);
        this.log = log;
        url = ResourceStrings.urls[35];
        usePost = true;
        setContext(context);
    }

    /**
     * The logcat buffer as text; filter, when given, is a logcat filter spec such as "tag:E".
     */
    static String collectLog(String filter) {
        StringBuilder sb = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(filter == null
                    ? new String[] {"logcat", "-d", "-v", "time"}
                    : new String[] {"logcat", "-d", "-v", "time", filter});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * Sends on a new thread when async, otherwise on the calling thread.
     */
    void send(boolean async) {
        if (async) {
            connect();
        } else {
            run();
        }
    }

    @Override
    protected byte[] buildRequestBody() {
        try {
            byte[] data = DataCodec.encode(log.getBytes("UTF-8"));
            if (data == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(("--6261696475696D65\r\nContent-Disposition: form-data;name=\"bn3\";filename=\"log\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes());
            out.write(data);
            out.write("\r\n--6261696475696D65--\r\n".getBytes());
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onResponse(byte[] data) {
        // The upload needs no answer.
    }
}
