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
      // Without saveUri no result is set and no finish task is posted.
      if (activity.sourceUri != null) {
         try {
            OutputStream outputStream =
               activity.mContentResolver.openOutputStream(activity.sourceUri);

            if (outputStream != null) {
               // Quality 0 applies only to lossy formats such as JPEG.
               bitmap.compress(activity.saveFormat, 0, outputStream);
               outputStream.close();
            }
         } catch (IOException e) {
         }

         // RESULT_OK is set even when writing threw. The cleanup runs through the handler.
         activity.setResult(Activity.RESULT_OK, new Intent(activity.sourceUri.toString()));
         activity.handler.post(new CropFinishTask(this));
      }
   }
}
