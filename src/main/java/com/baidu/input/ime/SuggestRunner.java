package com.baidu.input.ime;

import android.content.Context;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

// Suggests the typed letters as they are (an English word, say) when they read badly as pinyin: the engine's
// top word leaves as many keys unmatched as it has characters. ImeKeyHandler.postSuggest() posts it to a view,
// which shows the suggestion on the bar as the hint row (index -18) after the first word; picking it commits it.
public final class SuggestRunner implements Runnable {
    public boolean pending;
    private final ImeKeyHandler keyHandler;
    private String input;
    private String[] words;

    public SuggestRunner(Context context, ImeKeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }

    // Suggestions are on (ImeSettings.suggestLevel), the bar shows, and the input has at least two letters.
    public static boolean isEnabledFor(ImeService imeService, int charCount) {
        return ImeSettings.suggestLevel > 0 && imeService.imeConfig.candidateEnabled && charCount >= 2;
    }

    public static boolean shouldSuggest(int wordLength, int unmatched) {
        return unmatched > 0 && unmatched >= wordLength;
    }

    // Keeps the letters typed (null when part of the input is already picked) and the engine's words.
    public void showSuggestions(String input, String[] words) {
        this.input = input;
        this.words = words;
        keyHandler.postSuggest();
    }

    // Drops a shown suggestion: the bar's rows are ordered again without it.
    public void cancel() {
        pending = false;
        if (ImeState.titleStyle > 1) {
            ImeState.titleStyle = 0;
            ImeService.candidateManager.buildMenuOrder();
        }
    }

    @Override
    public void run() {
        if (!pending) {
            return;
        }
        boolean known = input == null;
        for (int i = 0; !known && i < words.length && words[i] != null; i++) {
            known = words[i].equalsIgnoreCase(input);
        }
        if (known) {
            cancel();
            return;
        }
        pending = false;
        ImeState.hintString = new CoreString();
        ImeState.hintString.value = input;
        ImeState.hintString.index = -18;
        ImeState.titleStyle = 2;
        ImeService.candidateManager.buildMenuOrder();
        ImeService.candidateManager.candidateTotal++;
        keyHandler.imeService.candidateBarView.setStrings();
        keyHandler.imeService.mainView.update();
    }
}
