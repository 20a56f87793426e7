/*
 * Shows a full-width popup over the keyboard in which the user drags a dashed line to choose one
 * of nine stored keyboard heights. onPrepare loads the height table and the saved index for the
 * current orientation. onLayout loads the indicator image and the labels, and onHide drops all
 * three again. A touch starts at onDown, which dismisses the popup unless it lands near the line.
 * onMove tracks the finger and redraws, and onUp snaps the drag to the nearest height, saves it
 * and notifies the input service. downY, currentY and currentIndex are shared by the snapping, the
 * drawing and the commit.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.R;

public final class KeymapHeightPanel extends PopupLayout {
    /**
     * Bounds of the nine-entry heights table; an index read from preferences is clamped into this
     * range.
     */
    private static final int MIN_INDEX = 0;
    private static final int MAX_INDEX = 8;
    private Bitmap indicatorBitmap; // height indicator
    /**
     * Stays empty until the first drawIndicator call sets it, so a touch before the first draw
     * dismisses the popup.
     */
    private Rect hitRect = new Rect(); // hit rect for indicator
    private Paint linePaint = new Paint();
    /**
     * Pixel heights indexed 0..8, treated as ascending: heights[0] is the lowest and heights[8]
     * the highest allowed position.
     */
    private int[] heights;
    private int currentIndex;
    private int defaultIndex;
    /**
     * Both are in scroll-adjusted coordinates; currentY - downY is negative while the finger is
     * above its start point, which means a taller keyboard.
     */
    private int downY;
    private int currentY;
    private String[] labels;
    
    public KeymapHeightPanel(KeymapPopupView view) {
        super(view);
    }
    
    /**
     * Adds the upward drag distance to the saved height to get a target, then scans only the part
     * of the table on the drag's side of currentIndex, stopping at the first entry strictly closer
     * than the next; ties move on to the higher index. Example: with heights[currentIndex] = 200
     * and a 30 px drag upward, change = -30 and target = 230, so the scan runs from currentIndex
     * to 8.
     */
    private int nearestHeightIndex() {
        int change = currentY - downY;
        int idx, start, end;
        // No movement, or no table after onHide, keeps the saved index.
        if (change == 0 || heights == null) return currentIndex;
        int target;
        if (change < 0) {
            target = heights[currentIndex] - change;
            start = currentIndex;
            end = MAX_INDEX;
        } else {
            target = heights[currentIndex] - change;
            start = 0;
            end = currentIndex;
        }
        idx = start;
        while (idx <= end - 1) {
            int distance = Math.abs(heights[idx] - target);
            int nextDistance = Math.abs(heights[idx + 1] - target);
            if (distance < nextDistance) break;
            idx ++;
        }
        return idx;
    }
    
    @Override
    protected final void onPrepare() {
        heights = BitmapLoader.getHeights(9);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(
            new float[] {8, 8, 8, 8}, 1));
        linePaint.setStrokeWidth(2);
        // The preference slot depends on ImeState.isPortrait, and commitHeight writes to the same
        // slot.
        if (ImeState.isPortrait)
            currentIndex = ImeState.prefs.getInt(30);
        else currentIndex = ImeState.prefs.getInt(31);
        // A stored value outside 0..8 is clamped so that later heights[currentIndex] reads stay in
        // bounds.
        if (currentIndex < MIN_INDEX) currentIndex = MIN_INDEX;
        else if (currentIndex > MAX_INDEX) currentIndex = MAX_INDEX;
        // defaultIndex only selects which label is drawn, and comes from the screen's
        // height-to-width ratio rather than from a saved value.
        defaultIndex = ImeState.prefs.indexForRatio((float) ImeState.displayHeight / ImeState.displayWidth); // load default
    }
    
    @Override
    protected final void onLayout() {
        indicatorBitmap = BitmapFactory.decodeResource(
            imeService.getResources(), R.drawable.height_adjust_indicator);
        labels = imeService.getResources().getStringArray(R.array.keymapheight);
    }


    @Override
    protected void onShown() {
    }
    
    @Override
    protected int measureHeight(int limit) {
        return 0;
    }
    
    @Override
    protected void onHide() {
        // drawIndicator returns early while heights is null; onPrepare and onLayout load these
        // again.
        indicatorBitmap = null;
        labels = null;
        heights = null;
    }
    
    private final void drawIndicator(Canvas canvas) {
        if (heights == null) return;
        int nearest = nearestHeightIndex();
        // Blue by default; at either end of the table, the line and the text switch to red and
        // show the limit label.
        linePaint.setColor(0xFF4392DB);
        Paint label = new Paint();
        label.setAntiAlias(true);
        label.setColor(0xFF4392DB);
        label.setTextSize(16 * ImeState.densityY);
        String str = null;
        if (nearest == MIN_INDEX) {
            str = labels[2];
            linePaint.setColor(0xffff0000);
            label.setColor(0xffff0000);
        } else if (nearest == MAX_INDEX) {
            str = labels[1];
            linePaint.setColor(0xffff0000);
            label.setColor(0xffff0000);
        } else if (nearest == defaultIndex) {
            str = labels[0];
        }
        // Unlike the snapped index, the line follows the finger exactly, clamped between the
        // lowest and highest table heights, so it can sit between two steps until release.
        int bottomY = heights[currentIndex] - (currentY - downY);
        if (bottomY > heights[MAX_INDEX])
            bottomY = heights[MAX_INDEX];
        if (bottomY < heights[MIN_INDEX])
            bottomY = heights[MIN_INDEX];
        // bottomY is measured up from the screen bottom, e.g. displayHeight 1920, bottomY 600 and
        // scrollOffset 0 give y = 1318.
        int y = ImeState.displayHeight - bottomY - scrollOffset - 2;
        canvas.drawLine(0, y, ImeState.displayWidth, y, linePaint);
        int left = ImeState.displayWidth / 2 - indicatorBitmap.getWidth() / 2;
        int right = left + indicatorBitmap.getWidth();
        int top = y - indicatorBitmap.getHeight() / 2;
        int bottom = top + indicatorBitmap.getHeight();
        canvas.drawBitmap(indicatorBitmap, left, top, null);
        // The touch target spans the full width and reaches the bitmap height times (densityX + 1)
        // beyond the bitmap above and below, so onDown accepts touches well off the line.
        hitRect.set(0, (int)(top - indicatorBitmap.getHeight() * (ImeState.densityX + 1)), ImeState.displayWidth, (int)(bottom + indicatorBitmap.getHeight() * (ImeState.densityX + 1)));
        if (str != null)
            canvas.drawText(str, 0, y - 10, label);
    }
    
    @Override
    public void onMove(int x, int y) {
        // Shifts into the same frame as downY, which onDown stores with the same offset.
        y += scrollOffset;
        commitHeight(MotionEvent.ACTION_MOVE, x, y);
        view.invalidate();
    }
    
    /**
     * Every event updates currentY. Only ACTION_UP snaps to a table index, saves it in the
     * orientation's slot that onPrepare reads, calls onKeyboardHeightChanged and dismisses the
     * popup.
     */
    private void commitHeight(int action, int x, int y) {
        currentY = y;
        if (action == MotionEvent.ACTION_UP) {
            int nearest = nearestHeightIndex();
            if (ImeState.isPortrait)
                ImeState.prefs.setInt(30, nearest);
            else ImeState.prefs.setInt(31, nearest);
            imeService.onKeyboardHeightChanged(nearest);
            ImeState.keymapPopup.dismiss();
        }
    }
    
    @Override
    public final void onDown(int x, int y) {
        // A touch outside the indicator zone closes the popup but still records the start point.
        if (hitRect == null || !hitRect.contains(x, y)) {
            ImeState.keymapPopup.dismiss();
        }
        y += scrollOffset;
        currentY = downY = y;
    }
    
    @Override
    public void onUp(int x, int y) {
        y += scrollOffset;
        commitHeight(MotionEvent.ACTION_UP, x, y);
        ImeState.keymapPopup.dismiss();
    }
    
    @Override
    public final void onDraw(Canvas canvas) {
        canvas.save();
        // Dims only the band from the top of the keymap and keyboard area down to the screen
        // bottom; save and restore keep this clip from affecting the indicator drawn afterwards.
        canvas.clipRect(
            0, ImeState.displayHeight - ImeState.keymapHeight - ImeState.keyboardHeight - scrollOffset,
            ImeState.displayWidth, ImeState.displayHeight);
        canvas.drawColor(0x78000000);
        canvas.restore();
        drawIndicator(canvas);
    }
}
