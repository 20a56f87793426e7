package com.baidu.input.pub;

import android.content.Context;
import android.content.Intent;

import com.baidu.input_spec.ImeMainConfigActivity;
import com.baidu.input_spec.ImeUpdateActivity;
import com.baidu.input_spec.ImeUserExperienceActivity;

// Runs the numbered actions that the keyboard, menus and settings screens ask for.
public final class ActionDispatcher {

    public static void dispatch(Context context, byte action, String arg) {
        Intent intent;
        switch (action) {
            case 2:
                // The logo menu's settings item.
                intent = new Intent(context, ImeMainConfigActivity.class);
                break;
            case 35:
            case 41:
                // The key-hand mode chooser (screen 3 of ImeUserExperienceActivity), also the
                // settings key HKChooser.
                intent = new Intent(context, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 3);
                break;
            default:
                throw new UnsupportedOperationException("gap");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Starts the ImeUpdateActivity job of that type (the biword download passes its mode); both
    // callers pass index -1, which nothing reads.
    public static Intent createIntent(Context context, int mode, int index, boolean fromKeyboard) {
        Intent intent = new Intent(context, ImeUpdateActivity.class);
        intent.putExtra("type", (byte) mode);
        intent.putExtra("from_keyboard", fromKeyboard);
        return intent;
    }
}
