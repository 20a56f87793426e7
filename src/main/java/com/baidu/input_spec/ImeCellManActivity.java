package com.baidu.input_spec;

import android.app.Activity;
import android.os.Bundle;

// The cell dictionary manager. Only callers passing the int extra "key" 48424 get it. The settings
// send the byte extra "index" 1 for WORDUPDATE (with "fromsetting") and 2 for CELLMAN.
public final class ImeCellManActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("key", 0) != 48424) {
            finish();
            return;
        }
        // the pages need the engine's cell dictionary calls, which nothing in the tree shows
        throw new UnsupportedOperationException("gap");
    }
}
