/*
 * Shows the user's common words in a list and lets them add new ones through a dialog. onCreate
 * copies the first CommonWordStore.wordCount entries of ResourceStrings.commonWords into wordList,
 * which backs the list adapter. A click on the add button builds a dialog around a fresh EditText.
 * The dialog's positive button checks the size limit and looks for duplicates, then calls
 * CommonWordStore.appendWord and puts the new word at the top of the list. The two onClick
 * overloads share inputEditText, and onTouch gives both buttons a pressed look.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.input.ime.CommonWordStore;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.util.ArrayList;

public final class ImeCommonWordsActivity extends Activity implements View.OnClickListener, View.OnTouchListener, android.content.DialogInterface.OnClickListener {
	private ListView wordListView;
	private Button addButton;
	private Button backButton;
	/**
	 * Backs wordAdapter; words added through the dialog are inserted at index 0, so the newest
	 * shows first.
	 */
	private ArrayList wordList;
	private CommonWordsAdapter wordAdapter;
	/**
	 * A new EditText replaces this on each add click, and the dialog callback reads whichever one
	 * was created last.
	 */
	EditText inputEditText;

	/**
	 * Any view other than backButton is treated as the add button, since only these two buttons
	 * register this listener in onCreate.
	 */
	public void onClick(View v) {
		if (v == backButton) {
			finish();
			return;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.elder_commonwords_dialog_add_title);
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(0xFF000000);
		ll.setPadding(ImeState.paddingUnit, ImeState.paddingUnit, ImeState.paddingUnit, ImeState.paddingUnit);
		inputEditText = new EditText(this);
		ImeState.prefs.addCount(1727);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.addView(inputEditText, lp);
		dialog.setView(ll);
		dialog.setPositiveButton(R.string.elder_commonwords_add_label, this);
		dialog.setNegativeButton(R.string.bt_cancel, this);
		AlertDialog alertDialog = dialog.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		// the add button stays disabled until the watcher sees some text
		Button bt = alertDialog.getButton(DialogInterface.BUTTON1);
		bt.setEnabled(false);
		inputEditText.addTextChangedListener(new CommonWordsTextWatcher(this, bt));
	}

	/**
	 * A positive press with empty text returns with no message. Otherwise the size limit is
	 * checked, then an exact match shows the already-exists toast, and only then is the word
	 * stored.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String text = inputEditText.getText().toString();
			if (text == null || text.length() <= 0)
				return;
			boolean duplication = false;
			// The limit counts entries in ResourceStrings.commonWords, not in wordList, so with
			// 200 or more entries every add is refused before any comparison.
			if (ResourceStrings.commonWords.length < 200) {
				for (int i = 0; i < ResourceStrings.commonWords.length; i++) {
					// duplication is set only when the last index is reached with no mismatch. For
					// example, "ab" against "ab" matches, while "ab" against "ac" breaks at j = 1.
					if (text.length() == ResourceStrings.commonWords[i].length()) {
						for (int j = 0; j < text.length(); j++) {
							if (text.charAt(j) == ResourceStrings.commonWords[i].charAt(j)) {
								if (j == text.length() - 1) {
									duplication = true;
								}
							} else {
								break;
							}
						}
						if (duplication) {
							break;
						}
					}
				}
			} else {
				Toast.makeText(ImeCommonWordsActivity.this, R.string.elder_commonwords_items_limit,
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (duplication) {
				Toast.makeText(ImeCommonWordsActivity.this, R.string.elder_commonword_already_exist,
						Toast.LENGTH_SHORT).show();
			} else {
				// Whitespace-only text and a false result from appendWord both leave the list
				// unchanged, with no toast.
				if (text.trim().length() > 0 && CommonWordStore.appendWord(this, text)) {
					ImeState.prefs.addCount(1729);
					Toast.makeText(ImeCommonWordsActivity.this, R.string.elder_commonwords_add_success,
							Toast.LENGTH_SHORT).show();
					wordList.add(0, text);
					wordAdapter.notifyDataSetChanged();
				} else {
					return;
				}
			}
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
		}
	}

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// With no stored words there is nothing to list, so the activity closes before its layout
		// is inflated.
		if (ResourceStrings.commonWords == null || ResourceStrings.commonWords.length <= 0) {
			finish();
			return;
		}
		setContentView(R.layout.common_words);
		wordListView = (ListView) findViewById(R.id.lst_commons);
		addButton = (Button) findViewById(R.id.btn_add_common);
		addButton.setOnClickListener(this);
		addButton.setOnTouchListener(this);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		backButton.setOnTouchListener(this);
		wordList = new ArrayList();
		// wordCount must not exceed the array length, or this loop throws.
		for (int i = 0; i < CommonWordStore.wordCount; i++) {
			wordList.add(ResourceStrings.commonWords[i]);
		}
		wordAdapter = new CommonWordsAdapter(this, wordList);
		wordListView.setAdapter(wordAdapter);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returning false lets the click listener still fire.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v instanceof Button) {
			Button b = (Button) v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				b.setTextColor(Color.WHITE);
				b.setBackgroundResource(R.drawable.theme_mark_background_pressed);
				break;
			default:
				b.setTextColor(Color.BLACK);
				b.setBackgroundResource(R.drawable.theme_mark_background);
				break;
			}
		}
		return false;
	}

}
