/*
 * Cancel button of the crop screen: it reports RESULT_CANCELED to the caller and closes the
 * activity without saving.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.view.View;

class CropCancelListener implements View.OnClickListener {

   final ImeCropImageActivity activity;


   CropCancelListener(ImeCropImageActivity activity) {
      this.activity = activity;
   }


   @Override
   public void onClick(View v) {
      activity.setResult(Activity.RESULT_CANCELED);
      activity.finish();
   }
}
