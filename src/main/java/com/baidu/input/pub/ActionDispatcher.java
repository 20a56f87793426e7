package com.baidu.input.pub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.input_spec.ImeCellManActivity;
import com.baidu.input_spec.ImeCommonWordsActivity;
import com.baidu.input_spec.ImeMainConfigActivity;
import com.baidu.input_spec.ImeSearchActivity;
import com.baidu.input_spec.ImeThemeActivity;
import com.baidu.input_spec.ImeUpdateActivity;
import com.baidu.input_spec.ImeUserExperienceActivity;
import com.baidu.input_spec.R;

// Runs the numbered actions that the keyboard, menus and settings screens ask for; the screen
// opened gets the action's text (the selected text of 3 and 4) as EXTRA_TEXT.
public final class ActionDispatcher {

    public static void dispatch(Context context, byte action, String arg) {
        Intent intent;
        switch (action) {
            case 2:
                // The logo menu's settings item.
                intent = new Intent(context, ImeMainConfigActivity.class);
                break;
            case 3:
            case 26:
                // Search the selected text (function key 70); the map page's search box, whose
                // text goes back to the page as its result.
                intent = new Intent(context, ImeSearchActivity.class);
                break;
            case 4:
                // Share the selected text (function key 68).
                intent = new Intent(context, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 9);
                break;
            case 5:
                // CIKULISTPREF<arg> of the dictionary list: the cell manager's list of that name
                intent = new Intent(context, ImeCellManActivity.class);
                intent.putExtra("key", 48424);
                intent.putExtra("index", (byte) 2);
                intent.putExtra("name", arg);
                break;
            case 9:
                // The skin screen (function key 13); like its settings entry, it needs storage.
                intent = new Intent(context, ImeThemeActivity.class);
                intent.putExtra("key", 48424);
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
            case 33:
            case 34:
                // The notice centre (screen 4): the logo menu's item, or the notice on the bar's
                // slide strip.
                intent = new Intent(context, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 4);
                break;
            case 35:
            case 41:
                // The key-hand mode chooser (screen 3 of ImeUserExperienceActivity), also the
                // settings key HKChooser.
                intent = new Intent(context, ImeUserExperienceActivity.class);
                intent.putExtra("key", (byte) 3);
                break;
            case 42:
                // The common words list (function key 75).
                intent = new Intent(context, ImeCommonWordsActivity.class);
                break;
            default:
                throw new UnsupportedOperationException("gap");
        }
        intent.putExtra(Intent.EXTRA_TEXT, arg);
        if (action == 26) {
            ((Activity) context).startActivityForResult(intent, action);
            return;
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
