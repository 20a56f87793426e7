package com.baidu.input_spec;

import android.view.View;

/**
 * Save button; the work is done by the activity's saveCrop.
 */
class CropConfirmListener implements View.OnClickListener {

   final ImeCropImageActivity activity;


   CropConfirmListener(ImeCropImageActivity activity) {
      this.activity = activity;
   }


   @Override
   public void onClick(View v) {
      activity.saveCrop();
   }
}
