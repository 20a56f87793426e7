// Stand-in for the handwriting recogniser behind the HW* calls. It keeps the recognised
// candidates of the ink written so far; none of the members called in the tree hands it ink, so
// recognising finds nothing and the candidate list stays empty.
package com.baidu.input;

import com.baidu.input.pub.CoreString;

import java.io.File;
import java.util.ArrayList;

public final class HandWritingCore {
    private static final int CORE_VERSION = 1; // version of this stand-in
    private static final int CLEAR = 0x2002;
    private static final int RECOGNISE = 0x2004;

    private final ArrayList<String> results = new ArrayList<>();
    private final StringBuilder committed = new StringBuilder();
    private int[] config;

    // True when every data file is present.
    public boolean HWInit(String[] paths) {
        for (String p : paths) {
            if (p == null || !new File(p).isFile()) {
                return false;
            }
        }
        return true;
    }

    public int HWGetCoreVersion() {
        return CORE_VERSION;
    }

    // The data files carry no version the stand-in can read.
    public int[] HWGetLibsVersion() {
        return null;
    }

    // Ink colour, widths and the recognition switches, kept for the ink it draws.
    public void HWSetConfig(int[] cfg) {
        config = cfg.clone();
    }

    // 0x2002 drops the candidates and the committed part; 0x2004 recognises the ink held (none).
    public void HWQueryCmd(int idx, int cmd) {
        switch (cmd) {
            case CLEAR:
                committed.setLength(0);
                results.clear();
                break;
            case RECOGNISE:
                results.clear();
                break;
            default:
                throw new UnsupportedOperationException("gap");
        }
    }

    public void HWClose() {
        HWQueryCmd(0, CLEAR);
    }

    public int HWCount() {
        return results.size();
    }

    public void HWGetStr(CoreString out, int idx, int cmd) {
        out.copy(null);
        if (idx >= 0 && idx < results.size()) {
            out.value = results.get(idx);
            out.index = idx;
        }
    }

    // The committed part followed by the top candidate; out[0] is the committed part's length.
    public String HWGetShow(int idx, byte[] out) {
        out[0] = (byte) committed.length();
        return committed + (results.isEmpty() ? "" : results.get(0));
    }

    // Commits candidate idx: {n chars, 0, the chars, n zeros}; null when there is no such candidate.
    public int[] HWQueryCommit(int idx) {
        if (idx < 0 || idx >= results.size()) {
            return null;
        }
        String s = results.get(idx);
        int[] info = new int[2 + 2 * s.length()];
        info[0] = s.length();
        for (int i = 0; i < s.length(); i++) {
            info[2 + i] = s.charAt(i);
        }
        committed.append(s);
        results.clear();
        return info;
    }
}
