/*
 * Wraps the platform ArrayAdapter so that every row it returns is drawn with black text, whatever
 * color the row resource gives; the owning dialog is kept in a field but not read here.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

class ColorArrayAdapter extends ArrayAdapter {

    final WordActionDialog owner;

    ColorArrayAdapter(WordActionDialog owner, Context context, int resource, List list) {
        super(context, resource, list);
        this.owner = owner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter builds or reuses the row and binds its text; only the color is changed
        // afterward.
        View row = super.getView(position, convertView, parent);
        if (row != null) {
            if (row instanceof CheckedTextView) {
                ((CheckedTextView) row).setTextColor(Color.BLACK);
            } else {
                ((TextView) row).setTextColor(Color.BLACK);
            }
        }
        return row;
    }
}
