package com.baidu.input.multimedia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the POI choice dialog. Each item is {name, address or "", distance text or null}: the
 * name on the first line, the address and distance on the second.
 */
public final class PoiAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<String[]> items;

    public PoiAdapter(Context context, List<String[]> items) {
        this.inflater = LayoutInflater.from(context);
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
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        String[] item = items.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item[0]);
        String detail = item[1];
        if (item[2] != null) {
            detail = detail.length() > 0 ? detail + "  " + item[2] : item[2];
        }
        ((TextView) row.findViewById(android.R.id.text2)).setText(detail);
        return row;
    }
}
