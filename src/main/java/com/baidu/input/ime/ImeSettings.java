package com.baidu.input.ime;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.pub.DataStore;
import com.baidu.input.pub.ImeState;

// The user's settings as the running IME reads them.
public final class ImeSettings {
    // Engine options (ImeState.applyEngineConfig): 2 traditional characters (BIG5), 12 the double pinyin
    // scheme (0 full pinyin, 1 shuangpin).
    public static boolean coreOption0, coreOption1, coreOption2, coreOption4, coreOption5, coreOption6,
            coreOption7, coreOption8, coreOption9, coreOption16, coreOption21;
    public static byte coreOption12, coreOption17;
    public static boolean[] coreOptions22 = new boolean[2];

    public static byte adaptMode;
    public static byte associateMode, hwAssociateMode;
    public static byte hwMode;
    public static byte hwSpeed, hwBrush;
    public static boolean hwTrace, hwFullScreen;
    public static byte keyHandMode;
    public static byte keyWavVolume, vibrateLevel;
    public static byte layoutType;
    public static byte suggestLevel;
    // Candidate text size with a hardware keyboard (CANDSIZE), in density units; 0 keeps the soft keyboard's.
    public static byte candSize;
    // The keyboard view's options (ImeConfig.barEnabled, ImeConfig.mode) and the pinyin mask (KeyMap.pyMaskEnabled).
    public static boolean barEnabled, pyMask;
    public static byte keyboardMode;
    public static boolean altKeyMode, autoSpace, convertWords, secondaryMode, hwSupported, inlineEditMode1,
            inlineEditMode2, isBig5, keyFlagOn, keypadPinyin, nightMode, pinyinEditAtEnd, showHighlight, showHint,
            spaceSelectsFirst, updateNotifyEnabled, wubiLongCode;

    private static boolean applied;

    // Reads the settings from the app's default preferences file, and the options that no preference sets
    // (and the night flag) from ImeState.prefs, whose fresh-install values are in assets/settings_defaults.
    public static void apply(Context context, boolean reload) {
        if (applied && !reload) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        keyWavVolume = (byte) pref.getInt("KEYWAV", 0);
        vibrateLevel = (byte) pref.getInt("VIBRATE", 0);
        keyHandMode = (byte) pref.getInt("KEYHANDMODE", 2);
        isBig5 = pref.getBoolean("BIG5", false);
        adaptMode = (byte) (pref.getBoolean("zishiying", false) ? 1 : 0);
        updateNotifyEnabled = pref.getBoolean("noti", true);
        coreOption2 = isBig5;
        coreOption12 = (byte) (pref.getBoolean("shuangpin", false) ? 1 : 0);
        // a hardware keyboard that the configuration does not report (DeviceUtil.applyDisplayConfig)
        ImeState.isLocked = pref.getBoolean("HASHARD", false);
        candSize = (byte) pref.getInt("CANDSIZE", 0);
        hwSpeed = (byte) pref.getInt("HWspeed", 3);
        hwBrush = (byte) pref.getInt("HWbrush", 3);
        hwTrace = pref.getBoolean("TRACEOPT1", true);
        hwFullScreen = pref.getBoolean("TRACEOPT2", true);
        DataStore p = ImeState.prefs;
        if (p != null) {
            nightMode = p.getBoolean(1924);
            p.setBoolean(1822, adaptMode != 0);
            // The settings' keyboard height is the height preset of the orientation in use.
            if (pref.contains("SOFTH")) {
                p.setInt(ImeState.isPortrait ? 30 : 31, pref.getInt("SOFTH", 4));
            }
            suggestLevel = p.getByte(1940);
            showHint = p.getBoolean(1941);
            associateMode = p.getByte(1942);
            hwAssociateMode = p.getByte(1943);
            hwMode = p.getByte(1944);
            layoutType = p.getByte(1945);
            spaceSelectsFirst = p.getBoolean(1946);
            autoSpace = p.getBoolean(1947);
            convertWords = p.getBoolean(1948);
            inlineEditMode1 = p.getBoolean(1949);
            inlineEditMode2 = p.getBoolean(1950);
            keypadPinyin = p.getBoolean(1951);
            pinyinEditAtEnd = p.getBoolean(1952);
            showHighlight = p.getBoolean(1953);
            wubiLongCode = p.getBoolean(1954);
            altKeyMode = p.getBoolean(1955);
            secondaryMode = p.getBoolean(1956);
            pyMask = p.getBoolean(1957);
            // The narrowed keyboard is turned on and off on the soft keyboard's settings screen.
            if (pref.contains("NARROW")) {
                p.setBoolean(1958, pref.getBoolean("NARROW", false));
            }
            ImeState.layoutMode = p.getByte(1958);
            barEnabled = p.getBoolean(1959);
            keyboardMode = p.getByte(1960);
        }
        applied = true;
    }
}
