package com.baidu;

import android.content.Context;
import android.widget.Toast;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the cloud query: the request queue CloudQueryThread takes from (also its lock),
 * and the window that shows the query state, driven on the main thread through MessageHandler.
 * While the server's status (pref 1805) has it on, the pinyin typed goes to the server, and its
 * word shows on the candidate bar as the hint row (index -18, after the first word).
 */
public final class QueryHub {
    public static final List<PendingRequest> requestQueue = new ArrayList<PendingRequest>();
    static Context mContext;
    // the speaker normalisation value the server last returned
    static String vtln;
    private static QueryHub current;

    public interface QueryWindow {
        int getState();

        void setState(byte state, int codeOrResId);
    }

    final QueryWindow queryWindow;
    final MessageHandler handler;
    private final ImeService service;
    private CloudQueryThread worker;
    private PendingRequest last;
    // the index of the latest request; a result for an older one is dropped
    private int idx;

    private QueryHub(ImeService service, QueryWindow window) {
        mContext = service;
        this.service = service;
        queryWindow = window;
        handler = new MessageHandler(this);
    }

    /**
     * Sends the code typed (the pinyin) to the server, after taking back the word shown for the
     * code before; an empty code only takes it back. A new keyboard's hub stops the worker of the
     * hub it replaces.
     */
    public static void query(ImeService service, String code) {
        if (current == null || current.service != service) {
            if (current != null) {
                current.stopRequest();
            }
            current = new QueryHub(service, new ToastWindow());
        }
        withdraw();
        if (code.length() > 0 && ImeState.prefs.getBoolean(1805)) {
            PendingRequest request = new PendingRequest();
            request.idx = current.idx;
            request.buffer = code.getBytes();
            request.len = request.buffer.length;
            request.globalKey = code;
            current.last = request;
            synchronized (requestQueue) {
                requestQueue.add(request);
            }
            current.startWorker();
        }
    }

    /**
     * Takes the server's word off the bar (a commit or a new code), so that a late reply is dropped.
     */
    public static void withdraw() {
        if (current != null) {
            current.idx++;
            if (ImeState.titleStyle > 1) {
                ImeState.titleStyle = 0;
                ImeService.candidateManager.buildMenuOrder();
            }
        }
    }

    static void applyVtln(String value) {
        vtln = value;
    }

    private void startWorker() {
        if (worker == null || !worker.isRunning()) {
            worker = new CloudQueryThread(callback, mContext);
            worker.setRunning(true);
            worker.start();
        }
    }

    void retryRequest() {
        if (last != null) {
            synchronized (requestQueue) {
                requestQueue.add(last);
            }
            startWorker();
        }
    }

    void stopRequest() {
        if (worker != null) {
            worker.setRunning(false);
            worker = null;
        }
        synchronized (requestQueue) {
            requestQueue.clear();
        }
    }

    /**
     * Shows the reply to the latest request as the bar's hint row, once; the worker stops when no
     * request is left.
     */
    void onResult(QueryResult result) {
        result.state = 0;
        if (result.idx == idx && this == current) {
            queryWindow.setState((byte) 0, 0);
            ImeState.hintString = new CoreString();
            ImeState.hintString.value = result.text;
            ImeState.hintString.index = -18;
            ImeState.titleStyle = 2;
            ImeService.candidateManager.buildMenuOrder();
            service.keyHandler.refreshCandidateView();
        }
        synchronized (requestQueue) {
            if (requestQueue.isEmpty() && worker != null) {
                worker.setRunning(false);
                worker = null;
            }
        }
    }

    // The worker's outcomes, handed to the main thread.
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onError(CloudQueryThread thread, int code) {
            handler.obtainMessage(8, code, 0).sendToTarget();
        }

        @Override
        public void onResult(QueryResult result) {
            handler.obtainMessage(11, result).sendToTarget();
        }

        @Override
        public void onFinished(CloudQueryThread thread) {
        }
    };

    /**
     * The query's state; a failed request (state 0 with an error code) is told in a toast, once until
     * a reply comes: no network (-12) or a busy service.
     */
    private static final class ToastWindow implements QueryWindow {
        private int state;
        private int failure;

        @Override
        public int getState() {
            return state;
        }

        @Override
        public void setState(byte state, int code) {
            this.state = state;
            if (state == 0 && code != failure && code != 0) {
                Toast.makeText(mContext, code == -12 ? R.string.mm_nonet : R.string.rec_busy, Toast.LENGTH_SHORT).show();
            }
            if (state == 0) {
                failure = code;
            }
        }
    }
}
