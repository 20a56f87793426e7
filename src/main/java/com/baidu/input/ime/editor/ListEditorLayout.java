/*
 * Lets the user edit a list of lines in a multi-line text box inside an activity, then save it for
 * one language type. On attach it reads the "label" array and "langtype" from the activity's
 * intent, joins the labels with newlines into the editor, wires the three buttons, and after 200
 * ms shows the soft keyboard through run. The ok button checks the lines with
 * CandidateList.isFlagOnlyLabels and, unless they are rejected, stores the text through
 * EditorStore.saveText and closes the activity.
 */
package com.baidu.input.ime.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.input.ime.CandidateList;

public final class ListEditorLayout extends LinearLayout implements TextWatcher, View.OnClickListener, Runnable {
    private String[] labels;
    private Button cancelButton;
    private int langType;
    private EditText editor;
    private Button enterButton;
    /**
     * Starts true, so the toast for emptied text is shown at most once for this view.
     */
    private boolean emptyWarningShown = true;
    private Button okButton;

    public ListEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void afterTextChanged(Editable ed) {
        if (editor.getText() != null) {
            String text = editor.getText().toString();
            int len = (text == null) ? 0 : text.length();
            if (len == 0 && emptyWarningShown) {
                emptyWarningShown = false;
                Toast.makeText(getContext(), com.baidu.input_spec.R.string.listedit_rest, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        Intent intent = ((Activity) getContext()).getIntent();
        labels = intent.getStringArrayExtra("label");
        // Without a label array nothing is set up: editor and buttons stay null, no listener is
        // attached and the keyboard is not requested.
        if (labels != null) {
            // A missing langtype gives -1, which is later saved as the byte -1.
            langType = intent.getIntExtra("langtype", -1);

            editor = (EditText) findViewById(com.baidu.input_spec.R.id.editor);
            editor.setInputType(1904);
            editor.setImeOptions(editor.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            editor.setGravity(Gravity.TOP);
            editor.setSingleLine(false);

            editor.addTextChangedListener(this);

            int size = labels.length;
            // Null labels are skipped, and the last label gets no trailing newline, so labels "a"
            // and "b" fill the editor with "a\nb".
            for (int i = 0; i < size; i++) {
                if (labels[i] != null) {
                    if (i == size - 1) {
                        editor.append(labels[i]);
                    } else {
                        editor.append(labels[i] + "\n");
                    }
                }
            }

            okButton = (Button) findViewById(com.baidu.input_spec.R.id.ok);
            cancelButton = (Button) findViewById(com.baidu.input_spec.R.id.cancel);
            enterButton = (Button) findViewById(com.baidu.input_spec.R.id.enter);

            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            enterButton.setOnClickListener(this);

            // The keyboard request runs in run() after a 200 ms delay.
            postDelayed(this, 200L);
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {

            case com.baidu.input_spec.R.id.ok:
                String text = editor.getText().toString();
                int status = 0;
                if (text != null) {
                    int len = text.length();
                    if (len > 0) {
                        // Each line is one item; a trailing newline adds no empty item, because
                        // split drops trailing empty strings.
                        String[] items = text.split("\n");
                        if (items != null && items.length > 0) {
                            // status ends as 1 when isFlagOnlyLabels accepts the lines and -1
                            // otherwise. Empty text leaves it at 0, which is still saved.
                            status = CandidateList.isFlagOnlyLabels(items) ? 1 : -1;
                        }
                    }
                }
                if (status < 0) {
                    Toast.makeText(getContext(), com.baidu.input_spec.R.string.listedit_invalid, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // The whole editor text is saved, not the split items, so EditorStore holds
                    // the lines joined by newlines and loadText splits them again.
                    EditorStore.saveText((byte) langType, editor.getText().toString());
                    ((Activity) getContext()).finish();
                    break;
                }
            case com.baidu.input_spec.R.id.cancel:
                ((Activity) getContext()).finish();
                // falls through
            case com.baidu.input_spec.R.id.enter:
                // The newline goes at the selection start; any selected text stays and follows it.
                int selstart = editor.getSelectionStart();
                editor.getText().insert(selstart, "\n");
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void run() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService("input_method");
        imm.showSoftInput(editor, 0);
    }
}
