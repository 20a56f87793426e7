package com.baidu.input.ime;

import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Adaptive handwriting recognition (pref 1822, from the 自适应识别 setting): records the characters
 * picked from handwriting results in the recogniser's second data file, which ranks the more often
 * picked first among equally close characters.
 */
public final class ThemeManager {
    /** The recogniser reads its data files again, the record of picks among them. */
    public void refresh() {
        ImeState.initHandWriting(false, ImeState.imeService);
    }

    /** Records candidate candIndex of the shown result as picked. */
    public void append(int candIndex) {
        try (FileOutputStream out = new FileOutputStream(ImeState.baseDir + ResourceStrings.hwDataFiles[1], true)) {
            out.write((ImeState.candidateStrings[candIndex].value + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        refresh();
    }
}
