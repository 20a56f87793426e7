/*
 * Delete button on a list row: it opens a confirmation dialog. Its confirm and cancel handlers get
 * this listener, which carries the adapter and the row position captured when the row was bound.
 */
package com.baidu.input_spec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

class DeleteWordClickListener implements View.OnClickListener {

   final CommonWordsAdapter adapter;
   final int               position;


   DeleteWordClickListener(CommonWordsAdapter adapter, int position) {
      this.adapter = adapter;
      this.position = position;
   }


   @Override
   public void onClick(View v) {
      AlertDialog.Builder build = new AlertDialog.Builder(adapter.context);
      build.setTitle(R.string.elder_commonwords_dialog_delete_title);
      build.setMessage(R.string.elder_commonwords_dialog_delete_msg);
      build.setPositiveButton(R.string.bt_confirm, new DeleteConfirmListener(this));
      build.setNegativeButton(R.string.bt_cancel, new DismissClickListener(this));

      Dialog dialog = build.create();
      // Taps outside the dialog do not close it, but the back key still can.
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
   }
}
