/*
 * Runs the app's update check against the local server. The first test offers version code 2,
 * waits for the launcher's network check to post notice 16, and presses Back on the keyboard to
 * start ImeUpdateActivity. It then accepts the offer and checks that the served package reaches
 * the installer. The second test offers code 1, reads the already-latest message, then stops the
 * server and reads the no-network message. check resets the dialog shadow before each run, and the
 * ServerHost rule waits for outstanding requests and stops the server after each test.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;

import com.baidu.input.pub.ImeState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateCheckTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    // Runs the update check of ImeUpdateActivity (type 7) and returns the dialog it ends with.
    private static AlertDialog check(Intent job) throws Exception {
        // Without the reset, a dialog left over from an earlier check would end the wait at once.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(ImeUpdateActivity.class, job).create();
        // waitFor runs the main looper while the request is answered, and fails if no dialog has
        // shown after 10 s.
        ServerHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void back(ImeService ime) {
        ime.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aNewerVersionIsNoticedOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // start copies the server folder on its first call in the JVM and returns the copy, so the
        // package it serves can be compared at the end.
        File server = ServerHost.start();
        ServerHost.offerVersion(2);
        StartHost.enableAsDefault();
        // the launcher's network check finds the newer version and posts notice 16
        ActivityController<ImeMainConfigActivity> launcher = Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        // The null check keeps the wait from throwing before ImeState.notificationManager is set.
        ServerHost.waitFor(() -> ImeState.notificationManager != null && ImeState.notificationManager.getItem(16) != null);
        launcher.pause().stop().destroy();

        // the keyboard's Back then opens the update check, which offers the version
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        ReflectionHelpers.setField(ime, "mDecorViewVisible", true); // the keyboard's window is up
        back(ime);
        // Back starts the check through the application, so the intent is read from the
        // application's shadow rather than an activity's.
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(7, job.getByteExtra("type", (byte) 0));
        assertTrue(job.getBooleanExtra("from_keyboard", false));
        AlertDialog offer = check(job);
        assertEquals(ime.getString(R.string.ime_upgraded) + " 2.0", shadowOf(offer).getMessage().toString());

        // taking it downloads the package and its bigram dictionary, which is installed, then hands
        // the package to the installer
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in the queue for the get below. The wait ends once the
        // installer's intent has been started.
        ServerHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertNotNull(ImeState.notificationManager.getItem(11));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer must have the same content as the server's resource.
        assertEquals(Files.readString(new File(server, "resource/input_spec.apk").toPath()),
                Files.readString(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void theSameVersionIsSaidSoAndAStoppedServerIsToldAsNoNetwork() throws Exception {
        ServerHost.start();
        ServerHost.offerVersion(1);
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        Intent job = ImeUpdateActivityTest.clickSetting((byte) 6, "IMEUPDATE");
        assertEquals("已是最新版本", shadowOf(check(job)).getMessage().toString());

        LocalServer.stop();
        // The same job runs again with the server stopped, so the only difference between the two
        // dialogs is the server's state.
        AlertDialog failed = check(job);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mm_nonet), shadowOf(failed).getMessage().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
