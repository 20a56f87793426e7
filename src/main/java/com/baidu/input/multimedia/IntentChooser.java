/*
 * Resolves once, at construction, the activities that accept an Intent, and lists their labels in
 * a dialog. The chosen row's index maps straight back into the same targets list. isActive reports
 * true only after show has created the dialog and while it is showing.
 */
package com.baidu.input.multimedia;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * A list dialog of the activities that can take an Intent (e.g. a media item's share Intent);
 * the chosen one is started with it.
 */
public final class IntentChooser implements DialogInterface.OnClickListener {
    private final Context context;
    private final Intent intent;
    private final List<ResolveInfo> targets;
    private AlertDialog dialog;

    public IntentChooser(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        // Queried only once, so show and onClick both index this same ordered list.
        this.targets = context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public void show(CharSequence title) {
        PackageManager pm = context.getPackageManager();
        CharSequence[] labels = new CharSequence[targets.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = targets.get(i).loadLabel(pm);
        }
        dialog = new AlertDialog.Builder(context).setTitle(title).setItems(labels, this).create();
        dialog.show();
    }

    public boolean isActive() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        ResolveInfo target = targets.get(which);
        // Copying leaves the shared intent without a component, so one choice does not bind a
        // later one.
        Intent chosen = new Intent(intent);
        chosen.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        // NEW_TASK lets the start succeed when context is not an Activity.
        chosen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chosen);
    }
}
