package com.baidu.input.ime;

import com.baidu.input.pub.CoreString;
import com.baidu.input_spec.ImeService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the texts committed from the candidate lists, newest first, and offers them again as
 * candidate rows (CandidateManager source 6). The list is kept in the service's private files.
 */
public final class InputManager {
    private static final String FILE_NAME = "recent_inputs";

    private final List<String> texts = new ArrayList<String>();
    private ImeService service;

    public final void init(ImeService service) {
        this.service = service;
        texts.clear();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(service.openFileInput(FILE_NAME), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() > 0) {
                    texts.add(line);
                }
            }
        } catch (IOException e) {
            // No list saved yet.
        }
    }

    /** Fills strings with the texts from index start and nulls the slots past the end. */
    public final void fillCandidates(CoreString[] strings, int start) {
        for (int k = 0; k < strings.length; k++) {
            if (start < texts.size()) {
                strings[k] = new CoreString();
                strings[k].value = texts.get(start);
                strings[k].index = start;
                start++;
            } else {
                strings[k] = null;
            }
        }
    }

    /** Moves text to the front of the list and saves the list. */
    public final void submitText(String text) {
        if (text == null || text.length() == 0 || text.indexOf('\n') >= 0) {
            return;
        }
        texts.remove(text);
        texts.add(0, text);
        if (service == null) {
            return;
        }
        try (Writer out = new OutputStreamWriter(
                service.openFileOutput(FILE_NAME, 0), "UTF-8")) {
            for (String t : texts) {
                out.write(t);
                out.write('\n');
            }
        } catch (IOException e) {
            // The list stays in memory.
        }
    }
}
