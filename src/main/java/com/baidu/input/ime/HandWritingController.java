package com.baidu.input.ime;

import com.baidu.input.HandWritingCore;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeState;

import java.util.Arrays;

/**
 * Collects the strokes written on a HandWritingView and hands them to the recogniser: x, y pairs,
 * each stroke ended by the pair -1, 0.
 */
public final class HandWritingController {
    int[] points = new int[256];
    int count;

    /** No stroke point is waiting for recognition. */
    public final boolean hasNoPoints() {
        return count == 0;
    }

    final void addPoint(int x, int y) {
        if (count + 4 > points.length) {
            points = Arrays.copyOf(points, points.length * 2);
        }
        points[count++] = x;
        points[count++] = y;
    }

    final void endStroke() {
        addPoint(-1, 0);
    }

    /**
     * Hands the strokes to the recogniser. When it finds characters they go to the key handler as
     * the handwriting result (key class 786432), read as the handler reads them back. A result
     * still standing inline (pending type 3) is committed first, as space commits it, so that the
     * strokes begin a new character.
     */
    final void recognise() {
        HandWritingCore core = ImeState.handWriting;
        ImeKeyHandler keyHandler = ImeState.imeService.keyHandler;
        if (core != null && count > 0) {
            if (keyHandler.keyboardState.pendingType == 3 && ImeState.isResultShown) {
                ImeState.imeService.candidateBarView.copyFirstWord();
                keyHandler.handleCandidateItem(ImeState.titleString);
            }
            core.HWAddPoints(points, count);
            core.HWQueryCmd(0, 0x2004);
            int found = core.HWCount();
            if (found > 0) {
                ImeState.candidateStrings = new CoreString[found];
                for (int i = 0; i < found; i++) {
                    ImeState.candidateStrings[i] = new CoreString();
                    core.HWGetStr(ImeState.candidateStrings[i], i, 0);
                }
                keyHandler.currentKey.code = 786432;
                keyHandler.update();
            }
        }
        count = 0;
    }
}
