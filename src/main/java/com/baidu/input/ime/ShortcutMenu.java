package com.baidu.input.ime;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.R;

// The shortcut menu of function keys 21 and 24: symbols over the keyboard, a tap types one in place
// of the composition. Type 1 (the soft keyboard's) has the punctuation of the keyboard's language,
// 4 (a hardware keyboard's, Chinese) the Chinese punctuation, 5 (English) the English punctuation,
// or the symbols when shifted, and 3 the symbols.
public final class ShortcutMenu implements AdapterView.OnItemClickListener {
    private final ImeService imeService;
    private PopupWindow window;
    private String[] items;

    public ShortcutMenu(ImeService imeService) {
        this.imeService = imeService;
    }

    public void showAt(byte type, boolean shifted) {
        close();
        int list;
        switch (type) {
            case 3:
                list = R.array.FHchar;
                break;
            case 4:
                list = R.array.BDcharFull;
                break;
            case 5:
                list = shifted ? R.array.FHchar : R.array.BDchar;
                break;
            default:
                list = imeService.keyboardState.keyCode == 32 ? R.array.BDcharFull : R.array.BDchar;
                break;
        }
        items = imeService.getResources().getStringArray(list);
        GridView grid = new GridView(imeService);
        grid.setNumColumns(6);
        grid.setAdapter(new ArrayAdapter<String>(imeService, android.R.layout.simple_list_item_1, items));
        grid.setOnItemClickListener(this);
        View anchor = ImeState.uiMode == 2 ? imeService.candidateBarView : imeService.mainView;
        window = new PopupWindow(grid, anchor.getWidth(), anchor.getHeight());
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        window.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
    }

    public void close() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        close();
        imeService.keyHandler.clearComposition();
        imeService.keyHandler.commitText(items[position]);
    }
}
