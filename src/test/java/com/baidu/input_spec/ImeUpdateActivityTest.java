/*
 * Drives the settings screens under Robolectric to check that the bigram entry of one sub screen
 * launches ImeUpdateActivity, which starts a download task and finishes at once. clickSetting is
 * shared with the other test classes: it builds the sub screen from a settype extra, clicks one
 * preference by its key and hands back whatever intent that click started.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;

import com.baidu.DownloadTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImeUpdateActivityTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    // clicks the entry key on the settings sub screen settype and returns the intent it starts
    public static Intent clickSetting(byte settype, String key) {
        // The sub screen is built from this byte extra, so settype decides which keys
        // findPreference can find there; an unknown key gives a null preference.
        Intent open = new Intent().putExtra("settype", settype);
        ImeSubConfigActivity sub = Robolectric.buildActivity(ImeSubConfigActivity.class, open).setup().get();
        PreferenceScreen screen = sub.getPreferenceScreen();
        sub.onPreferenceTreeClick(screen, screen.findPreference(key));
        return shadowOf(sub).getNextStartedActivity();
    }

    @Test
    public void biwordEntryStartsTheBiwordDownload() {
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        Intent job = clickSetting((byte) 5, "DEL_BIWORDS");
        assertEquals(ImeUpdateActivity.class.getName(), job.getComponent().getClassName());

        ImeUpdateActivity update = Robolectric.buildActivity(ImeUpdateActivity.class, job).create().get();
        assertTrue(DownloadTask.isTaskActive(68));
        assertTrue(update.isFinishing());
        // Task 68 is removed so the download this test started is not still active when a later
        // test checks it.
        DownloadTask.removeTask(68);
    }
}
