package com.baidu.input.pub;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.input_spec.ImeCellManActivity;
import com.baidu.input_spec.ImeMainConfigActivity;
import com.baidu.input_spec.ImeThemeActivity;
import com.baidu.input_spec.ImeUpdateActivity;
import com.baidu.input_spec.ImeUserExperienceActivity;
import com.baidu.input_spec.R;

// Runs the numbered actions that the keyboard, menus and settings screens ask for.
public final class ActionDispatcher {

    public static void dispatch(Context context, byte action, String arg) {
        Intent intent;
        switch (action) {
            case 2:
                // The logo menu's settings item.
                intent = new Intent(context, ImeMainConfigActivity.class);
                break;
            case 5:
                // CIKULISTPREF<arg> of the dictionary list: the cell manager's list of that name
                intent = new Intent(context, ImeCellManActivity.class);
                intent.putExtra("key", 48424);
                intent.putExtra("index", (byte) 2);
                intent.putExtra("name", arg);
                break;
            case 15: {
                // impt_contact: the contacts' names become words
                int count;
                synchronized (ImeState.engine) {
                    ImeState.engine.postInit(context);
                    count = ImeState.engine.PlCtImport();
                }
                Toast.makeText(context, context.getString(R.string.contact_imported, count), Toast.LENGTH_SHORT).show();
                return;
            }
            case 9:
                // The skin screen (function key 13); like its settings entry, it needs storage.
                intent = new Intent(context, ImeThemeActivity.class);
                intent.putExtra("key", 48424);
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
