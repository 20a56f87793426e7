package com.baidu.input.layout.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

// The share screen (ImeUserExperienceActivity, key 9), built from the intent that opened it: the
// apps that take its text (EXTRA_TEXT, the selected text of ActionDispatcher action 4); the one
// tapped gets the text and the screen closes.
public class ShareView extends ListView implements AdapterView.OnItemClickListener {
    private final Intent share;
    private final List<ResolveInfo> targets;

    public ShareView(Context context, Intent intent) {
        super(context);
        share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
        PackageManager pm = context.getPackageManager();
        targets = pm.queryIntentActivities(share, 0);
        CharSequence[] labels = new CharSequence[targets.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = targets.get(i).loadLabel(pm);
        }
        setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, labels));
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo target = targets.get(position);
        share.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        getContext().startActivity(share);
        ((Activity) getContext()).finish();
    }
}
