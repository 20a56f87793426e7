/*
 * Shows common words as list rows in alternating colors, each with a delete button. The button's
 * listener holds this adapter and the row position, so the delete path can remove the entry from
 * items and refresh the list.
 */
package com.baidu.input_spec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

class CommonWordsAdapter extends BaseAdapter {

   Context      context;
   /**
    * Entries must be CharSequence, because getView casts each one.
    */
   ArrayList    items;


   public CommonWordsAdapter(Context context, ArrayList items) {
      this.context = context;
      this.items = items;
   }


   @Override
   public int getCount() {
      return items.size();
   }

   @Override
   public Object getItem(int position) {
      return items.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      if (null == convertView) {
         LayoutInflater inflater =
            ((LayoutInflater) context
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
         convertView = inflater.inflate(R.layout.common_list_item, null);
      }

      // The low bit picks the color: position 0 gets list_odd, 1 gets list_even, and 2 gets
      // list_odd again.
      if ((position & 0x01) == 0) {
         convertView.setBackgroundResource(R.color.list_odd);
      } else {
         convertView.setBackgroundResource(R.color.list_even);
      }

      TextView txtView = (TextView) (convertView.findViewById(R.id.txt_common_word));
      txtView.setText((CharSequence) items.get(position));

      Button btnView = (Button) (convertView.findViewById(R.id.btn_common_delete));
      // A new listener is bound on every call, so a recycled row never deletes the word it showed
      // before.
      btnView.setOnClickListener(new DeleteWordClickListener(this, position));

      return convertView;
   }
}
