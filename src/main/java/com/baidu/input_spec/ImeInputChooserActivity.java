/*
 * Shows five keymap rows for portrait or landscape, chosen by the "isLand" extra, and saves a
 * choice of exactly two of them. onCreate loads labels once into static fields, reads each row's
 * flags from five consecutive preference ints, then builds the rows and a confirm/cancel bar. Rows
 * report changes through inform, which enables confirm only while two rows are selected; confirm
 * writes the rows back through saveSettings.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.baidu.input.ime.KeyState2;
import com.baidu.input.pub.ImeState;

public final class ImeInputChooserActivity extends Activity
		implements View.OnClickListener, StateChangeListener {
	public static String imeName = null;
	private static String[] keymapLabels = null;
	private static String[] keymapSubItems = null;
	private static String confirmText = null;
	private static String cancelText = null;
	private static String chooseHint = null;

	private SettingRowView[] keymapRows;
	private LinearLayout rootLayout;
	private Button confirmButton;
	private Button cancelButton;
	private int checkedIndex = -1;
	private boolean isLandscape = false;
	private boolean[][] keyStates;

	/**
	 * 加载字符串
	 */
	private final void loadStrings() {
		// Runs once per process because the results stay in static fields; imeName must be set
		// first, since every label has it appended.
		if (keymapLabels == null) {
			final Resources res = getResources();
			String[] tmp = res.getStringArray(R.array.keymapnames);
			if (ImeState.isComposing)
				tmp[3] = tmp[5];
			// Only a ten-entry array is used: entries 0–4 become labels and entries 6–9 the four
			// sub texts (index i + 6); entry 5 is used only when it replaces entry 3 above. Any
			// other length leaves keymapLabels null, and buildUi then builds nothing.
			if (tmp.length == 10) {
				keymapLabels = new String[tmp.length / 2];
				keymapSubItems = new String[tmp.length / 2 - 1];
				for (int i = 0; i < tmp.length / 2; i++)
					keymapLabels[i] = tmp[i] + imeName;
				for (int i = 0; i < tmp.length / 2 - 1; i++)
					keymapSubItems[i] = tmp[i + tmp.length / 2 + 1];
			}
			// 按钮名称读取xml
			confirmText = getString(R.string.bt_confirm);
			cancelText = getString(R.string.bt_cancel);
			chooseHint = getString(R.string.choose2keymap);
		}
	}

	/**
	 * 组织界面
	 */
	private final void buildUi() {
		if (keymapLabels == null || rootLayout == null) {
			return;
		}
		ScrollView scrollView = new ScrollView(this);
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		keymapRows = new SettingRowView[keymapLabels.length];

		for (int i = 0; i < keymapLabels.length; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int size = 0;
			// Row 4 has no sub items, row 2 uses sub texts 2 and 3, and every other row uses sub
			// texts 0 and 1.
			switch (i) {
			case 2:
				size = 2;
				break;
			case 4:
				size = 0;
				break;
			default:
				size = 2;
				break;
			}
			String[] subItems = null;
			if (size != 0) {
				subItems = new String[size];
			}

			// 设置子集
			switch (i) {
			case 2:
				subItems[0] = keymapSubItems[2];
				subItems[1] = keymapSubItems[3];
				break;
			case 4:
				break;
			default:
				subItems[0] = keymapSubItems[0];
				subItems[1] = keymapSubItems[1];
				break;
			}

			keymapRows[i] = new SettingRowView(this, this, keymapLabels[i],
					subItems, keyStates[i][0], keyStates[i][1]);
			// 60 units scaled by densityX, e.g. 90 pixels at a density of 1.5.
			params.height = (int)(60 * ImeState.densityX);
			linear.addView(keymapRows[i], params);
			// checkedIndex is always 1 after loadKeyStates, so that row is built but hidden.
			if (i == checkedIndex) {
				keymapRows[checkedIndex].setVisibility(View.GONE);
			}
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the scroll view the height the buttons leave; the same params reused for
		// both buttons split the bar evenly.
		lp.weight = 1;
		linear.addView(new SettingRowView(this,null,null,null,false,false));
		scrollView.addView(linear);
		rootLayout.addView(scrollView,lp);
		
		
		// 底部button
		LinearLayout bottomLinear = new LinearLayout(this);
		bottomLinear.setOrientation(LinearLayout.HORIZONTAL);
		confirmButton = new Button(this);
		confirmButton.setOnClickListener(this);
		confirmButton.setText(confirmText);
		cancelButton = new Button(this);
		cancelButton.setText(cancelText);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		bottomLinear.addView(confirmButton, lp);
		bottomLinear.addView(cancelButton, lp);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		rootLayout.addView(bottomLinear, lp2);
		// With no row, inform only sets confirm's starting state and shows the hint unless two
		// rows are already selected.
		inform(null);
	}

	/**
	 * 取得当前设置
	 */
	private final void loadKeyStates() {
		if (keyStates != null)
			return;
		int length = 5;
		keyStates = new boolean[length][2];
		// Portrait reads ints 128–132 and landscape 134–138. A set 0x10 bit makes flag 0 true and
		// a clear low bit makes flag 1 true: 16 gives true, true and 17 gives true, false. checked
		// is always setting + 1.
		int setting = isLandscape ? 134 : 128;
		int checked = isLandscape ? 135 : 129;

		for (int i = 0; i < length; i++) {
			if ((ImeState.prefs.getInt(setting + i) & 0x10) == 0x10)
				keyStates[i][0] = true;
			if ((ImeState.prefs.getInt(setting + i) & 1) == 0)
				keyStates[i][1] = true;
			if (setting + i == checked) {
				checkedIndex = i;
			}
		}
	}

	/**
	 * 保存设置
	 */
	private final void saveSettings() {
		int setting;
		int key;
		if (isLandscape) {
			setting = 134;
			key = 160;
		} else {
			setting = 128;
			key = 156;
		}

		int[] changes = new int[2];
		int changeIndex = 0;
		// Exactly two selected rows are required, which also keeps changes within its two slots.
		if (keymapRows != null && ImeState.prefs != null && hasTwoSelected()) {
			int i;
			for (i = 0; i < keyStates.length; i++) {
				int value;
				if (keymapRows[i].isSelected()) {
					changes[changeIndex++] = i;
					// Selected rows get 0x10 plus a low bit of 0 when on or 1 when off; unselected
					// rows keep only their low bit.
					if (keymapRows[i].isOn()) {
						value = 16;
					} else
						value = 17;
				} else
					value = ImeState.prefs.getInt(setting + i)
							& 1;
				ImeState.prefs.setInt(setting + i, value);
			}
			// After the loop i is 5, so this zeroes the int just past the five rows.
			ImeState.prefs.setInt(setting + i, 0);
			ImeState.prefs.setInt(key + 0, 32);
			// changes is in ascending order, so its first entry is 1 only when row 0 is
			// unselected; the other pick then goes first. E.g. portrait rows 1 and 3 with row 3
			// on: changes becomes {3, 1}, int 131 holds 16 with low bit 0, and key 158 gets
			// keyTypeOf(3, false).
			if (changes[0] == 1) {
				int temp = changes[0];
				changes[0] = changes[1];
				changes[1] = temp;
			}
			int value = ImeState.prefs.getInt(setting + changes[0])
					& 1;
			ImeState.prefs.setInt(key + 2, KeyState2.keyTypeOf(changes[0],
					value == 1));
			ImeState.prefs.save(true);
		}
	}

	private int countSelected() {
		int ans = 0;
		for (int i = 0; i < keymapRows.length; i++) {
			if (keymapRows[i].isSelected())
				ans++;
		}
		return ans;
	}

	private boolean hasTwoSelected() {
		return countSelected() == 2 ? true : false;
	}

	@Override
	public final void inform(SettingRowView view) {
		// Unchecks every row except row 1, then checks the reporting row, so row 1 and the latest
		// pick stay checked.
		if (keymapRows != null && view != null) {
			for (int i = 0; i < keymapRows.length; i++) {
				if (i != 1)
					keymapRows[i].setChecked(false);
			}
			view.setChecked(true);
		}
		confirmButton.setEnabled(hasTwoSelected());
		if (!hasTwoSelected()) {
			Toast.makeText(this, chooseHint, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View view) {
		if (view instanceof Button) {
			Button button = (Button) view;
			if (button.getText().equals(cancelText))
				finish();
			else if (button.getText().equals(confirmText)) {
				saveSettings();
				finish();
			}
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// imeName must precede loadStrings, and loadKeyStates and rootLayout must precede buildUi,
		// which reads keyStates and returns early without a root layout.
		imeName = getResources().getString(R.string.shuru);
		isLandscape = getIntent().getBooleanExtra("isLand", false);
		setTitle(getIntent().getStringExtra("title"));
		loadStrings();
		loadKeyStates();
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		buildUi();
		setContentView(rootLayout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen finishes it, dropping any unsaved picks.
		finish();
	}
}
