/*
 * Reaches the common-words screen by typing the keyboard's 9键, 编辑 and 更多 keys and building the
 * activity from the intent the service started. It then adds a phrase through the add dialog and
 * checks that the phrase heads the list.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImeCommonWordsActivityTest {
    @Test
    public void theCommonWordsKeyOpensTheListWhereAnAddedWordComesFirst() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        StartHost.type(ime, "9键", "编辑", "更多");
        // The service's next started intent is the one the 更多 key launched; building from it keeps
        // its extras.
        ImeCommonWordsActivity screen = Robolectric.buildActivity(ImeCommonWordsActivity.class,
                shadowOf(ime).getNextStartedActivity()).setup().get();

        screen.findViewById(R.id.btn_add_common).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("添加", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("我快到了");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView words = (ListView) screen.findViewById(R.id.lst_commons);
        assertEquals("我快到了", words.getAdapter().getItem(0));
    }
}
