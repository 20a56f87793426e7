/*
 * Tests the cell dictionary pages against the local server. Each test starts the server and opens
 * the settings screen. open() follows a settings entry to its intent and builds ImeCellManActivity
 * on it. installFood() takes the update page's list, checks and clicks its second item, and waits
 * for the installed message. After that, the keyboard's candidates and the manage page's list are
 * checked. A stopped server must end the update page with the no-network alert.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeCellManActivityTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    @Before
    public void openSettings() throws Exception {
        ServerHost.start();
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
    }

    // the page that the entry key of the settings sub screen settype opens
    private static ImeCellManActivity open(int settype, String key) {
        Intent page = ImeUpdateActivityTest.clickSetting((byte) settype, key);
        return Robolectric.buildActivity(ImeCellManActivity.class, page).setup().get();
    }

    /**
     * The latest alert, cast to AlertDialog; null while none has been shown.
     */
    private static AlertDialog shown() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean shows(String message) {
        // String.valueOf turns a null message into the text "null", so a dialog without a message
        // does not match an ordinary text.
        return shown() != null && message.equals(String.valueOf(shadowOf(shown()).getMessage()));
    }

    // 美食 (the server's cell/food.txt) chosen from the update page's list
    private static void installFood() throws Exception {
        ImeCellManActivity page = open(6, "WORDUPDATE");
        // The list is filled from the server after the page is built, hence the wait for the
        // adapter.
        ServerHost.waitFor(() -> page.getListAdapter() != null);
        assertEquals("美食（3个词）", page.getListAdapter().getItem(1));
        // The click uses position and id 1 with no view, the item whose text was just checked.
        page.getListView().performItemClick(null, 1, 1);
        ServerHost.waitFor(() -> shows("已安装美食"));
    }

    @Test
    public void aCellDownloadedFromTheListComesUpOnTheKeyboard() throws Exception {
        installFood();
        assertTrue(DictionaryJobsTest.typed("j", "i", "a", "o", "z", "i").contains("饺子"));
    }

    @Test
    public void removingACellOnTheManagePageTakesItsWordsAway() throws Exception {
        installFood();
        ImeCellManActivity page = open(5, "CELLMAN");
        assertEquals("美食（3个词）", page.getListAdapter().getItem(0));
        page.getListView().performItemClick(null, 0, 0);
        // Removal asks for confirmation first. Its positive button is clicked and the looper idled
        // before the list is read.
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page.getListAdapter().getCount());
        assertFalse(DictionaryJobsTest.typed("j", "i", "a", "o", "z", "i").contains("饺子"));
    }

    @Test
    public void withTheServerStoppedTheUpdatePageShowsItsFailure() throws Exception {
        LocalServer.stop();
        ImeCellManActivity page = open(6, "WORDUPDATE");
        ServerHost.waitFor(() -> shows(RuntimeEnvironment.getApplication().getString(R.string.mm_nonet)));
        // Closing the failure alert must finish the page.
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }
}
