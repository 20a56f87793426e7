package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImeGuiderActivityTest {
    @Test
    public void enableStepOpensTheInputMethodSettingsWithItsTip() {
        ImeMainConfigActivity main = Robolectric.buildActivity(ImeMainConfigActivity.class).create().get();
        Intent handOver = shadowOf(main).getNextStartedActivity();
        ImeGuiderActivity guide = Robolectric.buildActivity(ImeGuiderActivity.class, handOver).setup().get();

        guide.findViewById(R.id.enable).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
