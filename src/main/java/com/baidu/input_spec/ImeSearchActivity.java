package com.baidu.input_spec;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

// A search box that opens with the keyboard up.
public final class ImeSearchActivity extends Activity {
    EditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchEdit = new EditText(this);
        setContentView(searchEdit);
        searchEdit.requestFocus();
        // the keyboard can be asked for only once the box is attached to the window
        searchEdit.post(new ShowKeyboardTask(this));
    }
}
