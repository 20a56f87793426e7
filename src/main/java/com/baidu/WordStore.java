package com.baidu;

import android.view.inputmethod.InputConnection;

import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tool panel's word store. words holds its WordEntry list; entry 0 is a header and is not
 * offered as a candidate (CandidateManager source 9).
 */
public final class WordStore {
    public static List<WordEntry> words = new ArrayList<WordEntry>();
    /** How far before the cursor the words are read. */
    private static final int SCOPE = 500;
    /** A word: one Chinese character, or a run of other letters and digits. */
    private static final Pattern WORD = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+");

    private final ImeService service;

    public WordStore(ImeService service, InputConnection connection) {
        this.service = service;
        reset();
    }

    /**
     * Reads the words of the text before the cursor, the composition left out: the header holds
     * that text, then each word once, the most used first, its share of the words as its frequency.
     */
    public final void reset() {
        words.clear();
        InputConnection connection = service.getCurrentInputConnection();
        CharSequence text = connection != null ? connection.getTextBeforeCursor(SCOPE, 0) : null;
        String composing = service.keyHandler.composingText;
        WordEntry header = new WordEntry();
        header.word = text != null ? text.toString() : "";
        if (composing != null && header.word.endsWith(composing)) {
            header.word = header.word.substring(0, header.word.length() - composing.length());
        }
        words.add(header);
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        int total = 0;
        for (Matcher m = WORD.matcher(header.word); m.find(); total++) {
            Integer count = counts.get(m.group());
            counts.put(m.group(), count == null ? 1 : count + 1);
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            WordEntry entry = new WordEntry();
            entry.word = e.getKey();
            entry.frequency = (double) e.getValue() / total;
            words.add(entry);
        }
        Collections.sort(words.subList(1, words.size()), new Comparator<WordEntry>() {
            @Override
            public int compare(WordEntry a, WordEntry b) {
                return Double.compare(b.frequency, a.frequency);
            }
        });
    }

    /** The tool panel shows the words on the candidate bar. */
    public final boolean isOpen() {
        return ImeState.hintStyle == 9;
    }

    /** There are words to pick. */
    public final boolean hasPending() {
        return words.size() > 1;
    }
}
