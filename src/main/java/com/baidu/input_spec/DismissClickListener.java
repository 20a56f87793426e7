/*
 * Cancel button of the delete dialog: it only closes the dialog and leaves the word in place.
 */
package com.baidu.input_spec;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

   final DeleteWordClickListener owner;


   DismissClickListener(DeleteWordClickListener owner) {
      this.owner = owner;
   }


   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
