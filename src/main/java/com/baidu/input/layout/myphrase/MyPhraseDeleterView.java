package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeMyPhraseActivity;
import com.baidu.input_spec.R;

// Picks phrase groups (group -1) or the phrases of one group to delete in ImeMyPhraseActivity.
public class MyPhraseDeleterView extends ListView implements DialogInterface.OnClickListener {
    private final ImeMyPhraseActivity activity;
    private int group;

    public MyPhraseDeleterView(Context context) {
        super(context);
        activity = (ImeMyPhraseActivity) context;
        setChoiceMode(CHOICE_MODE_MULTIPLE);
    }

    // the items the group and phrase views listed last, none checked
    public void init(int group) {
        this.group = group;
        setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_multiple_choice,
                group < 0 ? activity.groupItems : activity.phraseItems));
        clearChoices();
    }

    // menu items 2 select all, 3 clear, 4 invert
    public void selectChange(int menuId) {
        for (int i = 0; i < getCount(); i++) {
            setItemChecked(i, menuId == 2 || menuId == 4 && !isItemChecked(i));
        }
    }

    public void buildDelDialog() {
        String[] labels = ImeMyPhraseActivity.phraseLabels;
        new AlertDialog.Builder(getContext()).setTitle(labels[1] + '(' + countDelItem() + ')').setMessage(labels[6])
                .setPositiveButton(R.string.bt_confirm, this).setNegativeButton(R.string.bt_cancel, null).show();
    }

    public int countDelItem() {
        return getCheckedItemCount();
    }

    // deletes the checked items, the last first so that the indexes hold, and shows the list again
    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (ImeState.engine) {
            for (int i = getCount() - 1; i >= 0; i--) {
                if (isItemChecked(i)) {
                    ImeState.engine.PlPhraseDelete(group < 0 ? i : group, group < 0 ? -1 : i);
                }
            }
        }
        if (group < 0) {
            activity.initGroupList();
        } else {
            activity.initPhraseList(group);
        }
    }

    public void clean() {
        setAdapter(null);
    }
}
