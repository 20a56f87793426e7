package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.ImeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImeUserExperienceActivityTest {
    @Test
    public void keyboardActionOpensTheKeyHandChooserThatSavesThePick() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        ActionDispatcher.dispatch(ime, (byte) 35, null);
        Intent chooser = shadowOf(ime).getNextStartedActivity();
        Robolectric.buildActivity(ImeUserExperienceActivity.class, chooser).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.full_radio).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        ViewGroup page = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(((TextView) page.getChildAt(0)).getText().length() > 0);
        CheckBox join = (CheckBox) page.getChildAt(1);
        boolean joined = join.isChecked();
        join.performClick();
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
}
