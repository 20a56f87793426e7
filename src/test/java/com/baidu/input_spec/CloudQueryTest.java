/*
 * Checks the keyboard's cloud lookup against a local server. Each test starts the server and opens
 * the launcher so its network check runs, then starts the keyboard on a text field. It types
 * pinyin and waits for a candidate with index -18 in the bar's second slot. The tests then commit
 * that word by a tap or from the more-button list, or chain a further pick after it. The last test
 * stops the server and checks that the local candidates stay and a no-network toast is shown.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;

import com.baidu.input.ime.cand.CandidateBar;
import com.baidu.input.pub.ImeState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudQueryTest {
    /**
     * JUnit applies this rule around every test of the class.
     */
    @Rule
    public final ServerHost serverHost = new ServerHost();

    private ImeService ime;

    // Opens the launcher, whose network check stores the server's status (cloud query on), then
    // starts the keyboard on a text field.
    private EditText startKeyboard() throws Exception {
        ServerHost.start();
        StartHost.enableAsDefault();
        ActivityController<ImeMainConfigActivity> launcher = Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        // Polls until preference 1805 turns true, so the keyboard below is only built once the
        // launcher's check has stored it.
        ServerHost.waitFor(() -> ImeState.prefs.getBoolean(1805));
        // The launcher goes through pause, stop and destroy before the service is built, so only
        // the keyboard is live while typing.
        launcher.pause().stop().destroy();
        ime = Robolectric.buildService(ImeService.class).create().get();
        return StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
    }

    /** Types the keys, then waits for the server's word in the bar's second place. */
    private CandidateBar typeUntilTheServersWord(String... keys) throws Exception {
        CandidateBar bar = ime.candidateBarView.renderer;
        StartHost.type(ime, keys);
        // The reply comes after the keys, hence the poll. The null check covers the frames before
        // slot 1 is filled at all.
        ServerHost.waitFor(() -> bar.candidates[1] != null && bar.candidates[1].index == -18);
        return bar;
    }

    @Test
    public void pinyinShowsTheServersWordOnTheBarAndPickingItCommitsIt() throws Exception {
        EditText field = startKeyboard();
        CandidateBar bar = typeUntilTheServersWord("x", "i", "n", "w", "e", "n");
        assertEquals("新闻", bar.candidates[1].value);
        StartHost.tapCandidate(ime, 1);
        assertEquals("新闻", field.getText().toString());
    }

    @Test
    public void theServersWordIsInTheMoreButtonsListWherePickingItCommitsIt() throws Exception {
        EditText field = startKeyboard();
        CandidateBar bar = typeUntilTheServersWord("n", "i");
        String word = bar.candidates[1].value;
        StartHost.draw(ime.mainView);
        // The keyboard is drawn first so the bar has its layout before entry 1 is picked from the
        // more-button list.
        CandidateBarTest.pickFromMore(ime, 1);
        assertEquals(word, field.getText().toString());
    }

    @Test
    public void afterAWordIsPickedBesideTheServersWordTheNextPinyinShowsItsWords() throws Exception {
        EditText field = startKeyboard();
        CandidateBar bar = typeUntilTheServersWord("n", "i");
        // Slot 2 holds a candidate beside the server's word in slot 1, and it is this one that
        // gets committed.
        String word = bar.candidates[2].value;
        StartHost.tapCandidate(ime, 2);
        StartHost.type(ime, "z", "h", "o", "n", "g");
        StartHost.draw(ime.mainView);
        // A non-zero count shows the bar refilled for "zhong" after the pick. Its first entry is
        // committed, so the field must read word followed by next.
        assertTrue(bar.candCount > 0);
        String next = bar.candidates[0].value;
        StartHost.tapCandidate(ime, 0);
        assertEquals(word + next, field.getText().toString());
    }

    @Test
    public void withTheServerStoppedTypingStaysAsItWasAndTheFailureIsShown() throws Exception {
        EditText field = startKeyboard();
        // The server is stopped after the launcher's check has stored its status, so the lookup
        // made while typing finds no server.
        LocalServer.stop();
        CandidateBar bar = ime.candidateBarView.renderer;
        StartHost.type(ime, "n", "i");
        ServerHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(ime.getString(R.string.mm_nonet), ShadowToast.getTextOfLatestToast());
        // The pinyin stays in the field as typed. Slot 0 still holds the local 你, and slot 1
        // carries no index -18.
        assertEquals("ni", field.getText().toString());
        assertEquals("你", bar.candidates[0].value);
        assertTrue(bar.candidates[1].index != -18);
    }
}
