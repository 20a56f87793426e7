/*
 * Drives the settings' dictionary jobs end to end. Each test opens the main settings with the
 * keyboard enabled as default. It triggers an entry through ImeUpdateActivityTest.clickSetting,
 * runs ImeUpdateActivity on the returned intent, and reads the message of the alert it ends with.
 * Word files are written as UTF-16LE with a byte-order mark into the backup folder. typed() builds
 * a fresh keyboard service on each call and returns the bar's candidates. This lets a test see
 * whether words appear or vanish after an import, export, reset, list clean, contacts import, or
 * the intake of an old install's files.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputType;

import com.baidu.input.ime.cand.CandidateBar;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryJobsTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    /**
     * Runs before every test, so each job starts with the main settings screen created and the
     * keyboard enabled as default.
     */
    @Before
    public void openSettings() {
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
    }

    /** The candidates the keyboard shows for the typed keys. */
    static List<String> typed(String... keys) {
        // A new service is built per call, so each list reflects the dictionaries at the moment of
        // the call.
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        StartHost.type(ime, keys);
        CandidateBar bar = ime.candidateBarView.renderer;
        List<String> words = new ArrayList<>();
        // Only the first candCount slots are read; anything past them in the array is ignored.
        for (int i = 0; i < bar.candCount; i++) {
            words.add(bar.candidates[i].value);
        }
        return words;
    }

    // the file of the dictionary jobs for that restype, in the storage's backup folder
    private static File file(int restype) {
        // Joins two path strings with the file name at index 60 + restype; restype 2, for example,
        // takes fileNames[62].
        return new File(ResourceStrings.strings[8] + ResourceStrings.strings[31] + ResourceStrings.fileNames[60 + restype]);
    }

    private static void write(File f, String words) throws Exception {
        // U+FEFF encoded as UTF-16LE gives the bytes FF FE at the start of the file, ahead of the
        // tab-separated lines.
        Files.write(f.toPath(), ("\uFEFF" + words).getBytes(StandardCharsets.UTF_16LE));
    }

    /** Runs the job that the entry of that settings screen starts; returns the message it ends with. */
    private static String runJob(byte settype, String key) throws Exception {
        Intent job = ImeUpdateActivityTest.clickSetting(settype, key);
        ImeUpdateActivity update = Robolectric.buildActivity(ImeUpdateActivity.class, job).create().get();
        AlertDialog result = null;
        // Polls up to 500 times with 10 ms sleeps, about 5 s, running the main looper each time. A
        // ProgressDialog is not taken as the result, so the loop waits past it for a plain alert.
        for (int i = 0; i < 500 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = ShadowAlertDialog.getLatestAlertDialog();
            if (result == null || result instanceof ProgressDialog) {
                result = null;
                Thread.sleep(10);
            }
        }
        // If no plain alert came within the loop, result is still null here and the test ends with
        // an exception.
        String message = shadowOf(result).getMessage().toString();
        // Clicking the positive button and idling the looper lets the activity finish, which the
        // next assertion checks.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(update.isFinishing());
        return message;
    }

    @Test
    public void importedWordsComeUpAndAnExportImportsBackAfterAReset() throws Exception {
        // One tab-separated entry for 沃塔 with pinyin wo'ta, written to restype 2's file.
        write(file(2), "p\two'ta\t沃塔\t9\n");
        assertEquals("导入完成", runJob((byte) 12, "impt2"));
        assertTrue(typed("w", "o", "t", "a").contains("沃塔"));

        // The file is removed so the export has to write it anew, which the read two lines down
        // proves.
        file(2).delete();
        assertTrue(runJob((byte) 7, "expt2").startsWith("已导出"));
        assertTrue(new String(Files.readAllBytes(file(2).toPath()), StandardCharsets.UTF_16LE).contains("wo'ta\t沃塔"));
        // After the reset the word is gone. Importing the exported file brings it back, so the
        // export's output is itself importable.
        assertEquals("已恢复", runJob((byte) 7, "reset2"));
        assertFalse(typed("w", "o", "t", "a").contains("沃塔"));
        runJob((byte) 12, "impt2");
        assertTrue(typed("w", "o", "t", "a").contains("沃塔"));
    }

    @Test
    public void importOfAMissingFileShowsItsMessage() throws Exception {
        // Deleting the file first makes the import find nothing, and it must end with texts[5].
        file(4).delete();
        assertEquals(ResourceStrings.texts[5], runJob((byte) 12, "impt4"));
    }

    @Test
    public void theListCleanEmptiesTheCellDictionaries() throws Exception {
        write(file(1), "p\tta'wo\t塔沃\t5\n");
        runJob((byte) 12, "impt1");
        assertTrue(typed("t", "a", "w", "o").contains("塔沃"));
        // The list clean under settype 5 must also remove the word imported through restype 1.
        assertEquals("词库列表已清理", runJob((byte) 5, "CIKULISTCLEAN"));
        assertFalse(typed("t", "a", "w", "o").contains("塔沃"));
    }

    @Test
    public void theDictionaryListEntryOpensTheCellList() {
        // This entry returns an intent instead of running a job. Its name extra equals the part of
        // the key after CIKULISTPREF.
        Intent next = ImeUpdateActivityTest.clickSetting((byte) 13, "CIKULISTPREFcell");
        assertEquals(ImeCellManActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cell", next.getStringExtra("name"));
    }

    /** The phone's contacts: one named 王力. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor.addRow(new Object[] {"1", "王力"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsImportMakesTheNamesWords() {
        // Registering under the contacts authority makes the import read 王力 from this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Intent none = ImeUpdateActivityTest.clickSetting((byte) 12, "impt_contact");
        // The contacts import opens no next screen and reports through a toast instead.
        assertEquals(null, none);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已导入联系人"));
        assertTrue(typed("w", "a", "n", "g", "l", "i").contains("王力"));
    }

    @Test
    public void anOldInstallsDictionariesAreTakenInWhileTheScreenIsUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two files in the app's files folder, UTF-8 without a byte-order mark: texts[36] with
        // four tab fields per line, texts[37] with three.
        Files.write(new File(app.getFilesDir(), ResourceStrings.texts[36]).toPath(), "lzw\t老朋友\t1\t旧短语\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app.getFilesDir(), ResourceStrings.texts[37]).toPath(), "ta'wo\t塔窝\t3\n".getBytes(StandardCharsets.UTF_8));
        ImeState.engine = null; // a new start of the process
        // While the test thread holds the prefs monitor, any code synchronizing on it blocks, so
        // the texts[36] file must still be there inside the block.
        synchronized (ImeState.prefs) { // holds the import at its first step: the screen comes up all the same
            Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(new File(app.getFilesDir(), ResourceStrings.texts[36]).exists());
        }
        File copy = new File(ImeState.logDir + ResourceStrings.texts[37]);
        // The wait needs texts[37] gone from both logDir and the files folder before preference
        // 1835 and the words are checked.
        ServerHost.waitFor(() -> !copy.exists() && !new File(app.getFilesDir(), ResourceStrings.texts[37]).exists());
        assertFalse(ImeState.prefs.getBoolean(1835));
        assertFalse(new File(app.getFilesDir(), ResourceStrings.texts[36]).exists());
        assertTrue(typed("l", "z", "w").contains("老朋友"));
        assertTrue(typed("t", "a", "w", "o").contains("塔窝"));
    }
}
