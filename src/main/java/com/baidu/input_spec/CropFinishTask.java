/*
 * Ends a crop save: it closes the progress dialog, clears the crop view, recycles the bitmap and
 * finishes the activity.
 */
package com.baidu.input_spec;

class CropFinishTask implements Runnable {

   final CropSaveTask task;


   CropFinishTask(CropSaveTask task) {
      this.task = task;
   }


   @Override
   public void run() {
      task.progressDialog.dismiss();
      task.activity.cropView.clear();
      task.bitmap.recycle();
      task.activity.finish();
   }
}
