package com.baidu;

import android.view.inputmethod.InputConnection;

import com.baidu.input_spec.ImeService;

import java.util.ArrayList;
import java.util.List;

/**
 * The tool panel's word store. words holds its WordEntry list; entry 0 is a header and is not
 * offered as a candidate (CandidateManager source 9).
 */
public final class WordStore {
    public static List<WordEntry> words = new ArrayList<WordEntry>();

    private final ImeService service;
    private final InputConnection connection;

    public WordStore(ImeService service, InputConnection connection) {
        this.service = service;
        this.connection = connection;
    }

    public final void reset() {
        throw new UnsupportedOperationException("gap");
    }

    public final boolean isOpen() {
        throw new UnsupportedOperationException("gap");
    }

    public final boolean hasPending() {
        throw new UnsupportedOperationException("gap");
    }
}
