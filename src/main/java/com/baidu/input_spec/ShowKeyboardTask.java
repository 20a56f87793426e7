/*
 * Asks the input method manager to show the soft keyboard for the search activity's edit field,
 * with no show flags, as a Runnable.
 */
package com.baidu.input_spec;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {

   final ImeSearchActivity activity;


   ShowKeyboardTask(ImeSearchActivity activity) {
      this.activity = activity;
   }


   @Override
   public void run() {
      InputMethodManager imm
         = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(activity.searchEdit, 0);
   }
}
