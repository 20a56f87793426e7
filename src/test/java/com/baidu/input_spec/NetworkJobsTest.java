/*
 * Runs jobs that talk to a server started by ServerHost: crash log upload, user-experience
 * uploads, the launch network check and report, the bigram dictionary install, resource downloads
 * and feedback, and their failure once the server stops. runJob drives one job screen to its final
 * dialog and closes it; startSettings starts the server, makes the keyboard default and opens the
 * main settings screen, after which several uploads are awaited. Checks on job results are passed
 * to ServerHost.waitFor as conditions rather than asserted at once, and ServerHost.uploads gives
 * what the server received under a name.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.baidu.input.pub.CoreCrashHandler;
import com.baidu.input.pub.EventReceiver;
import com.baidu.input.pub.ImeState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    // Runs the job of the settings entry key on sub screen settype; returns the message it ends with,
    // whose button ends the job.
    private static String runJob(int settype, String key) throws Exception {
        Intent job = ImeUpdateActivityTest.clickSetting((byte) settype, key);
        // The dialog list is reset so getLatestAlertDialog sees only this job's dialogs, not one
        // left by a settings screen or an earlier job.
        ShadowAlertDialog.reset();
        ImeUpdateActivity update = Robolectric.buildActivity(ImeUpdateActivity.class, job).create().get();
        // The feedback job first asks for text; its edit view gets a message and the positive
        // button sends it.
        if ("FEEDBACK".equals(key)) {
            AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText("候选词很准");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The wait ends when the latest dialog is not a progress dialog and its message mentions
        // success, failure, thanks or network; (?s) lets . match across the lines of a
        // two-resource message.
        ServerHost.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().matches("(?s).*(成功|失败|谢谢|网络).*")
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog result = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The positive button ends the job, and once the looper runs the activity must be
        // finishing.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(update.isFinishing());
        return shadowOf(result).getMessage().toString();
    }

    private static void startSettings() throws Exception {
        ServerHost.start();
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
    }

    @Test
    public void theEnginesCrashLogReachesTheServerAtTheNextStart() throws Exception {
        startSettings();
        // Signal 11 goes to the crash handler, and the next settings start must upload a crash log
        // naming it.
        CoreCrashHandler.handleCoreCrash(11);
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        ServerHost.waitFor(() -> ServerHost.uploads("crash").contains("IME core is terminated by signal (11)"));
    }

    @Test
    public void inTheUserExperiencePlanTheLearnedWordsAndTheInputLogReachTheServer() throws Exception {
        ServiceController<ImeService> keyboard = Robolectric.buildService(ImeService.class).create();
        StartHost.startInput(keyboard.get(), InputType.TYPE_CLASS_TEXT);
        StartHost.type(keyboard.get(), "n", "i", "h", "a", "o", "空格", "n", "i", "空格");
        keyboard.destroy();
        Intent terms = ImeUpdateActivityTest.clickSetting((byte) 6, "USEREXP");
        ActivityController<ImeUserExperienceActivity> plan = Robolectric.buildActivity(ImeUserExperienceActivity.class, terms).setup();
        ViewGroup content = plan.get().findViewById(android.R.id.content);
        ((CheckBox) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(1)).setChecked(true);
        plan.destroy();
        startSettings();
        // the engine's learned words, and the keyboard's own input log among the crash list's logs
        ServerHost.waitFor(() -> ServerHost.uploads("words").contains("\t你好\t"));
        ServerHost.waitFor(() -> ServerHost.uploads("crash").contains("inputlog\nT\t你好\nT\t你\n"));
    }

    @Test
    public void theLaunchersNetworkCheckStoresTheServersStatusAndSendsTheDaysReport() throws Exception {
        ServerHost.start();
        // The pieces split at \nid=1& are counted before settings start, so the wait needs a new
        // report: with 3 pieces now, 4 are needed.
        int reports = ServerHost.uploads("report").split("\nid=1&").length;
        startSettings();
        // Pref 1805 must turn true once the network check has stored the server's status.
        ServerHost.waitFor(() -> ImeState.prefs.getBoolean(1805));
        ServerHost.waitFor(() -> ServerHost.uploads("report").split("\nid=1&").length > reports);
    }

    @Test
    public void theBigramDictionaryIsCheckedDownloadedAndInstalled() throws Exception {
        startSettings();
        Intent job = ImeUpdateActivityTest.clickSetting((byte) 5, "DEL_BIWORDS");
        Robolectric.buildActivity(ImeUpdateActivity.class, job).create();
        // Pref 2438 turning true marks the install, after which biword.dat must be gone from
        // logDir.
        ServerHost.waitFor(() -> ImeState.prefs.getBoolean(2438));
        assertFalse(new File(ImeState.logDir + "biword.dat").exists());
    }

    @Test
    public void cloudOptimisationAndThePhoneDictionariesDownloadTheirResources() throws Exception {
        startSettings();
        // Each resource job ends with one line per resource, and cloud optimisation leaves
        // resource2.dat in baseDir.
        assertEquals("资源一成功\n资源二成功", runJob(13, "CLOUDOPTIMIZATION"));
        assertTrue(new File(ImeState.baseDir + "resource2.dat").exists());
        assertEquals("资源一成功\n资源二成功", runJob(12, "PHONEDN"));
        assertEquals("资源一成功\n资源二成功", runJob(12, "BDPHONE"));
    }

    @Test
    public void feedbackIsSentToTheServerAndThanked() throws Exception {
        startSettings();
        assertEquals("反馈已发送，谢谢！", runJob(9, "FEEDBACK"));
        assertTrue(ServerHost.uploads("feedback").contains("候选词很准"));
    }

    @Test
    public void withTheServerStoppedTheJobsShowTheirFailure() throws Exception {
        startSettings();
        // With the server stopped the resource job reports both failures, and feedback ends with
        // the no-network string.
        LocalServer.stop();
        assertEquals("资源一失败\n资源二失败", runJob(13, "CLOUDOPTIMIZATION"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mm_nonet), runJob(9, "FEEDBACK"));
    }

    @Test
    public void anotherAppsInstallChangesNothing() throws Exception {
        ServerHost.start();
        // Android creates the manifest's receiver for the broadcast, in a process with no keyboard
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other"));
        // The receiver is called directly with the application context and no keyboard service
        // created.
        new EventReceiver().onReceive(RuntimeEnvironment.getApplication(), added);
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, a short sleep gives any report time to reach the server before
        // checking that none with id=2 arrived.
        Thread.sleep(300);
        assertFalse(ServerHost.uploads("report").contains("\nid=2&"));
    }
}
