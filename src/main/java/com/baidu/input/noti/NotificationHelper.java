package com.baidu.input.noti;

import android.content.Context;

import com.baidu.input.pub.ImeState;

import java.util.HashMap;

// The IME's notice centre: notices by id, counted on the candidate bar's badge (ImeState.notiCounts[0]).
public final class NotificationHelper {
    private final HashMap<Integer, NotificationItem> items = new HashMap<Integer, NotificationItem>();

    public NotificationHelper(Context context) {
    }

    // Starts with no notice and an empty badge.
    public void initialize() {
        items.clear();
        clearBadge();
    }

    public void showNotification(int id, int arg, String text) {
        items.put(id, new NotificationItem());
        ImeState.notiCounts[0]++;
    }

    public NotificationItem getItem(int id) {
        return items.get(id);
    }

    public void clearBadge() {
        ImeState.notiCounts[0] = 0;
    }
}
