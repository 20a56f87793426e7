/*
 * Runs the main settings screen. onCreate first loads strings, directories, display and engine
 * state, and sends the user to ImeGuiderActivity when this input method is not the system default.
 * Otherwise it hands preference clicks to a PrefScreenController, starts a background import of
 * old dictionary files when pref 1835 asks for one, and starts network, HTTP, bitmap and crash-log
 * helpers. The screen finishes on stop unless skipStopFinish is set, and onDestroy saves prefs and
 * releases the controller.
 */
package com.baidu.input_spec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.BitmapLoader;
import com.baidu.CrashLogTask;
import com.baidu.HttpTask;
import com.baidu.NetCheckThread;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pref.PrefScreenController;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.util.SettingsUtil;

import java.io.File;
import java.util.List;

/**
 * 主配置活动
 */
public final class ImeMainConfigActivity extends PreferenceActivity implements DialogInterface.OnClickListener, Runnable {
    private PrefScreenController prefHelper;
    public static float prefTextSize = -1;
    public static int prefTextColor = -1;
    public boolean activityAlive;
    public boolean skipStopFinish;
    private int startupStep;
    private AlertDialog guideDialog;

    /**
     * 查询输入法状态(是否启用+是否缺省)
     */
    private final int queryImeState() {
        // Bit 0x01 means an enabled input method has the Java package name of this class; bit 0x10
        // means the system default equals this package plus "/.ImeService". If the enabled list is
        // null, both checks are skipped and 0 is returned.
        int state = 0;
        List<InputMethodInfo> methodList =
                ((InputMethodManager) getSystemService("input_method"))
                .getEnabledInputMethodList();
        if (methodList != null) {
            String myPkgName = getClass().getPackage().getName();
            for (short i = 0; i < methodList.size(); i++) {
                if (myPkgName.equals(methodList.get(i)
                                     .getPackageName())) {
                    state |= 0x01;
                    break;
                }
            }
            String defaultIme = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            if (defaultIme != null && defaultIme.equals(
                        getPackageName() + "/.ImeService")) {
                state |= 0x10;
            }
        }
        return state;
    }

    /**
     * 创建
     */
    @Override
    protected final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ResourceStrings.load(this, true);

        DeviceUtil.initDirectories(this);

        DeviceUtil.applyDisplayConfig(getResources());
        DeviceUtil.loadAppVersion(this);

        ImeState.initEngine(this);

        DeviceUtil.detectPlatform(this);

        if (getIntent().getBooleanExtra("checkimestate", true)) {
            int state = queryImeState();
            // States 0 and 1, where this input method is not the default, open the guide with that
            // state and end this screen; 0x10 and 0x11 fall through. The check runs unless the
            // "checkimestate" extra is false.
            switch(state) {
            case 0:
            case 1:
                Intent intent = new Intent(this, ImeGuiderActivity.class);
                intent.putExtra("state", state);
                startActivity(intent);
                finish();
                return;
            }
        }

        prefHelper = new PrefScreenController(this, (byte) 0);
        if (!ImeState.hasStorageDir) {
            Toast.makeText(this, ResourceStrings.texts[59],
                           Toast.LENGTH_SHORT).show();
        }

        ImeSettings.apply(this, true);

        ImeState.applyEngineConfig(false, false);
        activityAlive = true;
        // isEmojiMode stays true from here until onDestroy clears it.
        ImeState.isEmojiMode = true;
        initViews();

        // Pref 1835 marks a pending old dictionary import done by run(), on a thread of its own.
        if (ImeState.prefs.getBoolean(1835)) {
            startupStep = 0;
            new Thread(this).start();
        }
        DeviceUtil.buildRequestParams(this);

        // A network check starts only when ImeState.isNetworkReady is false, with its start time
        // recorded first in lastNetCheckTime.
        if (startupStep == 0 && !ImeState.isNetworkReady) {
            ImeState.lastNetCheckTime = System.currentTimeMillis();
            (new NetCheckThread(this, false)).start();
        }
        HttpTask.setContext(this);
        BitmapLoader.setContext(this);

        new CrashLogTask().start();
    }

    /**
     * 销毁
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        activityAlive = false;
        ImeState.isEmojiMode = false;
        if (guideDialog != null) {
            guideDialog.dismiss();
            guideDialog = null;
        }
        ImeState.prefs.save(true);
        // The controller's onDestroy may already have run from onStop, which does not null
        // prefHelper.
        if (prefHelper != null) {
            prefHelper.onDestroy();
            prefHelper = null;
        }
        System.gc();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the neutral button closes the screen; positive and negative leave it open.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            finish();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            break;
        default:
            break;
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen root,
            Preference prefer) {
        // Sets isShowHints and lets the controller react before the default tree handling runs.
        ImeState.isShowHints = true;
        prefHelper.handleItemClick(root, prefer);
        return super.onPreferenceTreeClick(root, prefer);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // 获取首选项字体大小和颜色
        if (prefTextColor == -1) {
            Preference p = getPreferenceScreen().getPreference(0);
            if (p != null) {
                View v = p.getView(null, null);
                TextView tv = (TextView) v.findViewById(android.R.id.title);
                float density = getResources().getDisplayMetrics().scaledDensity;
                prefTextSize = tv.getTextSize() / density;
                prefTextColor = tv.getCurrentTextColor();
            }
        }

        if (prefHelper != null) {
            // SettingsUtil.check runs only on API level 5 (ECLAIR) or later, before the controller
            // refreshes.
            if (ImeState.sdkVersion >= Build.VERSION_CODES.ECLAIR) {
                SettingsUtil.check(this);
            }
            prefHelper.update();
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // A fresh start clears any leftover skip request.
        skipStopFinish = false;
    }

    @Override
    protected final void onStop() {
        super.onStop();
        // Unless skipStopFinish was set, stopping releases the controller and finishes; a set flag
        // spares one stop and is then cleared.
        if (!skipStopFinish) {
            if (prefHelper != null) {
                prefHelper.onDestroy();
            }
            finish();
        } else {
            skipStopFinish = false;
        }
    }

    /**
     * 旧词库数据导入函数
     */
    @Override
    public final void run() {
        // The flag is cleared and saved before any work, so an import that fails partway is not
        // retried on a later launch.
        ImeState.prefs.setInt(1835, 0);
        ImeState.prefs.save(true);

        String oldFile;
        oldFile = ImeState.baseDir + ResourceStrings.texts[36];
        File fileObj = new File(oldFile);
        // Each old file under baseDir is exported to a copy under logDir and the copy imported,
        // both under the engine lock; then the original and the copy are deleted. The phrase file
        // is named by texts[36] and the word file by texts[37].
        if (fileObj.exists()) {
            String backupPhrases = ImeState.logDir + ResourceStrings.texts[36];

            synchronized (ImeState.engine) {
                ImeState.engine.PlOldCpExport(oldFile, backupPhrases);
                ImeState.engine.PlPhraseImport(backupPhrases);
            }
            fileObj.delete();
            // 删除复制的副本
            fileObj = new File(backupPhrases);
            if (fileObj.exists()) {
                fileObj.delete();
            }
        }

        oldFile = ImeState.baseDir + ResourceStrings.texts[37];
        fileObj = new File(oldFile);
        if (fileObj.exists()) {
            String backupWords = ImeState.logDir + ResourceStrings.texts[37];

            synchronized (ImeState.engine) {
                ImeState.engine.PlOldUeExport(oldFile, backupWords);
                ImeState.engine.PlImportWords(backupWords, 2);
            }
            fileObj.delete();
            // 删除复制的副本
            fileObj = new File(backupWords);
            if (fileObj.exists()) {
                fileObj.delete();
            }
        }
    }

    private final void initViews() {
    }
}
