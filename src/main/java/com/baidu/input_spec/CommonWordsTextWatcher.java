/*
 * Watches the common-word input box. It enables the button only while the box holds text. Past a
 * length limit it shows a toast, removes the character before the cursor and puts the cursor back.
 */
package com.baidu.input_spec;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.Toast;

class CommonWordsTextWatcher implements TextWatcher {

   final ImeCommonWordsActivity activity;
   final Button button;
   private CharSequence       lastText;
   private int                selectionStart, selectionEnd;


   CommonWordsTextWatcher(ImeCommonWordsActivity activity, Button button) {
      this.activity = activity;
      this.button= button;
   }


   @Override
   public void afterTextChanged(Editable s) {

      selectionStart = activity.inputEditText.getSelectionStart();
      selectionEnd = activity.inputEditText.getSelectionEnd();

      if(lastText!=null){
         if ((s.toString() != null) && (s.toString().length() > 0)) {
            if (!this.button.isEnabled()) {
               this.button.setEnabled(true);
            }
         } else {
            this.button.setEnabled(false);
         }

         // The limit is checked on the text stored by beforeTextChanged. At 71 characters or more,
         // everything from the character before the cursor to the selection end is deleted.
         if (lastText.length() > 70) {
            Toast.makeText(activity, R.string.elder_commonwords_words_limit, Toast.LENGTH_SHORT).show();
            s.delete(selectionStart - 1, selectionEnd);
            int tempSelection = selectionStart;
            // setText runs this watcher again and moves the cursor, so the position read on entry
            // is applied again afterwards.
            activity.inputEditText.setText(s);
            activity.inputEditText.setSelection(tempSelection);
         }

      }
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      lastText = s;
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }
}
