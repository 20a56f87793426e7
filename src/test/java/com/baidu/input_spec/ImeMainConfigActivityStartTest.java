/*
 * Checks both launcher starts. Without the keyboard enabled, the launcher hands over to the setup
 * guide and finishes. The guide's enable button then opens the system input-method settings and
 * shows a toast. Once StartHost.enableAsDefault has run, the settings screen itself shows, with
 * its general_setting entry.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImeMainConfigActivityStartTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    @Test
    public void notEnabledHandsOverToTheGuide() {
        ImeMainConfigActivity main = Robolectric.buildActivity(ImeMainConfigActivity.class).create().get();
        // Only create is run, and the hand-over is already recorded by then.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ImeGuiderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The guide's enable step opens the system's input method settings with its tip.
        ImeGuiderActivity guide = Robolectric.buildActivity(ImeGuiderActivity.class, next).setup().get();
        guide.findViewById(R.id.enable).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void enabledAndDefaultShowsTheMainScreen() {
        StartHost.enableAsDefault();
        ImeMainConfigActivity main = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        assertNotNull(main.getPreferenceScreen().findPreference("general_setting"));
    }
}
