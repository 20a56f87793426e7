package com.baidu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.ImeState;

/**
 * Popup type 4 of KeymapPopupView: the menu ImeKeyHandler.showCandidateMenu opens (function key
 * 73) when no media item is set, at the pressed bar button. It shows the 16 emoji of EmojiPanel in
 * rows across the keyboard; a tap commits one as a picked emoji candidate is committed.
 */
public final class EmojiPopupController extends PopupLayout {
    private static final int COUNT = 16;
    private static final int COLUMNS = 8;
    private Rect[] cells;
    private Paint paint;
    private int cellSize;

    public EmojiPopupController(KeymapPopupView view) {
        super(view);
    }

    /** The emoji are drawn by EmojiPanel from the skin: nothing to load. */
    @Override
    protected void onLayout() {
    }

    @Override
    protected void onPrepare() {
        bounds.left = ImeState.barLeft;
        bounds.right = ImeState.barRight;
        cellSize = bounds.width() / COLUMNS;
        pressedIndex = -1;
        paint = new Paint();
    }

    @Override
    protected int measureHeight(int space) {
        int height = cellSize * (COUNT / COLUMNS);
        arrowUp = height < space;
        return height;
    }

    /** Cells in window coordinates, row by row. */
    @Override
    protected void onShown() {
        cells = new Rect[COUNT];
        for (int i = 0; i < COUNT; i++) {
            int left = bounds.left + i % COLUMNS * cellSize;
            int top = bounds.top + i / COLUMNS * cellSize;
            cells[i] = new Rect(left, top, left + cellSize, top + cellSize);
        }
    }

    @Override
    protected void onHide() {
        cells = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFrame(canvas);
        Rect cell = new Rect();
        for (int i = 0; i < COUNT; i++) {
            cell.set(cells[i]);
            cell.offset(0, -scrollOffset);
            if (i == pressedIndex) {
                pressedBackground.draw(canvas, cell);
            }
            ImeState.emojiPanel.drawEmoji((byte) i, canvas, paint, cell);
        }
    }

    private int cellAt(int x, int y) {
        for (int i = 0; cells != null && i < COUNT; i++) {
            if (cells[i].contains(x, y + scrollOffset)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDown(int x, int y) {
        pressedIndex = cellAt(x, y);
        view.invalidate();
    }

    @Override
    protected void onMove(int x, int y) {
        onDown(x, y);
    }

    /** A release on a cell commits its emoji, through the key handler as a tap on an emoji candidate. */
    @Override
    protected void onUp(int x, int y) {
        int index = cellAt(x, y);
        view.dismiss();
        if (index >= 0) {
            ImeState.titleString.copy(null);
            ImeState.titleString.emojiIndex = (byte) index;
            ImeState.titleString.value = ImeState.emojiPanel.getEmojiText((byte) index);
            imeController.currentKey.code = 917504;
            imeController.update();
        }
    }
}
