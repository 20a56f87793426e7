/*
 * Lists the phrases of one group from the engine and edits them through a two-field dialog. init
 * fetches the engine's flat code/text array and mirrors it into the activity's phraseItems for
 * display. A tap records the row and buildEditDialog prefills the fields from that array.
 * Confirming sends the group, index and fields to the engine, then re-runs init so the list and
 * the array match again. Every engine call is synchronized on ImeState.engine.
 */
package com.baidu.input.layout.myphrase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeMyPhraseActivity;
import com.baidu.input_spec.R;

import java.util.ArrayList;

// The phrases of one group of ImeMyPhraseActivity, each "code text"; a tap edits one.
public class MyPhraseEditView extends ListView implements AdapterView.OnItemClickListener,
        DialogInterface.OnClickListener {
    public int currentGroup;
    private final ImeMyPhraseActivity activity;
    private String[] phrases; // codes, then texts
    private EditText codeEdit, textEdit;
    private int editIndex;

    public MyPhraseEditView(Context context) {
        super(context);
        activity = (ImeMyPhraseActivity) context;
        setOnItemClickListener(this);
    }

    // lists the engine's phrases of the group
    public void init(int group) {
        currentGroup = group;
        synchronized (ImeState.engine) {
            phrases = ImeState.engine.PlPhraseGetList(group);
        }
        // With six entries, codes at 0..2 and texts at 3..5, n is 3 and row 1 shows phrases[1] + "
        // " + phrases[4]; with an odd length such as 7, phrases[6] is never shown.
        int n = phrases.length / 2;
        activity.phraseItems = new ArrayList();
        for (int i = 0; i < n; i++) {
            activity.phraseItems.add(phrases[i] + " " + phrases[n + i]);
        }
        setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, activity.phraseItems));
    }

    // add is true for a new phrase, else the phrase tapped last is edited
    public void buildEditDialog(boolean add) {
        String[] labels = ImeMyPhraseActivity.phraseLabels;
        codeEdit = new EditText(getContext());
        codeEdit.setHint(labels[2]);
        textEdit = new EditText(getContext());
        textEdit.setHint(labels[8]);
        if (add) {
            // onClick passes -1 as the index in this case, and both fields start empty.
            editIndex = -1;
        } else {
            // editIndex must already hold a row set by onItemClick, and phrases must be the array
            // that row was built from; the matching text sits n entries after the code.
            codeEdit.setText(phrases[editIndex]);
            textEdit.setText(phrases[phrases.length / 2 + editIndex]);
        }
        LinearLayout fields = new LinearLayout(getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(codeEdit);
        fields.addView(textEdit);
        new AlertDialog.Builder(getContext()).setTitle(add ? labels[0] : labels[8]).setView(fields)
                .setPositiveButton(R.string.bt_confirm, this).setNegativeButton(R.string.bt_cancel, null).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (ImeState.engine) {
            // Only the code is trimmed; the text goes to the engine as typed.
            ImeState.engine.PlPhraseEdit(currentGroup, editIndex, codeEdit.getText().toString().trim(),
                    textEdit.getText().toString());
        }
        // Re-fetching replaces phrases and phraseItems, so later taps index the engine's current
        // list.
        init(currentGroup);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editIndex = position;
        buildEditDialog(false);
    }

    public void clean() {
        setAdapter(null);
    }
}
