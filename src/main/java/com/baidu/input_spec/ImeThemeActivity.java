package com.baidu.input_spec;

import android.app.Activity;
import android.os.Bundle;

// The skin screen. Only callers passing the int extra "key" 48424 get it.
public final class ImeThemeActivity extends Activity {
    // the screen's labels; [24] is the message for an image that cannot be read
    public static String[] themeLabels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("key", 0) != 48424) {
            finish();
            return;
        }
        // what the screen lists and how a skin is applied is not known from its callers
        throw new UnsupportedOperationException("gap");
    }
}
