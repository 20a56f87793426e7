package com.baidu.input.ime;

import android.content.Context;

import com.baidu.input_spec.ImeService;

// Finds suggestions for the pinyin input beyond the engine's words; ImeKeyHandler.postSuggest() posts it to a view
// to show them.
public final class SuggestRunner implements Runnable {
    public boolean pending;

    public SuggestRunner(Context context, ImeKeyHandler keyHandler) {
    }

    public static boolean isEnabledFor(ImeService imeService, int charCount) {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean shouldSuggest(int wordLength, int unmatched) {
        throw new UnsupportedOperationException("gap");
    }

    public void showSuggestions(String input, String[] words) {
        throw new UnsupportedOperationException("gap");
    }

    public void cancel() {
        pending = false;
    }

    @Override
    public void run() {
        if (!pending) {
            return;
        }
        throw new UnsupportedOperationException("gap");
    }
}
