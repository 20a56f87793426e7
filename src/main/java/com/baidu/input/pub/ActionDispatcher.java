package com.baidu.input.pub;

import android.content.Context;
import android.content.Intent;

import com.baidu.input_spec.ImeUserExperienceActivity;

// Runs the numbered actions that the keyboard, menus and settings screens ask for.
public final class ActionDispatcher {

    public static void dispatch(Context context, byte action, String arg) {
        Intent intent;
        switch (action) {
            case 35:
                // The key-hand mode chooser (screen 3 of ImeUserExperienceActivity).
                intent = new Intent(context, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 3);
                break;
            default:
                throw new UnsupportedOperationException("gap");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static Intent createIntent(Context context, int mode, int index, boolean fromKeyboard) {
        throw new UnsupportedOperationException("gap");
    }
}
