/*
 * Turns double pinyin on, opens the scheme editor from a settings entry, replaces its text and
 * confirms. It then checks through the keyboard that the new scheme is what two keys produce. The
 * edit helper returns the text the editor first showed, so each test can also check where that
 * text came from: the engine's current scheme, or the custom scheme file on disk.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeSpEditActivityTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    @Before
    public void doublePinyinOn() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the setting is in place before the settings screen below is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shuangpin", true).commit();
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
    }

    // opens the editor from the entry, gives it the scheme and confirms; returns the text it showed
    private static String edit(String key, String scheme) {
        Intent open = ImeUpdateActivityTest.clickSetting((byte) 5, key);
        ImeSpEditActivity editor = Robolectric.buildActivity(ImeSpEditActivity.class, open).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        // The editor's layout puts the confirm control at child 0 and the EditText at child 1.
        EditText text = (EditText) layout.getChildAt(1);
        String shown = text.getText().toString();
        text.setText(scheme);
        layout.getChildAt(0).performClick();
        assertTrue(editor.isFinishing());
        return shown;
    }

    @Test
    public void theEditedSchemeIsWhatTheKeyboardTypes() {
        String shown;
        // The engine object is shared, so it is read while holding its monitor.
        synchronized (ImeState.engine) {
            shown = ImeState.engine.PlSPGetScheme();
        }
        assertEquals(shown, edit("spedit2", "n n in\nj j i\n"));
        // With the saved scheme, n then j yields 你 as the first candidate.
        assertEquals("你", DictionaryJobsTest.typed("n", "j").get(0));
    }

    @Test
    public void theCustomSchemeFileIsEditedAndTyped() throws Exception {
        File custom = new File(ImeState.baseDir + ResourceStrings.paths[3]);
        Files.write(custom.toPath(), "n n in\nk k ao\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("n n in\nk k ao\n", edit("spedit6", "n n in\nk k i\n"));
        // Confirming overwrote the custom file with exactly the new scheme text.
        assertEquals("n n in\nk k i\n", new String(Files.readAllBytes(custom.toPath()), StandardCharsets.UTF_8));
        assertEquals("你", DictionaryJobsTest.typed("n", "k").get(0));
    }
}
