package com.baidu;

import android.content.Context;
import android.os.Build;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker that takes requests from QueryHub.requestQueue, posts each as a multipart form and
 * reports through the RequestCallback. It loops until running is cleared, or until the state is 3
 * when a request ends.
 */
public class CloudQueryThread extends Thread {
    /**
     * Set once, on the first request taken while timingStarted is false. Both fields are static,
     * so this is once per process unless timingStarted is cleared elsewhere.
     */
    public static long firstRequestTime;
    /**
     * The first global key seen in adapt mode 3. It is set only while null, so later keys never
     * match it.
     */
    public static String cachedGlobalKey;

    // multipart boundary of the query request
    private static final String BOUNDARY = "****************fD4fH3gL0hK7aI6";

    private Context mContext;
    private volatile boolean running;
    private volatile int state;
    private RequestCallback listener;

    private static String sessionTokenA = null;
    private static String sessionTokenB = null;

    /**
     * Static, so one retry is shared by all instances. It is cleared after the first empty
     * response and never set again here.
     */
    public static boolean retryAllowed = true;
    public static volatile boolean stopped = false;
    public static boolean timingStarted;

    public CloudQueryThread(RequestCallback callback, Context context) {
        running = false;
        state = 0;
        listener = callback;
        mContext = context;
    }

    private final String escapeNonAscii(String input) {
        char[] chars = input.toCharArray();
        int count = chars.length;

        if (count > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; ++i) {
                if ((chars[i] > 0) && (chars[i] < 128)) {
                    sb.append(chars[i]);
                } else {
                    sb.append(ImeState.engine.PlFindFT(String.valueOf(chars[i])));
                }
            }
            input = sb.toString();
        }
        return input;
    }

    /**
     * Upload query data to server
     *
     * @param idx     request index
     * @param data    query data
     * @param len     data length
     * @param globalKey global key of the query
     * @return server response
     */
    private String uploadQuery(int idx, byte[] data, int len, String globalKey) {
        return postMultipart(ResourceStrings.serverUrls[14], data, len, idx, globalKey);
    }

    /**
     * Post the form fields and the data as multipart request
     *
     * @return response text, "" when the request failed, null when closing failed
     */
    private String postMultipart(String url, byte[] data, int len, int idx, String globalKey) {
        // Returns the body with every line ending in "\r\n" on success, and "" when building,
        // sending or reading throws. It returns null only when closing the stream or reader
        // throws, which overrides either result. run() retries once on "" and reports -12 on null.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImeHttpClient client = null;
        BufferedReader reader = null;
        String response;
        try {
            StringBuilder builder = new StringBuilder();
            appendFormFields(builder, idx, globalKey);
            // The form fields in builder reach the stream only here, together with the content
            // part. run() only calls this with len > 0.
            if (data != null && len > 0) {
                builder.append("--").append(BOUNDARY).append("\r\n");
                builder.append("Content-Disposition: form-data; name=\"content\"").append("\r\n")
                        .append("\r\n");
                // getBytes() uses the platform default charset for the headers and field values.
                stream.write(builder.toString().getBytes());
                stream.write(data, 0, len);
                stream.write("\r\n".getBytes());
            }
            // The closing delimiter "--BOUNDARY--" must follow the last part.
            stream.write(("--" + BOUNDARY + "--\r\n").getBytes());
            ByteArrayEntity entity = new ByteArrayEntity(stream.toByteArray());
            entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
            client = createHttpClient();
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);
            InputStream content = client.execute(post).getEntity().getContent();
            reader = new BufferedReader(new InputStreamReader(content));

            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line + "\r\n");
            }
            response = responseBuilder.toString();
        } catch (Exception ex) {
            response = "";
        } finally {
            if (client != null) {
                client.close();
            }
            try {
                if (stream != null) {
                    stream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                return null;
            }
        }
        return response;
    }

    /**
     * Take bytes 12 to 15 of the serial number as tag
     */
    private static void setResultTag(QueryResult result, String sn) {
        // Needs at least 16 bytes in the default-charset encoding of sn. A shorter value throws,
        // the exception is swallowed, and tag keeps its old value. Example: "0123456789abcdefgh"
        // gives "cdef".
        if (sn != null) {
            byte[] bytes = sn.getBytes();
            try {
                byte[] tag = {bytes[12], bytes[13], bytes[14], bytes[15]};
                result.tag = new String(tag);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each field is "--BOUNDARY", CRLF, a Content-Disposition line, a blank line, then the value
     * and CRLF. The caller adds the content part and the closing delimiter.
     */
    private void appendFormFields(StringBuilder builder, int idx, String globalKey) {
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append("identity\"").append("\r\n").append("\r\n");
        builder.append(ImeState.identity).append("\r\n");
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append("idx\"").append("\r\n").append("\r\n");
        builder.append(idx).append("\r\n");
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append("product\"").append("\r\n").append("\r\n");
        builder.append(ProductInfo.product).append("\r\n");
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append("global_key\"").append("\r\n").append("\r\n");
        builder.append(globalKey).append("\r\n");
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append("encode\"").append("\r\n").append("\r\n");
        builder.append("utf-8").append("\r\n");
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append("return_type\"").append("\r\n").append("\r\n");
        builder.append("json").append("\r\n");
        if (ImeSettings.adaptMode != 0) {
            boolean sendAdaptMode = true;
            if (ImeSettings.adaptMode == 3) {
                // mode 3 is only sent along with the first global key
                if (cachedGlobalKey == null) {
                    cachedGlobalKey = globalKey;
                }
                // Once cachedGlobalKey is set, any other key leaves out adapt_mode for as long as
                // mode 3 stays selected.
                if (!globalKey.equals(cachedGlobalKey)) {
                    sendAdaptMode = false;
                }
            }
            if (sendAdaptMode) {
                builder.append("--").append(BOUNDARY).append("\r\n");
                builder.append("Content-Disposition: form-data; name=\"").append("adapt_mode\"").append("\r\n")
                        .append("\r\n");
                builder.append(ImeSettings.adaptMode).append("\r\n");
            }
        }
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append("version\"").append("\r\n").append("\r\n");
        builder.append(ImeState.versionName).append("\r\n");
        builder.append("--").append(BOUNDARY).append("\r\n");
        builder.append("Content-Disposition: form-data; name=\"").append("protocol\"").append("\r\n").append("\r\n");
        builder.append(101).append("\r\n");
        // The platform value is "Android&<encoded summaryParts[3]>&<release>&<SDK_INT>", so
        // DeviceUtil.summaryParts needs at least four entries.
        if (DeviceUtil.summaryParts != null) {
            try {
                builder.append("--").append(BOUNDARY).append("\r\n");
                builder.append("Content-Disposition: form-data; name=\"").append("platform\"").append("\r\n")
                        .append("\r\n");
                builder.append("Android");
                builder.append("&");
                builder.append(URLEncoder.encode(DeviceUtil.summaryParts[3], "UTF-8"));
                builder.append("&");
                builder.append(Build.VERSION.RELEASE);
                builder.append("&");
                builder.append(Build.VERSION.SDK_INT);
                builder.append("\r\n");
            } catch (UnsupportedEncodingException ex) {
            }
            try {
                builder.append("--").append(BOUNDARY).append("\r\n");
                builder.append("Content-Disposition: form-data; name=\"").append("statistic\"").append("\r\n")
                        .append("\r\n");
                builder.append(URLEncoder.encode(DeviceUtil.summaryParts[2], "UTF-8")).append("\r\n");
            } catch (UnsupportedEncodingException ex) {
            }
        }
    }

    /**
     * In secondaryMode this sets bit value 2 of preference byte 1804, otherwise bit value 1. It
     * writes only when that bit is not set yet. Example: 0 becomes 1 after a normal result, then 3
     * after a secondary-mode result.
     */
    private void updateFlag1804() {
        byte value = ImeState.prefs.getByte(1804);
        if (ImeSettings.secondaryMode) {
            if ((value & 2) == 0) {
                ImeState.prefs.setByte(1804, (byte) (value | 2));
            }
        } else {
            if ((value & 1) == 0) {
                ImeState.prefs.setByte(1804, (byte) (value | 1));
            }
        }
    }

    private ImeHttpClient createHttpClient() {
        ImeHttpClient client = new ImeHttpClient(mContext, null);
        // 30 s to connect, then 40 s allowed between received packets.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 40000);
        return client;
    }

    /**
     * Change running status
     *
     * @param status running status
     */
    public void setRunning(boolean status) {
        running = status;
    }

    /**
     * Parse response from server
     *
     * @param rawResponse response string
     * @return parsed result
     */
    public QueryResult parseResponse(String rawResponse) {
        // Never returns null. Without "idxs" the result is left empty, and malformed JSON sets
        // errNo to -16. text stays null unless a "content" array exists, and run() treats a
        // non-null text as success.
        QueryResult result = new QueryResult();
        try {
            JSONObject json = new JSONObject(rawResponse);
            if (!json.has("idxs")) {
                return result;
            }
            result.sn = json.optString("sn");
            setResultTag(result, result.sn);
            QueryHub.applyVtln(json.optString("vtln"));

            JSONArray idxs = json.optJSONArray("idxs");
            if (idxs == null) {
                return result;
            }
            // Only the first element of "idxs" is used.
            JSONObject idxObj = idxs.optJSONObject(0);
            if (idxObj == null) {
                return result;
            }

            JSONObject resultInfo = idxObj.optJSONObject("result");
            if (resultInfo != null) {
                result.errNo = resultInfo.optInt("err_no");
                result.idx = resultInfo.optInt("idx");
                result.corpusNo = resultInfo.optString("corpus_no");
            }

            JSONArray content = idxObj.optJSONArray("content");
            if (content == null) {
                return result;
            }

            result.candidates = new ArrayList<>();
            StringBuilder buffer = new StringBuilder();
            // content holds slots, each an array of objects that map words to frequencies. text
            // joins every key of the first object of each slot. Example:
            // [[{"ni":0.9},{"you":0.1}],[{"hao":0.8}]] gives "nihao".
            for (int j = 0; j < content.length(); ++j) {
                JSONArray array = content.optJSONArray(j);
                if (array == null) {
                    continue;
                }
                ArrayList<WordEntry> wordEntries = new ArrayList<WordEntry>();
                for (int k = 0; k < array.length(); ++k) {
                    JSONObject item = array.optJSONObject(k);
                    if (item == null) {
                        continue;
                    }
                    Iterator iterator = item.keys();
                    while (iterator.hasNext()) {
                        WordEntry entry = new WordEntry();
                        String key = (String) iterator.next();
                        entry.word = key;
                        if (ImeSettings.convertWords) {
                            entry.word = escapeNonAscii(entry.word);
                        }
                        entry.frequency = item.optDouble(key);
                        wordEntries.add(entry);
                        if (k == 0) {
                            buffer.append(entry.word);
                        }
                    }
                }
                result.candidates.add(wordEntries);
            }
            result.text = buffer.toString();
        } catch (JSONException ex) {
            result.errNo = -16;
        }

        return result;
    }

    /**
     * Set request state
     *
     * @param newState new state
     */
    public void setRequestState(int newState) {
        state = newState;
    }

    /**
     * Get request state
     *
     * @return state
     */
    public int getRequestState() {
        return state;
    }

    /**
     * Get running status
     *
     * @return running status
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Running thread
     */
    @Override
    public void run() {
        running = true;
        // Static, reset on every start of any instance.
        stopped = false;
        long currentTimeOut = 0;
        PendingRequest pendingRequest;
        while (running) {
            pendingRequest = null;
            synchronized (QueryHub.requestQueue) {
                if (QueryHub.requestQueue.size() > 0) {
                    currentTimeOut = currentTimeOut != 0 ? currentTimeOut : System.currentTimeMillis();
                    // Taken from the front under the queue lock, so two workers never get the same
                    // request.
                    pendingRequest = QueryHub.requestQueue.remove(0);

                    if (!timingStarted) {
                        timingStarted = true;
                        firstRequestTime = System.currentTimeMillis();
                    }
                }
            }

            // A request with len <= 0 is dropped after removal, without any callback.
            if (pendingRequest != null && pendingRequest.len > 0 && running) {
                state = 1;
                String result = uploadQuery(pendingRequest.idx, pendingRequest.buffer,
                        pendingRequest.len, pendingRequest.globalKey);
                if (result == null) {
                    listener.onError(this, -12);
                } else if (result.equals("EOFException")) {
                    // should be ignored
                } else if (result.equals("")) {
                    // The request goes back to the end of the queue, behind anything queued
                    // meanwhile.
                    if (retryAllowed) {
                        synchronized (QueryHub.requestQueue) {
                            // Queue it again for a single retry
                            QueryHub.requestQueue.add(pendingRequest);
                        }
                        retryAllowed = false;
                    } else {
                        // Already retried once, just report the error.
                        listener.onError(this, -12);
                    }
                } else {
                    // A parsed reply with no text, errNo 0 and an idx other than -1 is reported to
                    // nobody.
                    QueryResult queryResult = parseResponse(result);
                    if (queryResult != null) {
                        if (queryResult.text != null) {
                            listener.onResult(queryResult);
                            updateFlag1804();
                        } else if (queryResult.errNo != 0) {
                            listener.onError(this, queryResult.errNo);
                        } else if (queryResult.idx == -1) {
                            listener.onError(this, -5);
                        }
                    }
                }
                // State 3, set through setRequestState while the request was in flight, ends the
                // loop instead of taking the next request; onFinished is still called.
                if (state == 3) {
                    break;
                }
                state = 2;  // Change state from 1 to 2, indicate that current request is finished.
            } else {
                try {
                    // Polls an empty queue every 35 ms.
                    Thread.sleep(35);
                } catch (InterruptedException e) {
                    // Nothing to do, just ignore it.
                }
            }
        }

        running = false;
        listener.onFinished(this);
    }

}
