package com.baidu.input_spec;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

// A search box that opens with the keyboard up, holding the text it was given (EXTRA_TEXT). Its
// search action searches the web for the text, or, when a page opened it for a result (the map
// page's place search), hands the text back to that page.
public final class ImeSearchActivity extends Activity implements TextView.OnEditorActionListener {
    EditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchEdit = new EditText(this);
        searchEdit.setSingleLine();
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(this);
        setContentView(searchEdit);
        searchEdit.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        searchEdit.setSelection(searchEdit.length());
        searchEdit.requestFocus();
        // the keyboard can be asked for only once the box is attached to the window
        searchEdit.post(new ShowKeyboardTask(this));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String text = searchEdit.getText().toString();
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, text));
        } else {
            startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text));
        }
        finish();
        return true;
    }
}
