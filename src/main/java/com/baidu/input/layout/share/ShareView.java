package com.baidu.input.layout.share;

import android.content.Context;
import android.content.Intent;
import android.view.View;

// The share screen (ImeUserExperienceActivity, key 9), built from the intent that opened it.
public class ShareView extends View {

    public ShareView(Context context, Intent intent) {
        super(context);
        // nothing in the tree starts the share screen, so what the intent carries is not known
        throw new UnsupportedOperationException("gap");
    }
}
