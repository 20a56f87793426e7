/*
 * Confirm button of the hand-mode chooser: it saves the selected mode. The dialog then closes and
 * the activity finishes through onDismiss.
 */
package com.baidu.input_spec;

import android.content.DialogInterface;

class KeyHandModeConfirmListener implements DialogInterface.OnClickListener {

   final ImeUserExperienceActivity activity;


   KeyHandModeConfirmListener(ImeUserExperienceActivity activity) {
      this.activity = activity;
   }


   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
         activity.saveKeyHandMode(activity.handMode);
      }
   }
}
