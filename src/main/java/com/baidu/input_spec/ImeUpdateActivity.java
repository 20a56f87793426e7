package com.baidu.input_spec;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.BiwordDownloadDialog;
import com.baidu.FeedbackDialog;
import com.baidu.ResourceUpdateDialog;
import com.baidu.UpdateTask;
import com.baidu.WordFileDialog;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeState;

// Runs one job picked by the byte extra "type": 3 cloud optimisation, 7 update check (also with
// "from_keyboard"), 8 import, 11 export and 12 reset (with "name", the entry's title, and
// "restype" 1..5), 9 and 10 the phone entries, 13 default settings, 14 list clean, 15 feedback.
// Types 1, 4 and 5 are the biword download modes (ActionDispatcher.createIntent).
public final class ImeUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        byte type = getIntent().getByteExtra("type", (byte) 0);
        switch (type) {
            case 3:
            case 9:
            case 10:
                new ResourceUpdateDialog(this);
                break;
            case 7:
                new UpdateTask(this, false, true, null);
                break;
            case 15:
                new FeedbackDialog(this);
                break;
            case 1:
            case 4:
            case 5:
                // the download runs in its notification and finishes this activity
                new BiwordDownloadDialog(this, type);
                break;
            case 8:
            case 11:
            case 12:
            case 14:
                new WordFileDialog(this, type, getIntent().getByteExtra("restype", (byte) 0),
                        getIntent().getCharSequenceExtra("name"));
                break;
            case 13:
                // default settings: both halves back to a fresh install's, then the keyboard reads them again
                ImeState.prefs.restoreDefaults(this);
                getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit().clear().commit();
                ImeSettings.apply(this, true);
                if (ImeState.imeService != null) {
                    ImeState.imeService.resetSysState();
                }
                finish();
                break;
            default:
                // no caller starts another type
                finish();
        }
    }
}
