/*
 * Writes the cropped bitmap to the activity's saveUri in saveFormat and sets the activity result
 * on success. It then passes cleanup to CropFinishTask through the activity's handler. The task
 * object carries the activity, bitmap and progress dialog that cleanup needs.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

class CropSaveTask implements Runnable {

   final ImeCropImageActivity activity;
   final Bitmap               bitmap;

   final ProgressDialog progressDialog;


   CropSaveTask(ImeCropImageActivity activity, Bitmap bitmap, ProgressDialog progressDialog) {
      this.activity = activity;
      this.bitmap = bitmap;
      this.progressDialog = progressDialog;
   }


   @Override
   public void run() {
      // With no saveUri, nothing is written and no CropFinishTask is posted.
      if (activity.saveUri != null) {
         // An IOException from opening, compressing or closing is swallowed, and the cleanup below
         // is still posted.
         try {
            OutputStream outputStream =
               activity.mContentResolver.openOutputStream(activity.saveUri);

            if (outputStream != null) {
               boolean saved = bitmap.compress(activity.saveFormat, 0, outputStream);
               outputStream.close();
               // RESULT_OK only for a written image; otherwise the result stays RESULT_CANCELED.
               if (saved) activity.setResult(Activity.RESULT_OK, new Intent(activity.saveUri.toString()));
            }
         } catch (IOException e) {
         }

         // The cleanup runs through the handler.
         activity.handler.post(new CropFinishTask(this));
      }
   }
}
