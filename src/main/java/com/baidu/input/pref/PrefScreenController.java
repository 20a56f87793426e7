/*
 * Builds one settings page inside a PreferenceActivity and turns taps on its items into actions.
 * The constructor stores the host and a page number, then initPreferences loads the XML layout for
 * that number, tunes its sliders, disables storage-dependent items when ImeState.hasStorageDir is
 * false, and closes the host for an unknown number. handleItemClick maps the tapped key to its
 * position in prefKeys and either launches an activity, shows a dialog kept in
 * ImeState.pendingDialog, dispatches through ActionDispatcher, or opens a nested page in
 * ImeSubConfigActivity. The class also writes global ImeState fields and the host's dirty and
 * skipStopFinish flags. The account item registered for page 0 is released by onDestroy.
 */
package com.baidu.input.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.ImeCellManActivity;
import com.baidu.input_spec.ImeInputChooserActivity;
import com.baidu.input_spec.ImeListEditorActivity;
import com.baidu.input_spec.ImeMainConfigActivity;
import com.baidu.input_spec.ImeMyPhraseActivity;
import com.baidu.input_spec.ImeSpEditActivity;
import com.baidu.input_spec.ImeSubConfigActivity;
import com.baidu.input_spec.ImeThemeActivity;
import com.baidu.input_spec.ImeUpdateActivity;
import com.baidu.input_spec.ImeUserExperienceActivity;
import com.baidu.input_spec.R;
import com.baidu.util.account.LoginShareListener;

import java.io.File;

public final class PrefScreenController {
	private PreferenceActivity activity;
	/**
	 * Page number from the caller; initPreferences switches on it to pick the layout, and
	 * handleItemClick skips its CIKULIST check when it is 0.
	 */
	private byte settingType;
	/**
	 * Positions in this table are the indices returned by findKeyIndex and used by the case labels
	 * and prefKeys[n] lookups below, so entries must not be reordered or removed; for example
	 * HWspeed sits at 11. The empty entry at 40 is never matched, because findKeyIndex returns -1
	 * for an empty key.
	 */
	private static final String prefKeys[] = { 
		"BDPHONE", "CANDSIZE", "CANDWORDSIZE", "CELLMAN", "CIKULISTPREF", "CLOUDOPTIMIZATION", "COMMD", "DEL_BIWORDS", "HASHARD", "HELP",
		"HWbrush", "HWspeed", "IMEUPDATE", "KEYWAV", "LANDINPUT", "PHONEDN", "PORTINPUT", "SKTHEME", "SOFTH", "USEREXP",
		"VIBRATE", "WORDUPDATE", "about", "advanced_setting", "ci_edit", "ciku", "general_setting", "handwriting", "hard_keyboard", "help",
		"impt1", "impt2", "impt3", "impt4", "impt5", "impt_contact", "login", "noti", "phrase", "shuangpin",
		"", "spedit2", "spedit6","update", "virtual", "zishiying", "expt2", "expt3", "expt4", "expt5",
		"reset1", "reset2", "reset3", "reset4", "default_setting", "HKChooser", "CIKUBACKUPRECOVER", "CIKUSYN", "CIKULISTCLEAN",
		"FEEDBACK", "APP_RECOMMAND", "TRACEOPT1", "TRACEOPT2", "reset5", "LISTEDIT"
	};
	/**
	 * Same object as activity, held as a Context for resources, intents and the casts to the
	 * concrete host classes.
	 */
	private Context mContext;

	public PrefScreenController(PreferenceActivity preferenceActivity, byte type) {
		activity = preferenceActivity;
		settingType = type;
		mContext = preferenceActivity;
		initPreferences();
	}

	// 含有 CIKULISTPREF 的键统一映射到下标 4
	private byte findKeyIndex(String key) {
		// Returns the key's position in prefKeys, or -1 for a null, empty or unknown key, which
		// handleItemClick sends to its default branch.
		if (key == null || key.equals("")) {
			return -1;
		}
		// This is a containment test, not equality, so dynamic keys such as CIKULISTPREFabc all
		// give 4, and case 4 of handleItemClick then takes the text after the 12-character prefix
		// (abc) as the list name.
		if (key.contains(prefKeys[4])) {
			return 4;
		}
		
		byte len = (byte) prefKeys.length;
		byte keyLen = (byte) key.length();
		byte i = 0;
		// The byte counter is enough because the table has 65 entries.
		for( ; i < len; i++ ) {
			// The length comparison is a cheap filter before equals.
			if( prefKeys[i] != null && keyLen == prefKeys[i].length()&& prefKeys[i].equals(key) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null when the loaded page has no preference with that key, so callers handling
	 * optional items check the result.
	 */
	private final Preference findPref(String pKey)  {
		return activity.findPreference(pKey);
	}

	/**
	 * Works on the root PreferenceScreen, so the key must name a direct child of it.
	 */
	private final void removePref(String pKey) {
		activity.getPreferenceScreen().removePreference(activity.findPreference(pKey));

	}

	private final void addPreferencesFromResource(int prefRes) {
		activity.addPreferencesFromResource(prefRes);
	}

	private final void initPreferences() {
		// Labels for the two ends of the sliders, taken in pairs; KEYWAV and VIBRATE share the
		// pair 6/7.
		final String[] marks = mContext.getResources().getStringArray(R.array.MARKS);
		SeekBarPref sbPref;
		byte type = settingType;
		// Each case loads one XML page and then adjusts items in it.
		switch (type) {
			case 1: {
				addPreferencesFromResource(R.layout.setb);
				break;
			}
			case 7: {
				addPreferencesFromResource(R.layout.seta);
				if (!ImeState.hasStorageDir) {
					// Indices 46..48 are expt2..expt4; they stay disabled while ImeState.hasStorageDir
					// is false.
					for (int i = 46; i <= 48; i++) {
						Preference p = null;
						if ((p = findPref(prefKeys[i])) != null) {
							p.setEnabled(false);
						}
					}
				}
				break;
			}
			case 3: {
				addPreferencesFromResource(R.layout.setd);
				sbPref = (SeekBarPref) findPref(prefKeys[1]);
				if (sbPref != null) {
					sbPref.setParam(20, 2, 4);
					sbPref.setLabel(marks[8], marks[9]);
				}
				break;
			}
			case 6: {
				addPreferencesFromResource(R.layout.setu);
				break;
			}
			case 4: {
				addPreferencesFromResource(R.layout.sete);
				// Exactly one of the two trace options stays: small screens keep TRACEOPT1, others
				// keep TRACEOPT2.
				if (DeviceUtil.isSmallScreen()) {
					removePref(prefKeys[62]);
				} else {
					removePref(prefKeys[61]);
				}
				// There is no null check here, so the sete layout must define HWspeed and HWbrush,
				// or a NullPointerException follows.
				sbPref = (SeekBarPref) findPref(prefKeys[11]);
				sbPref.setParam(1, 1, 4);
				sbPref.setLabel(marks[4], marks[5]);
				sbPref = (SeekBarPref) findPref(prefKeys[10]);
				sbPref.setParam(1, 1, 4);
				sbPref.setLabel(marks[2], marks[3]);
				break;
			}
			case 11: {
				addPreferencesFromResource(R.layout.setp);
				if (!ImeState.hasStorageDir) {
					Preference p = findPref(prefKeys[49]);
					if (p != null) {
						p.setEnabled(false);
					}
				}
				break;
			}
			case 5: {
				addPreferencesFromResource(R.layout.setc);
				if (!ImeState.hasStorageDir) {
					// Both items are dereferenced directly, so setc must contain CIKUBACKUPRECOVER
					// and DEL_BIWORDS.
					findPref(prefKeys[56]).setEnabled(false);
					findPref(prefKeys[7]).setEnabled(false);
				}
				break;
			}
			case 2: {
				addPreferencesFromResource(R.layout.setv);
				// SOFTH, KEYWAV and VIBRATE each get a slider range and their label pair; each is
				// tuned only if the layout has it.
				sbPref = (SeekBarPref) findPref(prefKeys[18]);
				if (sbPref != null) {
					sbPref.setParam(0, 1, 8);
					sbPref.setLabel(marks[0], marks[1]);
				}
				sbPref = (SeekBarPref) findPref(prefKeys[13]);
				if (sbPref != null) {
					sbPref.setParam(0, 1, 9);
					sbPref.setLabel(marks[6], marks[7]);
				}
				sbPref = (SeekBarPref) findPref(prefKeys[20]);
				if (sbPref != null) {
					sbPref.setParam(0, 1, 9);
					sbPref.setLabel(marks[6], marks[7]);
				}

				// Candidate word size is enabled only when config 28 is non-zero, keymapHeight is
				// positive and an input service exists.
				if ((ImeState.prefs.getInt(28) != 0)
						&& ImeState.keymapHeight > 0
						&& ImeState.imeService != null) {
					findPref(prefKeys[2]).setEnabled(true);
				} else {
					findPref(prefKeys[2]).setEnabled(false);
				}
				if (!ImeState.hasStorageDir) {
					findPref(prefKeys[17]).setEnabled(false);
				}
				break;
			}
			case 9: {
				addPreferencesFromResource(R.layout.seth);
				break;
			}
			case 13: {
				addPreferencesFromResource(R.layout.setc_network);
				break;
			}
			case 12: {
				addPreferencesFromResource(R.layout.setc_local);
				if (!ImeState.hasStorageDir) {
					// setc_local must define PHONEDN, impt1 and BDPHONE, since all three are
					// dereferenced when there is no storage directory.
					findPref(prefKeys[15]).setEnabled(false);
					findPref(prefKeys[30]).setEnabled(false);
					findPref(prefKeys[0]).setEnabled(false);
				}
				break;
			}
			case 0: {
				addPreferencesFromResource(R.layout.setr);
				// On devices that report no hardware keyboard, the hard_keyboard entry is removed.
				if (mContext.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS)
					removePref(prefKeys[28]);
				AccountPref pref = (AccountPref) findPref(prefKeys[36]);//当前登录用户信息显示
				if (pref != null) {
					// The account item is registered with LoginShareListener here; onDestroy
					// removes the same registration, so the two must stay paired.
					LoginShareListener.registerLinstener(pref);
				}
				break;
			}
			default: {
				if (activity != null) {
					// Any other number closes the host without loading a page.
					activity.finish();
				}
				break;
			}
		}
	}

	private final void markDirty() {
		// This casts the context, so it may only be called while the host is an
		// ImeSubConfigActivity; otherwise it throws ClassCastException.
		ImeSubConfigActivity subAct = (ImeSubConfigActivity) mContext;
		subAct.dirty = true;
	}

	/**
	 * Works in two steps: the switch picks an action from the key's index, leaving intent null
	 * when the work is already done in place (dialog, dispatch or flag), or setting type for a
	 * nested page; the block after it completes and launches whatever intent remains. Every call
	 * ends with ImeState.isVip set to true, either here or in startSubActivity.
	 */
	public void handleItemClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		Intent intent = null;
		// type stays -1 unless the key opens a nested page; its values are page numbers that
		// initPreferences switches on.
		byte type = -1;
		byte index = 0;
		String key = preference.getKey();
		if (key != null) {
			// A null key skips the switch entirely; an unknown key gives -1 and falls to the
			// default, which launches nothing.
			index = findKeyIndex(key);
			intent = new Intent();

			switch (index) {
			case 0 : {
				intent.putExtra("type", (byte) 10);
				intent.setClass(mContext, ImeUpdateActivity.class);
				break;
			}
			case 2: {  //候选字词大小
				// The layout also serves as the OK listener, and the dialog is kept in
				// ImeState.pendingDialog instead of starting an activity.
				final MenuDialogLayout dialog = new MenuDialogLayout(mContext);
				dialog.init((byte) 27);
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setView(dialog);
				builder.setTitle(R.string.candsize);
				builder.setPositiveButton(R.string.bt_confirm, dialog);
				ImeState.pendingDialog = builder.create();
				ImeState.pendingDialog.show();
				intent = null;
				break;
			}
			case 3 : {
				intent.setClass(mContext, ImeCellManActivity.class);
				intent.putExtra("key", 48424);
				intent.putExtra("index", (byte) 2);
				markDirty();
				break;
			}
			case 4 : {
				markDirty();
				final String listName = key.substring(12);
				ActionDispatcher.dispatch(mContext, (byte) 5, listName);
				intent = null;
				break;
			}
			case 5 : {
				intent.putExtra("type", (byte) 3);
				intent.setClass(mContext, ImeUpdateActivity.class);
				break;
			}
			case 6 : {//告诉好友
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, ResourceStrings.texts[18]);
				// The send intent is wrapped in a chooser, and the wrapper is what gets launched.
				intent = Intent.createChooser(intent, mContext.getString(R.string.tofriend));
				break;
			}
			case 7 :
			case 17 : 
			case 24 : { 
				// The key extra is set for all three, but for DEL_BIWORDS (7) the intent is
				// replaced by ActionDispatcher.createIntent, so this extra is not carried over.
				intent.putExtra("key", 48424);
				if (index == 24) {
					intent.setClass(mContext, ImeMyPhraseActivity.class);
					break;
				} else if (index == 17) {
					intent.setClass(mContext, ImeThemeActivity.class);
					break;
				} else if (index == 7) {
					intent = ActionDispatcher.createIntent(mContext, 1, -1, false);
					break;
				}
				break;
			}
			case 8 : {
				// Sets bit 0 of userLevel and launches nothing.
				ImeState.userLevel |= 1;
				intent = null;
				break;
			}
			case 9 : 
			case 60 : 
				// HELP and APP_RECOMMAND only mark the host dirty.
				markDirty();
				intent = null;
				break;
			case 12: {
				intent.putExtra("type", (byte) 7);
				intent.setClass(mContext, ImeUpdateActivity.class);
				break;
			}
			case 14 :
			case 16 : {
				final CharSequence title = preference.getTitle();
				intent.setClass(mContext, ImeInputChooserActivity.class);
				intent.putExtra("title", title);
				// isLand is true for LANDINPUT (14) and false for PORTINPUT (16).
				intent.putExtra("isLand", index == 14);
				break;
			}
			case 15: {
				intent.putExtra("type", (byte) 9);
				intent.setClass(mContext, ImeUpdateActivity.class);
				break;
			}
				//userExp开关
			case 19 : {
				// NO_HISTORY keeps the user-experience screen out of the back stack once the user
				// leaves it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setClass(mContext, ImeUserExperienceActivity.class);
				intent.putExtra("key", (byte) 1);
				break;
			}
			case 21 : {
				intent.setClass(mContext, ImeCellManActivity.class);
				intent.putExtra("fromsetting", true);
				intent.putExtra("key", 48424);
				intent.putExtra("index", (byte) 1);
				break;
			}
			case 22 : {
				intent.setClass(mContext, ImeUserExperienceActivity.class);
				intent.putExtra("key", (byte) 2);
				break;
			}
			// These keys open nested pages; for example, handwriting (27) gives type 4, whose page
			// is sete with the HWbrush and HWspeed sliders.
			case 23:
				type = 7; break;
			case 25:
				type = 5; break;
			case 26:
				type = 1; break;
			case 27:
				type = 4; break;
			case 28:
				type = 3; break;
			case 29:
				type = 9; break;
			case 30 : 
			case 31 : 
			case 32 : 
			case 33 : 
			case 34 : {
				intent.setClass(mContext, ImeUpdateActivity.class);
				intent.putExtra("type", (byte) 8);
				intent.putExtra("name", preference.getTitle());
				// restype equals the key's digit: impt1 (30) gives 1, and impt5 (34) gives 5.
				intent.putExtra("restype", (byte) (index - 30 + 1));
				break;
			}
			case 35 : {
				markDirty();
				ActionDispatcher.dispatch(mContext, (byte) 15, null);
				intent = null;
				break;
			}
			// Casts activity, so this key is only valid on a page hosted by ImeMainConfigActivity;
			// it sets the flag and launches nothing.
			case 37 : {
				((ImeMainConfigActivity) activity).skipStopFinish = true;
				intent = null;
				break;
			}
			case 38:
				type = 11;
				break;
			case 39: {
				ImeState.isNumericMode = true;
				intent = null;
				break;
			}
			case 41 : {
				intent.setClass(mContext, ImeSpEditActivity.class);
				intent.putExtra("key", (byte) 2);
				markDirty();
				break;
			}
			case 42 : {
				// spedit6 needs a file under ImeState.baseDir; if the file is absent, an
				// information dialog is shown instead of the launch.
				final File file = new File(ImeState.baseDir + ResourceStrings.paths[3]);
				if( !file.exists() ) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(ImeState.appTitle);
					builder.setMessage(ResourceStrings.texts[5]);
					builder.setNeutralButton(R.string.bt_confirm, null);
					ImeState.pendingDialog = builder.create();
					ImeState.pendingDialog.show();
					intent = null;
					break;
				}
				intent.setClass(mContext, ImeSpEditActivity.class);
				intent.putExtra("key", (byte) 6);
				break;
			}
			case 43:
				type = 6;
				break;
			case 44:
				type = 2; break;
				// 自适应识别
			case 45 : {
				// The box is set back to its other state before asking. Turning it on goes through
				// AdaptConfirmListener, which re-checks it and sets adaptMode only on Yes; turning
				// it off asks through AdaptClearListener. No has no listener, so the reverted
				// state stays.
				final CheckBoxPreference cbPref = (CheckBoxPreference) preference;
				final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(ImeState.appTitle);
				if (cbPref.isChecked()) {
					cbPref.setChecked(false);
					builder.setMessage(R.string.rec_adapt_info);
					builder.setPositiveButton(R.string.bt_yes, new AdaptConfirmListener(this, cbPref));
				} else {
					cbPref.setChecked(true);
					builder.setMessage(R.string.rec_adapt_clear_info);
					builder.setPositiveButton(R.string.bt_yes, new AdaptClearListener(this, cbPref));
				}
				builder.setNegativeButton(R.string.bt_no, null);
				ImeState.pendingDialog = builder.create();
				ImeState.pendingDialog.show();
				intent = null;
				break;
			}
			case 46 :
			case 47 :
			case 48 :
			case 49 : {
				intent.setClass(mContext, ImeUpdateActivity.class);
				intent.putExtra("type", (byte) 11);
				intent.putExtra("name", preference.getTitle());
				// The offset of 2 makes restype match the suffix: expt2 (46) gives 2, and expt5
				// (49) gives 5.
				intent.putExtra("restype", (byte) (index - 46 + 2));
				break;
			}
			case 50 :
			case 51 :
			case 52 :
			case 53 : {
				intent.setClass(mContext, ImeUpdateActivity.class);
				intent.putExtra("type", (byte) 12);
				intent.putExtra("name", preference.getTitle());
				// reset1 to reset4 give restype 1 to 4; reset5 sits at 63, outside this run, so
				// case 63 sets 5 directly.
				intent.putExtra("restype", (byte) (index - 50 + 1));
				break;
			}
			case 54: {
				intent.putExtra("type", (byte) 13);
				intent.setClass(mContext, ImeUpdateActivity.class);
				break;
			}
			case 55: {
				ActionDispatcher.dispatch(mContext, (byte) 41, null);
				intent = null;
				break;
			}
			case 56 : { 
				type = 12;
				break;
			}
			case 57 : {
				type = 13;
				break;
			}
			case 58: {
				intent.putExtra("type", (byte) 14);
				intent.setClass(mContext, ImeUpdateActivity.class);
				break;
			}
			case 59: {
				intent.setClass(mContext, ImeUpdateActivity.class);
				intent.putExtra("type", (byte) 15);
				break;
			}
			case 63: {
				intent.setClass(mContext, ImeUpdateActivity.class);
				intent.putExtra("type", (byte) 12);
				intent.putExtra("name", preference.getTitle());
				intent.putExtra("restype", (byte) 5);
				break;
			}
			case 64: {
				// The list editor gets the key list in use, that of the field the keyboard was last
				// on (a password field's, else a URL field's), and its type.
				final byte listType = (byte) (ImeState.featureFlags[28] ? 1 : 0);
				intent.setClass(mContext, ImeListEditorActivity.class);
				intent.putExtra("label", SoftKeyboardView.fieldList(mContext.getResources(), listType));
				intent.putExtra("langtype", (int) listType);
				break;
			}
			default:
				intent = null;
				break;
			}
			if (intent != null) {
				// 需要打开子设置页时改由 ImeSubConfigActivity 承载
				if (type >= 0) {
					intent.setClass(mContext, ImeSubConfigActivity.class);
					intent.putExtra("settype", type);
					// The title is cast to String, so nested-page entries must have plain String
					// titles.
					final String s = (String) preference.getTitle();
					if (s != null) {
						intent.putExtra("title", s);
					}
				}
				// Inside a sub-page, the launch goes through startSubActivity and returns early;
				// that path still marks the host dirty and sets isVip.
				if (mContext instanceof ImeSubConfigActivity) {
					startSubActivity(intent);
					return;
				} else {
					if (mContext instanceof ImeMainConfigActivity) {
						final ImeMainConfigActivity mainConfigAct = (ImeMainConfigActivity) mContext;
						// The flag is set before startActivity, so it is already in place when the
						// main page stops.
						mainConfigAct.skipStopFinish = true;
					}
					mContext.startActivity(intent);
				}
			}
		}
		
		// Outside page 0, a tap inside the CIKULIST screen marks the host dirty, which again
		// requires an ImeSubConfigActivity host.
		if (settingType != 0) {
			final String pKey = preferenceScreen.getKey();
			if (pKey != null && pKey.equals("CIKULIST")) {
				markDirty();
			}
		}
		ImeState.isVip = true;
	}
	
	protected void startSubActivity(Intent intent) {
		// Requires an ImeSubConfigActivity host; the new page gets the host's menuLogo, and the
		// host is flagged dirty before the launch.
		intent.putExtra("menulogo", ((ImeSubConfigActivity) mContext).menuLogo);
		final ImeSubConfigActivity subAct = (ImeSubConfigActivity) mContext;
		subAct.dirty = true;
		mContext.startActivity(intent);
		ImeState.isVip = true;
	}

	//释放用户登陆信息
	public void onDestroy() {
		// Only page 0 registers the account item; on other pages findPref returns null and nothing
		// is unregistered.
		if (activity != null) {
			final AccountPref pref = (AccountPref) findPref(prefKeys[36]);//注册的用户信息
			if (pref != null) {//取消注册
				LoginShareListener.unregisterLinstener(pref);
			}
		}
	}

	//重新设置该用户的登陆信息
	public void update() {
		// Refreshes the account item shown on page 0, and does nothing on pages without it.
		if (activity != null) {
			final AccountPref pref = (AccountPref) findPref(prefKeys[36]);//注册的用户信息
			if (pref != null) {
				pref.updatePreferenceAccount();
			}
		}
	}
}
