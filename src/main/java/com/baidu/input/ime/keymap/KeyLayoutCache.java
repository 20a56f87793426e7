package com.baidu.input.ime.keymap;

/**
 * Breaks candidates into rows of a fixed number of cells. Each candidate is fed once, in order,
 * with its text width; it takes as many whole cells as that width needs (at least one, at most a
 * row), and opens a new row when the current one has no room left. Rows are kept in a pool of 128
 * states: data holds the cell span of each item (8 at most), itemCount the items, usedCells the
 * cells used and value the width fed so far.
 */
final class KeyLayoutCache {
    private final KeyStateTable rows;
    private final byte columns;
    private final int cellWidth;
    /** extra pixels added to every width before it is measured in cells */
    private final byte padding;
    private int count;

    private KeyLayoutCache(byte columns, int cellWidth, byte padding) {
        this.columns = columns;
        this.cellWidth = cellWidth;
        this.padding = padding;
        rows = new KeyStateTable(this);
    }

    static KeyLayoutCache create(byte columns, int cellWidth, byte padding) {
        return new KeyLayoutCache(columns, cellWidth, padding);
    }

    /** Feeds the width of the next candidate. */
    final void addWidth(int width) {
        int span = 1;
        if (cellWidth > 0) {
            span = (width + padding + cellWidth - 1) / cellWidth;
        }
        if (span < 1) {
            span = 1;
        }
        if (span > columns) {
            span = columns;
        }
        KeyState row = count > 0 ? rows.states[count - 1] : null;
        if (row == null || row.usedCells + span > columns || row.itemCount >= row.data.length) {
            if (count >= rows.states.length) {
                return;
            }
            row = rows.states[count++];
            row.reset();
        }
        row.data[row.itemCount++] = (byte) span;
        row.usedCells += span;
        row.value += width;
    }

    /** Rows opened so far, including the one still being filled. */
    final int getCount() {
        return count;
    }

    /** Copies the spans of the given row into spans and returns its item count (0 past the end). */
    final int getRowLength(int row, byte[] spans) {
        if (row < 0 || row >= count) {
            return 0;
        }
        KeyState state = rows.states[row];
        int n = Math.min(state.itemCount, spans.length);
        System.arraycopy(state.data, 0, spans, 0, n);
        return state.itemCount;
    }
}
