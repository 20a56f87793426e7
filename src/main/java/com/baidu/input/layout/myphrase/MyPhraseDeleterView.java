package com.baidu.input.layout.myphrase;

import android.content.Context;
import android.widget.ListView;

// Picks phrase groups (group -1) or the phrases of one group to delete in ImeMyPhraseActivity.
public class MyPhraseDeleterView extends ListView {

    public MyPhraseDeleterView(Context context) {
        super(context);
    }

    // the groups and phrases live in the engine, through calls nothing in the tree makes
    public void init(int group) {
        throw new UnsupportedOperationException("gap");
    }

    // menu items 2, 3 and 4 change the selection; which change each makes is not known
    public void selectChange(int menuId) {
        throw new UnsupportedOperationException("gap");
    }

    public void buildDelDialog() {
        throw new UnsupportedOperationException("gap");
    }

    public int countDelItem() {
        throw new UnsupportedOperationException("gap");
    }

    public void clean() {
        setAdapter(null);
    }
}
