/*
 * Drives the phrase manager screen through its options menu and dialogs under Robolectric. Each
 * test adds a group, adds phrases into it and checks the screen's phraseItems list, then either
 * types the code on the keyboard or deletes marked phrases. The helpers share the controller and
 * screen fields set in the setup method. Every menu pick is followed by idling the main looper, so
 * posted work has run before anything is asserted.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.input.layout.myphrase.MyPhraseDeleterView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeMyPhraseActivityTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    private ActivityController<ImeMyPhraseActivity> controller;
    private ImeMyPhraseActivity screen;

    @Before
    public void openThePhraseManager() {
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        // The launch intent comes from the settings-click helper; without it the screen finishes
        // at once, as the last test shows.
        controller = Robolectric.buildActivity(ImeMyPhraseActivity.class, ImeUpdateActivityTest.clickSetting((byte) 11, "ci_edit")).setup();
        screen = controller.get();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        // Robolectric queues main-thread work until the looper is idled, so without this the list
        // and dialog would not yet reflect the pick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View shown() {
        // The content frame's first child is the view the screen currently shows: the group
        // ListView in openGroup, and the deleter view after menu 22 in the deletion test.
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    // picks the menu item, fills in the fields of the dialog it opens and confirms it
    private void fill(int id, String... texts) {
        menu(id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(dialog).getView();
        for (int i = 0; i < texts.length; i++) {
            // A dialog whose view is a single EditText takes the one text; otherwise the i-th text
            // goes into the i-th child, so fill(21, "dz", "北京市海淀区") sets child 0 to the code and
            // child 1 to the phrase.
            EditText field = (EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(i));
            field.setText(texts[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // adds the group and opens it
    private void openGroup(String name) {
        fill(11, name);
        ((ListView) shown()).performItemClick(null, screen.groupItems.indexOf(name), 0);
    }

    @Test
    public void aNewPhraseComesUpOnTheKeyboard() {
        openGroup("地址");
        fill(21, "dz", "北京市海淀区");
        assertEquals(Arrays.asList("dz 北京市海淀区"), screen.phraseItems);
        // Tearing the activity down before typing lets whatever it does on leaving run before the
        // keyboard is asked what d, z produce.
        controller.pause().stop().destroy();
        assertTrue(DictionaryJobsTest.typed("d", "z").contains("北京市海淀区"));
    }

    @Test
    public void twoPhrasesDeletedByCheckLeaveTheRest() {
        openGroup("问候");
        fill(21, "zs", "早上好");
        fill(21, "ws", "晚上好");
        fill(21, "za", "再见");
        menu(22);
        MyPhraseDeleterView deleter = (MyPhraseDeleterView) shown();
        menu(2);
        assertEquals(3, deleter.countDelItem());
        menu(4);
        assertEquals(0, deleter.countDelItem());
        // Rows 0 and 2 are zs and za, so after the delete only the middle phrase ws is left.
        deleter.performItemClick(null, 0, 0);
        deleter.performItemClick(null, 2, 0);
        RoboMenu options = new RoboMenu();
        screen.onPrepareOptionsMenu(options);
        assertEquals("删除(2)", options.findItem(5).getTitle().toString());

        menu(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ws 晚上好"), screen.phraseItems);
    }

    @Test
    public void aStartWithoutTheKeyClosesAtOnce() {
        ActivityController<ImeMyPhraseActivity> other = Robolectric.buildActivity(ImeMyPhraseActivity.class).setup();
        assertTrue(other.get().isFinishing());
        other.destroy();
    }
}
