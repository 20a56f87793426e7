/*
 * Checks what ImeUserExperienceActivity shows for the intent it is built with: the key-hand
 * chooser, the user-experience terms, the about dialog, the share list and the notice centre. Each
 * test reaches the activity as a user would, through a keyboard action or key on a created
 * ImeService or through a settings entry via ImeUpdateActivityTest.clickSetting, and replays the
 * started intent to build it. Dialog button clicks post their work, so the main looper is idled
 * before their effect is asserted.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.ImeState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImeUserExperienceActivityTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    @Test
    public void keyboardActionOpensTheKeyHandChooserThatSavesThePick() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        // Action 35 sent through the dispatcher makes the service start the chooser, and the
        // intent it started is replayed to build the activity.
        ActionDispatcher.dispatch(ime, (byte) 35, null);
        Intent chooser = shadowOf(ime).getNextStartedActivity();
        Robolectric.buildActivity(ImeUserExperienceActivity.class, chooser).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.full_radio).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's effect runs on the main looper, so it is idled before keyHandMode
        // is read; picking full_radio must give mode 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ImeSettings.keyHandMode);
    }

    @Test
    public void userExperienceEntryShowsTheTermsAndKeepsTheAnswer() {
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        Intent terms = ImeUpdateActivityTest.clickSetting((byte) 6, "USEREXP");
        ActivityController<ImeUserExperienceActivity> screen =
                Robolectric.buildActivity(ImeUserExperienceActivity.class, terms).setup();

        ViewGroup content = screen.get().findViewById(android.R.id.content);
        // The page is the first child of the content view's first child; its child 0 must be the
        // terms text and child 1 the join check box.
        ViewGroup page = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(((TextView) page.getChildAt(0)).getText().length() > 0);
        CheckBox join = (CheckBox) page.getChildAt(1);
        // The box's starting state is read first, so the assertion holds whichever answer was
        // stored before.
        boolean joined = join.isChecked();
        join.performClick();
        // The answer is checked only after the screen is destroyed, and pref 1839 must then hold
        // the flipped value.
        screen.destroy();
        assertEquals(!joined, ImeState.prefs.getBoolean(1839));
    }

    @Test
    public void aboutEntryShowsTheVersionDialog() {
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        Intent about = ImeUpdateActivityTest.clickSetting((byte) 0, "about");
        Robolectric.buildActivity(ImeUserExperienceActivity.class, about).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theShareKeyOpensTheShareScreenWhoseChosenAppGetsTheSelectedText() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        field.setText("hello world");
        field.setSelection(0, 5);
        // A fake app is registered for plain-text ACTION_SEND so the share screen has exactly one
        // entry, at position 0.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.chat";
        app.activityInfo.name = "com.example.chat.Send";
        shadowOf(ime.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        // Nine-key map, then its edit keys, then share starts the share screen with the selection,
        // here characters 0 to 5 of the field, "hello".
        StartHost.type(ime, "9键", "编辑", "分享");

        ActivityController<ImeUserExperienceActivity> screen = Robolectric.buildActivity(
                ImeUserExperienceActivity.class, shadowOf(ime).getNextStartedActivity()).setup();
        ListView apps = (ListView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // Item 0 is the only registered app; the started intent must name its activity and carry
        // the selected text, and the screen finishes.
        apps.performItemClick(null, 0, 0);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("com.example.chat.Send", sent.getComponent().getClassName());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theNoticeCentreShowsItsNoticeUntilClosed() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        CandidateBarTest.compose(ime);
        CandidateBarTest.tapLogoMenuItem(ime, 0); // the notice centre
        ActivityController<ImeUserExperienceActivity> screen = Robolectric.buildActivity(
                ImeUserExperienceActivity.class, shadowOf(ime).getNextStartedActivity()).setup();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // With no notices the dialog shows the empty-message text, and its neutral button closes
        // the activity once the looper runs.
        assertEquals("暂无新消息", shadowOf(notice).getMessage());
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }
}
