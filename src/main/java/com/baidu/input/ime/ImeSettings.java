package com.baidu.input.ime;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.input.pub.ImeState;

// The user's settings as the running IME reads them.
public final class ImeSettings {
    public static boolean coreOption0, coreOption1, coreOption2, coreOption4, coreOption5, coreOption6,
            coreOption7, coreOption8, coreOption9, coreOption16, coreOption21;
    public static byte coreOption12, coreOption17;
    public static boolean[] coreOptions22 = new boolean[2];

    public static byte adaptMode;
    public static byte associateMode, hwAssociateMode;
    public static byte hwMode;
    public static byte keyHandMode;
    public static byte keyWavVolume, vibrateLevel;
    public static byte layoutType;
    public static byte suggestLevel;
    public static boolean altKeyMode, autoSpace, convertWords, secondaryMode, hwSupported, inlineEditMode1,
            inlineEditMode2, isBig5, keyFlagOn, keypadPinyin, nightMode, pinyinEditAtEnd, showHighlight, showHint,
            spaceSelectsFirst, updateNotifyEnabled, wubiLongCode;

    private static boolean applied;

    // Reads the settings from the app's default preferences file (and the night flag from ImeState.prefs).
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
        if (ImeState.prefs != null) {
            nightMode = ImeState.prefs.getBoolean(1924);
            // The settings' keyboard height is the height preset of both orientations.
            if (pref.contains("SOFTH")) {
                ImeState.prefs.setInt(30, pref.getInt("SOFTH", 4));
                ImeState.prefs.setInt(31, pref.getInt("SOFTH", 4));
            }
        }
        applied = true;
    }
}
