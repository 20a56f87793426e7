package com.baidu.input_spec;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.baidu.input.pref.PrefScreenController;

// A settings sub screen: the extra "settype" picks the preference screen, "title" names it.
public final class ImeSubConfigActivity extends PreferenceActivity {
    private PrefScreenController prefHelper;
    // set when this screen starts another one, so that the stop it causes does not finish it
    public boolean dirty;
    // opened from the keyboard's logo menu; passed on to the screens opened from here
    public boolean menuLogo;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        menuLogo = intent.getBooleanExtra("menulogo", false);
        prefHelper = new PrefScreenController(this, intent.getByteExtra("settype", (byte) -1));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen root, Preference prefer) {
        prefHelper.handleItemClick(root, prefer);
        return super.onPreferenceTreeClick(root, prefer);
    }

    @Override
    protected void onStart() {
        super.onStart();
        dirty = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!dirty) {
            finish();
        } else {
            dirty = false;
        }
    }
}
