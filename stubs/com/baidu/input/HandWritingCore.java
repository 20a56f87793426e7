// Stand-in for the handwriting recogniser behind the HW* calls. HWInit reads its character table
// from the first data file (hw_model.dat): a character a line, then each of its strokes in writing
// order, written as the directions the stroke runs in (numbered as on a phone keypad: 6 right,
// 3 down-right, 2 down, 1 down-left, 4 left, 7 up-left, 8 up, 9 up-right). The second file
// (hw_chars.dat) holds the characters the user picked, one a line: among equally close characters
// the more often picked comes first. The third is not read. The ink handed over (HWAddPoints) is
// held until a candidate is committed or the ink is cleared; recognising codes each stroke the same
// way and answers the characters closest to it, best first.
package com.baidu.input;

import com.baidu.input.pub.CoreString;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class HandWritingCore {
    private static final int CORE_VERSION = 1; // version of this stand-in
    private static final int CLEAR = 0x2002;
    private static final int RECOGNISE = 0x2004;
    private static final String DIRECTIONS = "63214789"; // clockwise from right, 45 degrees apart
    private static final int MAX_RESULTS = 9;

    private final ArrayList<String> results = new ArrayList<>();
    private final StringBuilder committed = new StringBuilder();
    private final ArrayList<String> chars = new ArrayList<>();
    private final ArrayList<String[]> strokes = new ArrayList<>();
    private final HashMap<String, Integer> picks = new HashMap<>();
    private final ArrayList<int[]> ink = new ArrayList<>();
    private int[] config;

    // Reads the table and the picks; false when a data file is missing.
    public boolean HWInit(String[] paths) {
        for (String p : paths) {
            if (p == null || !new File(p).isFile()) {
                return false;
            }
        }
        try {
            chars.clear();
            strokes.clear();
            for (String line : Files.readAllLines(new File(paths[0]).toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split(" +");
                if (!line.startsWith("#") && fields.length > 1) {
                    chars.add(fields[0]);
                    strokes.add(Arrays.copyOfRange(fields, 1, fields.length));
                }
            }
            picks.clear();
            for (String line : Files.readAllLines(new File(paths[1]).toPath(), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#")) {
                    picks.merge(line, 1, Integer::sum);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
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

    // Adds ink: x, y pairs, each stroke ended by the pair -1, 0; count is the number of ints.
    public void HWAddPoints(int[] points, int count) {
        int start = 0;
        for (int i = 0; i + 1 < count; i += 2) {
            if (points[i] == -1) {
                ink.add(Arrays.copyOfRange(points, start, i));
                start = i + 2;
            }
        }
    }

    // 0x2002 drops the ink, the candidates and the committed part; 0x2004 recognises the ink held.
    public void HWQueryCmd(int idx, int cmd) {
        switch (cmd) {
            case CLEAR:
                committed.setLength(0);
                results.clear();
                ink.clear();
                break;
            case RECOGNISE:
                recognise();
                break;
            default:
                throw new UnsupportedOperationException("gap");
        }
    }

    private void recognise() {
        results.clear();
        ArrayList<String> input = codeInk();
        if (input.isEmpty()) {
            return;
        }
        Integer[] order = new Integer[chars.size()];
        int[] score = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
            // the distance counts most; among equal ones, the more often picked first
            score[i] = distance(input, strokes.get(i)) * 1000 - Math.min(picks.getOrDefault(chars.get(i), 0), 999);
        }
        Arrays.sort(order, (a, b) -> score[a] - score[b]);
        for (int i = 0; i < order.length && i < MAX_RESULTS && score[order[i]] < score[order[0]] + 3000; i++) {
            results.add(chars.get(order[i]));
        }
    }

    // Each stroke as its directions: a step is a move of a fifth of the ink's size; a turn starts a direction.
    private ArrayList<String> codeInk() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int[] stroke : ink) {
            for (int i = 0; i + 1 < stroke.length; i += 2) {
                minX = Math.min(minX, stroke[i]);
                maxX = Math.max(maxX, stroke[i]);
                minY = Math.min(minY, stroke[i + 1]);
                maxY = Math.max(maxY, stroke[i + 1]);
            }
        }
        double step = Math.max(Math.max(maxX - minX, maxY - minY) / 5.0, 1);
        ArrayList<String> coded = new ArrayList<>();
        for (int[] stroke : ink) {
            StringBuilder dirs = new StringBuilder();
            for (int i = 2, x = stroke.length > 1 ? stroke[0] : 0, y = stroke.length > 1 ? stroke[1] : 0; i + 1 < stroke.length; i += 2) {
                int dx = stroke[i] - x, dy = stroke[i + 1] - y;
                if (Math.hypot(dx, dy) >= step) {
                    char dir = DIRECTIONS.charAt((int) Math.round(Math.atan2(dy, dx) / (Math.PI / 4)) & 7);
                    if (dirs.length() == 0 || dirs.charAt(dirs.length() - 1) != dir) {
                        dirs.append(dir);
                    }
                    x = stroke[i];
                    y = stroke[i + 1];
                }
            }
            if (dirs.length() > 0) {
                coded.add(dirs.toString());
            }
        }
        return coded;
    }

    // Strokes compared in writing order; a stroke with no counterpart costs its length.
    private static int distance(ArrayList<String> ink, String[] table) {
        int d = 0;
        for (int i = 0; i < Math.max(ink.size(), table.length); i++) {
            d += i >= ink.size() ? table[i].length() : i >= table.length ? ink.get(i).length() : edits(ink.get(i), table[i]);
        }
        return d;
    }

    // Edit distance of two direction runs: adding or dropping a direction costs 1, turning one by 45 degrees 1, more 2.
    private static int edits(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 0; i < a.length(); i++) {
            int diagonal = row[0];
            row[0] = i + 1;
            for (int j = 0; j < b.length(); j++) {
                int turn = Math.abs(DIRECTIONS.indexOf(a.charAt(i)) - DIRECTIONS.indexOf(b.charAt(j)));
                int above = row[j + 1];
                row[j + 1] = Math.min(diagonal + (turn == 0 ? 0 : turn == 1 || turn == 7 ? 1 : 2), Math.min(above, row[j]) + 1);
                diagonal = above;
            }
        }
        return row[b.length()];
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

    // Commits candidate idx and drops the ink: {n chars, 0, the chars, n zeros}; null when there is no such candidate.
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
        ink.clear();
        return info;
    }
}
