/*
 * Robolectric tests that check which screen a settings action opens, by reading back the next
 * activity intent that was started.
 */
package com.baidu.input.pub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.input_spec.ImeMainConfigActivity;
import com.baidu.input_spec.ImeUpdateActivityTest;
import com.baidu.input_spec.ImeUserExperienceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionDispatcherTest {
    @Test
    public void hardKeyboardEntryOpensTheKeyHandChooser() {
        Intent next = ImeUpdateActivityTest.clickSetting((byte) 3, "HKChooser");
        assertEquals(ImeUserExperienceActivity.class.getName(), next.getComponent().getClassName());
        // The byte extra "key" is read with default 0, so an intent without it fails here.
        assertEquals(3, next.getByteExtra("key", (byte) 0));
    }

    @Test
    public void logoMenuSettingsOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Action 2 from the logo menu, with a null third argument, is started from the application
        // context.
        ActionDispatcher.dispatch(app, (byte) 2, null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ImeMainConfigActivity.class.getName(), next.getComponent().getClassName());
    }
}
