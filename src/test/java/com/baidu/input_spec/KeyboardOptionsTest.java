/*
 * Checks options through typing on ImeService: English words suggested from letters, keys dimmed
 * by the pinyin typed so far, key counters and the input log, and per-field key lists with their
 * editor activity. Of the shared helpers, key finds a key of the current map by label, start opens
 * a plain text field, and pixels counts pixels of one color of a drawn bitmap inside a key's rect.
 * The list tests reset EditorStore's static state through newProcess so what one leaves in memory
 * does not reach the next.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.InputType;
import android.widget.EditText;

import com.baidu.KeyInfo2;
import com.baidu.input.ime.cand.CandidateBar;
import com.baidu.input.ime.editor.EditorStore;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The keyboard's options as a fresh install sets them: each job runs from typing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardOptionsTest {
    /**
     * Null slots in the key array are skipped; a label that is not found fails the test with the
     * label as the message.
     */
    static KeyInfo2 key(ImeService ime, String label) {
        for (KeyInfo2 key : ime.mainView.currentMap.keys) {
            if (key != null && label.equals(key.label)) {
                return key;
            }
        }
        throw new AssertionError(label);
    }

    static ImeService start() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        return ime;
    }

    /**
     * Counts pixels exactly equal to color over the half-open rect, right and bottom excluded, so
     * a 10 by 20 rect yields 0 to 200.
     */
    static int pixels(Bitmap shot, Rect r, int color) {
        int n = 0;
        for (int x = r.left; x < r.right; x++) {
            for (int y = r.top; y < r.bottom; y++) {
                n += shot.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void lettersThatReadBadlyAsPinyinAreSuggestedAsTheyAre() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        StartHost.type(ime, "w", "i", "f", "i");
        CandidateBar bar = ime.candidateBarView.renderer;
        // wifi must be offered at index 1, after the pinyin reading, and tapping it commits the
        // letters as typed.
        assertEquals("wifi", bar.candidates[1].value);
        StartHost.tapCandidate(ime, 1);
        assertEquals("wifi", field.getText().toString());
    }

    @Test
    public void anInitialDimsTheKeysOfNoFinalUntilAVowelFollows() {
        ImeService ime = start();
        // The map's themeColor serves as the dimming mask: a key counts as dimmed when any of its
        // drawn pixels has exactly that color.
        int mask = ime.mainView.currentMap.themeColor;
        StartHost.type(ime, "n");
        Bitmap shot = StartHost.draw(ime.mainView);
        // After n, b must be dimmed and i not; once i follows, b is no longer dimmed.
        assertTrue(pixels(shot, key(ime, "b").rect, mask) > 0);
        assertEquals(0, pixels(shot, key(ime, "i").rect, mask));
        StartHost.type(ime, "i");
        assertEquals(0, pixels(StartHost.draw(ime.mainView), key(ime, "b").rect, mask));
    }

    @Test
    public void typingCountsKeysPerKeyboardAndLogsTheInput() throws Exception {
        ImeService ime = start();
        // the first delete after a word closes its association list, the second deletes it
        StartHost.type(ime, "n", "i", "空格", "⌫", "⌫");
        // five keys on the pinyin keyboard (map 11), and its space function key
        assertEquals(5, ImeState.prefs.getInt(1656 + 11 - 1));
        // 11 << 16 | 38 = 720934, map 11 in the high half and key 38 in the low half.
        assertEquals(1, ImeState.prefs.getInt(11 << 16 | 38));
        // The log under baseDir and file name 55 is read as UTF-8; it must start with a T line for
        // 你 and then a K line starting with 8.
        String log = new String(Files.readAllBytes(Paths.get(ImeState.baseDir + ResourceStrings.fileNames[55])), "UTF-8");
        assertTrue(log, log.startsWith("T\t你\nK\t8\t"));
    }

    @Test
    public void urlAndPasswordFieldsGiveTheKeyboardTheirKeyLists() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        assertEquals("www.", ime.mainView.currentMap.listItems[0]);
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertEquals("1", ime.mainView.currentMap.listItems[0]);
    }

    @Test
    public void theListEditorOfTheSoftKeyboardSettingsChangesTheKeyListOfTheLastField() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        int url = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        StartHost.startInput(ime, url);
        // Sub screen 2's LISTEDIT entry opens the list editor for the field type input was last
        // started on, here the URL one.
        Intent edit = ImeUpdateActivityTest.clickSetting((byte) 2, "LISTEDIT");
        ImeListEditorActivity editor = Robolectric.buildActivity(ImeListEditorActivity.class, edit).setup().get();
        EditText list = editor.findViewById(R.id.editor);
        assertTrue(list.getText().toString().startsWith("www.\n.com\n"));
        // The edited text is one item per line, so .org becomes the first URL item, while the
        // password list still starts with 1, as does the editor's label extra for it.
        list.setText(".org\nftp://");
        editor.findViewById(R.id.ok).performClick();
        assertTrue(editor.isFinishing());
        StartHost.startInput(ime, url);
        assertEquals(".org", ime.mainView.currentMap.listItems[0]);
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        assertEquals("1", ime.mainView.currentMap.listItems[0]);
        assertEquals("1", ImeUpdateActivityTest.clickSetting((byte) 2, "LISTEDIT").getStringArrayExtra("label")[0]);

        // emptied, the list is the default again
        StartHost.startInput(ime, url);
        editor = Robolectric.buildActivity(ImeListEditorActivity.class, ImeUpdateActivityTest.clickSetting((byte) 2, "LISTEDIT")).setup().get();
        list = editor.findViewById(R.id.editor);
        assertEquals(".org\nftp://", list.getText().toString());
        list.setText("");
        editor.findViewById(R.id.ok).performClick();
        StartHost.startInput(ime, url);
        assertEquals("www.", ime.mainView.currentMap.listItems[0]);
    }

    @Test
    public void aListEditorRestoredInANewProcessKeepsTheOtherFieldsList() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        int password = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        StartHost.startInput(ime, password);
        ImeListEditorActivity editor = Robolectric.buildActivity(ImeListEditorActivity.class, ImeUpdateActivityTest.clickSetting((byte) 2, "LISTEDIT")).setup().get();
        ((EditText) editor.findViewById(R.id.editor)).setText("0\n9");
        editor.findViewById(R.id.ok).performClick();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Intent edit = ImeUpdateActivityTest.clickSetting((byte) 2, "LISTEDIT");
        // the URL list's editor comes back in a new process, where nothing has read the lists yet
        newProcess();
        // The intent was taken before newProcess; saving .org after it must leave the password
        // list set above, so its first item is still 0.
        editor = Robolectric.buildActivity(ImeListEditorActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.editor)).setText(".org");
        editor.findViewById(R.id.ok).performClick();
        StartHost.startInput(ime, password);
        assertEquals("0", ime.mainView.currentMap.listItems[0]);
        newProcess(); // the next test reads the lists of its own files
    }

    /** Forgets the lists held in memory, as a new process does. */
    private static void newProcess() {
        // Both static fields are reset together, loaded to false and data to null, so no list held
        // in memory is used afterwards.
        ReflectionHelpers.setStaticField(EditorStore.class, "loaded", false);
        ReflectionHelpers.setStaticField(EditorStore.class, "data", null);
    }
}
