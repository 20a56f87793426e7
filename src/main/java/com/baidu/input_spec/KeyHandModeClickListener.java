/*
 * Shared by the chooser's three boxes: it maps the clicked view to index 0, 1 or 2 and records it
 * through setHandMode, which also moves the check mark.
 */
package com.baidu.input_spec;

import android.view.View;

class KeyHandModeClickListener implements View.OnClickListener {

   final ImeUserExperienceActivity activity;


   KeyHandModeClickListener(ImeUserExperienceActivity activity) {
      this.activity = activity;
   }


   @Override
   public void onClick(View v) {
      if (activity.handModeBoxes != null) {
         int mode = 0;

         if (v == activity.handModeBoxes[0]) {
            mode = 0;
         } else if (v == activity.handModeBoxes[1]) {
            mode = 1;
         } else {
            mode = 2;
         }

         activity.setHandMode(mode, true);
      }
   }
}
