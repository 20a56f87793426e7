package com.baidu.input_spec;

import android.app.Activity;
import android.os.Bundle;

// The editor the settings keys spedit2 and spedit6 open, with the byte extra "key" 2 or 6.
public final class ImeSpEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // what is edited for either key is not known from the callers
        throw new UnsupportedOperationException("gap");
    }
}
