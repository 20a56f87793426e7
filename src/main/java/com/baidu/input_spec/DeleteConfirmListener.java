/*
 * Confirm button of the delete dialog. It removes the word at the stored position from the store
 * first, then from the adapter's list and refreshes the rows, but only if the store succeeded. On
 * failure it just closes the dialog.
 */
package com.baidu.input_spec;

import android.content.DialogInterface;

import com.baidu.input.ime.CommonWordStore;
import com.baidu.input.pub.ImeState;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

   final DeleteWordClickListener owner;


   DeleteConfirmListener(DeleteWordClickListener owner) {
      this.owner = owner;
   }


   @Override
   public void onClick(DialogInterface dialog, int whichButton) {
      if (CommonWordStore.trimUserWords(owner.adapter.context, owner.position)) {
         ImeState.prefs.addCount(1731);
         owner.adapter.items.remove(owner.position);
         owner.adapter.notifyDataSetChanged();
      } else {
         dialog.dismiss();
      }
   }
}
