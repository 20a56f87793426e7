/*
 * Types on a Robolectric-built input method through StartHost.type, which takes key labels, and
 * checks the field text, the candidate bar, the key map type and the tip popup. The start helper
 * builds a fresh service each time and stores it in the ime field that type uses. Calling it
 * again, as the number and email test does, replaces the keyboard under test.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.baidu.input.ime.cand.CandidateBar;
import com.baidu.input.pub.ImeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeServiceTypingTest {
    private ImeService ime;

    private void type(String... labels) {
        StartHost.type(ime, labels);
    }

    private EditText start(int inputType) {
        ime = Robolectric.buildService(ImeService.class).create().get();
        return StartHost.startInput(ime, inputType);
    }

    @Test
    public void pinyinShowsCandidatesOnTheBarAndCommitsThePickedOne() {
        EditText field = start(InputType.TYPE_CLASS_TEXT);
        CandidateBar bar = ime.candidateBarView.renderer;

        // The pinyin is composed in the field while the bar lists its words; space takes the first.
        type("n", "i");
        assertEquals("ni", field.getText().toString());
        assertTrue(bar.candCount > 1);
        assertEquals("你", bar.candidates[0].value);
        type("空格");
        assertEquals("你", field.getText().toString());

        // Delete takes back a pinyin letter; a touch on the bar commits the word under it.
        type("n", "i", "⌫");
        // The second ni is still being composed when ⌫ removes its i, so the field shows the
        // committed 你 followed by the remaining n.
        assertEquals("你n", field.getText().toString());
        type("i");
        // The second candidate is read before the tap, since the bar's list belongs to the pinyin
        // being committed.
        String second = bar.candidates[1].value;
        StartHost.tapCandidate(ime, 1);
        assertEquals("你" + second, field.getText().toString());
    }

    @Test
    public void theSwitchKeyTogglesEnglishWhereShiftUppercasesOneLetter() {
        EditText field = start(InputType.TYPE_CLASS_TEXT);
        type("英");
        assertEquals(6, ime.mainView.currentMap.type);
        // Shift affects only H, so i stays lower case; 中 returns to the map type the field started
        // on, where n, i and space commit 你.
        type("⇧", "H", "i", "中", "n", "i", "空格");
        assertEquals("Hi你", field.getText().toString());
        assertEquals(11, ime.mainView.currentMap.type);
    }

    @Test
    public void enterRunsTheSearchOfASearchFieldWhoseOptionsAlsoCarryFlags() {
        ime = Robolectric.buildService(ImeService.class).create().get();
        // The options carry IME_FLAG_NO_EXTRACT_UI next to the search action, so enter has to pick
        // out the action bits; the listener must then see exactly one IME_ACTION_SEARCH.
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT,
                EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        List<Integer> actions = new ArrayList<>();
        // List.add returns true, which the lambda returns, so the field treats each action as
        // handled.
        field.setOnEditorActionListener((view, action, event) -> actions.add(action));
        type("⏎");
        assertEquals(Arrays.asList(EditorInfo.IME_ACTION_SEARCH), actions);
    }

    @Test
    public void deletingAPinyinKeyByKeyShowsTheTipOnTheDeleteKey() {
        start(InputType.TYPE_CLASS_TEXT);
        StartHost.draw(ime.mainView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(31)); // the first frame's popup closes
        // Five letters and five deletes take the whole pinyin away one key at a time.
        type("n", "i", "h", "a", "o", "⌫", "⌫", "⌫", "⌫", "⌫");
        assertTrue(ImeState.keymapPopup.isShowing());
        assertEquals(5, ImeState.keymapPopup.getType()); // the tip (HintAnimator)
        StartHost.draw(ImeState.keymapPopup); // its first frame finds the ⌫ key and draws its text
        assertEquals(1, ImeState.prefs.getByte(2100)); // so tip 0 is marked shown
    }

    @Test
    public void comingBackFromTheNumberPadOfTheNineKeyShowsTheTipOnItsDefKey() {
        start(InputType.TYPE_CLASS_TEXT);
        StartHost.draw(ime.mainView);
        type("9键", "123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(31));
        type("返回");
        StartHost.draw(ImeState.keymapPopup);
        assertEquals(2, ImeState.prefs.getByte(2100)); // tip 1 found its key and was drawn
    }

    @Test
    public void numberAndEmailFieldsOpenTheirKeyboards() {
        EditText field = start(InputType.TYPE_CLASS_NUMBER);
        assertEquals(9, ime.mainView.currentMap.type);
        type("4", "2");
        assertEquals("42", field.getText().toString());
        start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Email fields get type 6, the same map the 英 key switched to in the English test.
        assertEquals(6, ime.mainView.currentMap.type);
    }
}
