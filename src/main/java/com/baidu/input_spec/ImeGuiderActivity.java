/*
 * Walks the user through enabling this input method, making it the default, and choosing a
 * keyboard layout. onWindowFocusChanged reads the system state through inputMethodStatus and
 * switches between step views. It shows step 2 once the IME is enabled, then step 3 (layout
 * family) on first run or step 5 otherwise. The hw, py and wb choices lead to step 4 for the half
 * or full pick, while bh goes straight to step 5. saveChoice writes the pick to ImeState.prefs.
 * Back retraces the steps, and once the IME is default, finishOnStop makes the next onStop close
 * the guide.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.BiwordDownloadDialog;
import com.baidu.input.ime.KeyState2;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.util.List;

public final class ImeGuiderActivity extends Activity implements
		View.OnClickListener {

	private CheckBox hwCheck = null, pyCheck = null, bhCheck = null,
			wbCheck = null, halfCheck = null, fullCheck = null;

	private ImageView halfImage = null, fullImage = null;

	/**
	 * onClick, onKeyDown and onWindowFocusChanged switch the visibility of these panels as the
	 * user moves between steps.
	 */
	private View step1View, step2View, step3View, step4View, step5View,
			scrollerView;

	private Button enableButton, setDefaultButton, finishButton;

	/**
	 * True when preference 2447 was unset on this launch; it decides whether step 3 or step 5
	 * follows the default check.
	 */
	private boolean firstRun;

	/**
	 * choiceFlags is the value saveChoice stores in the selected slot. guideState first holds the
	 * intent's state extra and later holds the bits from inputMethodStatus.
	 */
	private int choiceFlags, guideState;

	private final String halfLabel = "半屏", fullLabel = "全屏",
			fingerLabel = "拇指", fullKeyLabel = "全键";

	private CharSequence[] guideLabels;

	/**
	 * -1 until a family button is pressed, then 0, 2, 3 or 4. saveChoice uses it as the slot
	 * offset, and onKeyDown checks it before handling Back.
	 */
	private int selectedMode = -1;

	/**
	 * Set once the IME is both enabled and default with no mode chosen; onStop then closes the
	 * guide.
	 */
	private boolean finishOnStop = false;

	// bit 0x1: this IME is enabled, bit 0x10: it is the default IME
	private final int inputMethodStatus() {
		// A null enabled list gives 0 even when this IME is default; otherwise bit 0x10 is set
		// whenever the default check passes, whether or not bit 0x1 is.
		int mode = 0, exist = 0;
		InputMethodManager manager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		List<InputMethodInfo> methodList = manager.getEnabledInputMethodList();
		if (methodList != null) {
			// Uses this activity class's package and compares it with each enabled IME's package
			// name.
			String packageName = this.getClass().getPackage().getName();
			for (short i = 0; i < methodList.size(); i++) {
				if (packageName.equals(methodList.get(i).getPackageName())) {
					exist = 1;
					break;
				}
			}
			if (isDefaultImeSet()) {
				exist |= 0x10;
			}
			mode = exist;
		}

		return mode;
	}

	private final boolean isDefaultImeSet() {
		boolean flag = false;
		String defaultIme = Settings.Secure.getString(getContentResolver(),
				"default_input_method");
		// Only the component named by this package plus "/.ImeService" counts as the default.
		flag = defaultIme != null && defaultIme.equals(getPackageName() + "/.ImeService");
		return flag;
	}

	private final void clearChoices() {
		hwCheck.setChecked(false);
		pyCheck.setChecked(false);
		bhCheck.setChecked(false);
		wbCheck.setChecked(false);
		halfCheck.setChecked(false);
		fullCheck.setChecked(false);
	}

	/**
	 * Does nothing until a mode is chosen. The five entries starting at slotBase are indexed by
	 * selectedMode, with the base set by orientation as the keyboard reads it. Example: portrait with
	 * selectedMode 2 writes setting 130.
	 */
	private void saveChoice(boolean full) {
		if (selectedMode >= 0) {
			int slotBase, typeBase;
			if (ImeState.isPortrait) {
				slotBase = 128;
				typeBase = 156;
			} else {
				slotBase = 134;
				typeBase = 160;
			}
			// Each of the five slots except index 1 that has bit 0x10 set is reset to 0 before the
			// new value is written. Slot 1 is left as is.
			for (int i = 0; i < 5; ++i) {
				byte slot = ImeState.prefs.getByte(slotBase + i);
				if (((slot & 0x10) == 0x10) && (i != 1))
				ImeState.prefs.setInt(slotBase + i, slot & 0);
			}
			// Example: landscape with selectedMode 3 and full true writes 17 to slot 137, 32 to
			// 160, and keyTypeOf(3, true) to 162.
			ImeState.prefs.setInt(slotBase + selectedMode, choiceFlags);
			ImeState.prefs.setInt(typeBase + 0, 32);
			ImeState.prefs.setInt(typeBase + 2, KeyState2.keyTypeOf(selectedMode, full));
			ImeState.prefs
					.setInt(1736, full ? 1 : 0);
			ImeState.prefs.save(true);

		}
	}

	/**
	 * Each family button clears all six check boxes and re-checks only its own. An image and the
	 * check box for the same option share a case.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_hw:
		case R.id.button_hdwrite: {
			clearChoices();
			hwCheck.setChecked(true);
			step3View.setVisibility(View.GONE);
			step4View.setVisibility(View.VISIBLE);
			halfImage.setImageResource(R.drawable.keymap_guider_hw9);
			fullImage.setImageResource(R.drawable.keymap_guider_hw26);
			selectedMode = 2;
			halfCheck.setText(halfLabel);
			fullCheck.setText(fullLabel);
			ImeState.prefs.setInt(1735,
					4);
			break;
		}
		case R.id.image_py:
		case R.id.button_py: {
			clearChoices();
			pyCheck.setChecked(true);
			step3View.setVisibility(View.GONE);
			step4View.setVisibility(View.VISIBLE);
			halfImage.setImageResource(R.drawable.keymap_guider_py9);
			fullImage.setImageResource(R.drawable.keymap_guider_py26);
			selectedMode = 0;
			halfCheck.setText(fingerLabel);
			fullCheck.setText(fullKeyLabel);
			ImeState.prefs.setInt(1735,
					1);
			break;
		}
		case R.id.image_bh:
		case R.id.button_bh: {
			clearChoices();
			bhCheck.setChecked(true);
			step3View.setVisibility(View.GONE);
			scrollerView.setVisibility(View.GONE);
			step5View.setVisibility(View.VISIBLE);
			// bh has no half/full step, so it saves at once with flags 16 and full false, then
			// jumps to step 5.
			selectedMode = 4;
			choiceFlags = 16;
			choiceFlags |= 0;
			saveChoice(false);
			ImeState.prefs.setInt(1735,
					2);
			break;
		}
		case R.id.image_wb:
		case R.id.button_wb: {
			clearChoices();
			wbCheck.setChecked(true);
			step3View.setVisibility(View.GONE);
			step4View.setVisibility(View.VISIBLE);
			halfImage.setImageResource(R.drawable.keymap_guider_wb9);
			fullImage.setImageResource(R.drawable.keymap_guider_wb26);
			selectedMode = 3;
			halfCheck.setText(fingerLabel);
			fullCheck.setText(fullKeyLabel);
			ImeState.prefs.setInt(1735,
					3);
			break;
		}
		// Half saves 16 and full saves 17 (16 | 1). Bit 0 of choiceFlags matches the full argument
		// passed to saveChoice.
		case R.id.image_halfor9:
		case R.id.button_halfor9: {
			scrollerView.setVisibility(View.GONE);
			step4View.setVisibility(View.GONE);
			step5View.setVisibility(View.VISIBLE);
			choiceFlags = 16;
			choiceFlags |= 0;
			saveChoice(false);
			break;
		}
		case R.id.image_fullor26:
		case R.id.button_fullor26: {
			scrollerView.setVisibility(View.GONE);
			step4View.setVisibility(View.GONE);
			step5View.setVisibility(View.VISIBLE);
			choiceFlags = 16;
			choiceFlags |= 1;
			saveChoice(true);
			break;
		}
		case R.id.enable: {
			// Failures to open settings or the picker are ignored, and the current step stays
			// shown.
			try {
				Intent viewIntent = new Intent();
				viewIntent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
				startActivity(viewIntent);
				Toast.makeText(this, guideLabels[5], Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			break;
		}
		case R.id.setdefault: {
			try {
				InputMethodManager manager = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.showInputMethodPicker();
				Toast.makeText(this, guideLabels[4], Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			break;
		}
		case R.id.finishsetting: {
			// Opens the home screen and finishes, whether or not the launch succeeded.
			try {
				Intent viewIntent = new Intent();
				viewIntent.setAction(Intent.ACTION_MAIN);
				viewIntent.addCategory(Intent.CATEGORY_HOME);
				startActivity(viewIntent);
			} catch (Exception e) {
			}
			finish();
			break;
		}
		default:
			break;
		}
	}

	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Closes at once if ResourceStrings.strings is null.
		if (ResourceStrings.strings == null) {
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.guide);

			DeviceUtil.applyDisplayConfig(this.getResources());
			DeviceUtil.updateProxySettings(this);
			scrollerView = findViewById(R.id.scroller);
			step1View = (LinearLayout) findViewById(R.id.guide_step1);
			step2View = (LinearLayout) findViewById(R.id.guide_step2);
			step3View = (LinearLayout) findViewById(R.id.guide_step3);
			step4View = (LinearLayout) findViewById(R.id.guide_step4);
			step5View = (RelativeLayout) findViewById(R.id.guide_step5);
			enableButton = (Button) findViewById(R.id.enable);
			setDefaultButton = (Button) findViewById(R.id.setdefault);
			finishButton = (Button) findViewById(R.id.finishsetting);
			hwCheck = (CheckBox) findViewById(R.id.button_hdwrite);
			pyCheck = (CheckBox) findViewById(R.id.button_py);
			bhCheck = (CheckBox) findViewById(R.id.button_bh);
			wbCheck = (CheckBox) findViewById(R.id.button_wb);
			halfCheck = (CheckBox) findViewById(R.id.button_halfor9);
			fullCheck = (CheckBox) findViewById(R.id.button_fullor26);
			findViewById(R.id.image_bh).setOnClickListener(this);
			findViewById(R.id.image_wb).setOnClickListener(this);
			findViewById(R.id.image_py).setOnClickListener(this);
			findViewById(R.id.image_hw).setOnClickListener(this);
			halfImage = (ImageView) findViewById(R.id.image_halfor9);
			fullImage = (ImageView) findViewById(R.id.image_fullor26);
			halfImage.setOnClickListener(this);
			fullImage.setOnClickListener(this);
			enableButton.setOnClickListener(this);
			setDefaultButton.setOnClickListener(this);
			finishButton.setOnClickListener(this);
			hwCheck.setOnClickListener(this);
			pyCheck.setOnClickListener(this);
			bhCheck.setOnClickListener(this);
			wbCheck.setOnClickListener(this);
			halfCheck.setOnClickListener(this);
			fullCheck.setOnClickListener(this);

			guideState = this.getIntent().getIntExtra("state", 0);
			// A state extra of 1 starts at step 2; onWindowFocusChanged may still change the step
			// afterwards.
			switch (guideState) {
			case 1:
				step1View.setVisibility(View.GONE);
				step2View.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			guideLabels = AssetUtil.loadStringArray(this, "guide");
			ImeState.prefs.addCount(1716);
			// Computed before the flag is stored, so firstRun is true only on the launch that sets
			// preference 2447.
			firstRun = !ImeState.prefs.getBoolean(2447);
			if (firstRun) ImeState.prefs.setBoolean(2447, true);
		}
	}

	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back is always consumed here, so it never closes the activity, and it does nothing while
		// no mode is chosen. From step 5 it returns to step 3 for mode 4 and to step 4 otherwise;
		// from step 4 it returns to step 3.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (selectedMode != -1) {
				if (step5View.isShown()) {
					scrollerView.setVisibility(View.VISIBLE);
					if (selectedMode == 4) {
						step5View.setVisibility(View.GONE);
						step3View.setVisibility(View.VISIBLE);
					} else {
						step5View.setVisibility(View.GONE);
						step4View.setVisibility(View.VISIBLE);
					}
				} else if (step4View.isShown()) {
					step4View.setVisibility(View.GONE);
					step3View.setVisibility(View.VISIBLE);
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	protected void onStop() {
		super.onStop();
		// Before finishing, a BiwordDownloadDialog is built with 5, but only when prompts are not
		// disabled and checkDailyReport passes.
		if (finishOnStop) {
			if (!ImeState.promptDisabled && ImeState.checkDailyReport(this))
				new BiwordDownloadDialog(this, 5);
			finish();
		}
	}

	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Rechecked on every focus change, so the shown step follows the current IME status.
		// Enabled but not default shows step 2. Default with no mode chosen disables both setup
		// buttons. A status without bit 0x1 changes nothing.
		guideState = inputMethodStatus();
		if ((guideState & 1) != 0) {
			if ((guideState & 0x10) == 0) {
				step1View.setVisibility(View.GONE);
				step2View.setVisibility(View.VISIBLE);
			} else {
				if (selectedMode < 0) {
					finishOnStop = true;
					enableButton.setEnabled(false);
					setDefaultButton.setEnabled(false);
					step1View.setVisibility(View.GONE);
					step2View.setVisibility(View.GONE);
					if (firstRun)
						step3View.setVisibility(View.VISIBLE);
					else {
						scrollerView.setVisibility(View.GONE);
						step5View.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
}
