package com.baidu.input.layout.myphrase;

import android.content.Context;
import android.widget.ListView;

// The phrases of one group of ImeMyPhraseActivity.
public class MyPhraseEditView extends ListView {
    public int currentGroup;

    public MyPhraseEditView(Context context) {
        super(context);
    }

    // the phrases live in the engine, through calls nothing in the tree makes
    public void init(int group) {
        currentGroup = group;
        throw new UnsupportedOperationException("gap");
    }

    // add is true for a new phrase
    public void buildEditDialog(boolean add) {
        throw new UnsupportedOperationException("gap");
    }

    public void clean() {
        setAdapter(null);
    }
}
