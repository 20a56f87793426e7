package com.baidu.input.layout.myphrase;

import android.content.Context;
import android.widget.ListView;

// The list of phrase groups of ImeMyPhraseActivity.
public class MyPhraseGroupView extends ListView {

    public MyPhraseGroupView(Context context) {
        super(context);
    }

    // the groups live in the engine, through calls nothing in the tree makes
    public void init() {
        throw new UnsupportedOperationException("gap");
    }

    // add is true for a new group
    public void buildEditDialog(boolean add) {
        throw new UnsupportedOperationException("gap");
    }

    public void clean() {
        setAdapter(null);
    }
}
