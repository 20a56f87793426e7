/*
 * Shows the engine's phrase group names and edits them through a one-field name dialog. init
 * stores a fresh list of the names in the activity's groupItems, which backs the adapter and
 * supplies the current name when renaming. A long press records the position and opens the rename
 * dialog, while a tap hands the position to the activity to open that group's phrases. Confirming
 * sends the index, or -1 for a new group, with the trimmed name to the engine and re-runs init.
 */
package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeMyPhraseActivity;
import com.baidu.input_spec.R;

import java.util.ArrayList;
import java.util.Arrays;

// The list of phrase groups of ImeMyPhraseActivity: a tap opens a group, a long press renames it.
public class MyPhraseGroupView extends ListView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {
    private final ImeMyPhraseActivity activity;
    private EditText nameEdit;
    private int editIndex;

    public MyPhraseGroupView(Context context) {
        super(context);
        activity = (ImeMyPhraseActivity) context;
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    // lists the engine's groups
    public void init() {
        synchronized (ImeState.engine) {
            // Wrapping in a new ArrayList gives a growable list rather than the fixed-size view
            // Arrays.asList returns.
            activity.groupItems = new ArrayList(Arrays.asList(ImeState.engine.PlPhraseGetGroups()));
        }
        setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, activity.groupItems));
    }

    // add is true for a new group, else the group pressed last is renamed
    public void buildEditDialog(boolean add) {
        String[] labels = ImeMyPhraseActivity.phraseLabels;
        nameEdit = new EditText(getContext());
        nameEdit.setHint(labels[7]);
        if (add) {
            editIndex = -1;
        } else {
            // The name comes from groupItems, so editIndex must be a position in the list init
            // built last.
            nameEdit.setText((String) activity.groupItems.get(editIndex));
        }
        new AlertDialog.Builder(getContext()).setTitle(add ? labels[0] : labels[7]).setView(nameEdit)
                .setPositiveButton(R.string.bt_confirm, this).setNegativeButton(R.string.bt_cancel, null).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (ImeState.engine) {
            // Adding and renaming both go through this one call, and editIndex tells them apart.
            ImeState.engine.PlPhraseEditGroup(editIndex, nameEdit.getText().toString().trim());
        }
        init();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.initPhraseList(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        editIndex = position;
        buildEditDialog(false);
        // Returning true consumes the long press, so the tap handler does not also open the group.
        return true;
    }

    public void clean() {
        setAdapter(null);
    }
}
