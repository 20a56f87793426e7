/*
 * On confirm, unchecks the adaptive recognition checkbox and sets ImeSettings.adaptMode to 0, so
 * the checkbox and the stored mode change together.
 */
package com.baidu.input.pref;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

import com.baidu.input.ime.ImeSettings;

// Confirms turning adaptive handwriting recognition off; the opposite of AdaptConfirmListener.
class AdaptClearListener implements DialogInterface.OnClickListener {

    final CheckBoxPreference preference;

    AdaptClearListener(PrefScreenController prefController, CheckBoxPreference cbpref) {
        this.preference = cbpref;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        preference.setChecked(false);
        ImeSettings.adaptMode = (byte) 0;
    }
}
