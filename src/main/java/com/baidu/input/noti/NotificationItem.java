package com.baidu.input.noti;

// One notice of the IME's notice centre; reading it dismisses it.
public final class NotificationItem {
    public boolean isDismissed;

    public void markRead() {
        isDismissed = true;
    }
}
