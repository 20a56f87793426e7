/*
 * Handles the Yes button of the dialog that asks before the adaptive checkbox is turned on: it
 * re-checks the box that the caller unchecked and sets ImeSettings.adaptMode to 1.
 */
package com.baidu.input.pref;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

import com.baidu.input.ime.ImeSettings;

class AdaptConfirmListener implements android.content.DialogInterface.OnClickListener {

	final PrefScreenController owner;
	final CheckBoxPreference preference;

	AdaptConfirmListener(PrefScreenController prefController,
			CheckBoxPreference cbpref) {
		this.owner = prefController;
		this.preference = cbpref;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		preference.setChecked(true);
		ImeSettings.adaptMode = (byte) 1;
	}
}
