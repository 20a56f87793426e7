package com.baidu.input.ime.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

/**
 * Forces opaque black text on every row, whatever the theme colour is.
 */
class ColorArrayAdapter extends ArrayAdapter {

    final WordActionDialog owner;

    ColorArrayAdapter(WordActionDialog wordactiondialog, Context context, int i, List list) {
        super(context, i, list);
        owner = wordactiondialog;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View view1 = super.getView(i, view, viewgroup);
        if (view1 != null) {
            // Rows that are not CheckedTextView are cast to TextView, so the row layout must be a
            // TextView.
            if (view1 instanceof CheckedTextView) {
                ((CheckedTextView) view1).setTextColor(0xff000000);
            } else {
                ((TextView) view1).setTextColor(0xff000000);
            }
        }
        return view1;
    }
}
