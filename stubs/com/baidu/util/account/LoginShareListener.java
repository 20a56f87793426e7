package com.baidu.util.account;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the sign-in service's account sharing (outside code). No sign-in service runs here,
// so nobody is signed in: a listener is told so when it registers and hears nothing after that.
public interface LoginShareListener {
    List<LoginShareListener> LISTENERS = new ArrayList<LoginShareListener>();

    // account is the signed-in user's name, null when nobody is signed in
    void onLoginShare(String account);

    static void registerLinstener(LoginShareListener listener) {
        synchronized (LISTENERS) {
            if (!LISTENERS.contains(listener)) {
                LISTENERS.add(listener);
            }
        }
        listener.onLoginShare(null);
    }

    static void unregisterLinstener(LoginShareListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
    }
}
