/*
 * Base for popup panels drawn over the keyboard, each with a nine-patch frame, a pointer arrow and
 * optional page dots. init places the panel: it measures the subclass content, computes the
 * vertical position from the anchor rectangle in ImeState.keyboardBounds and the layout heights,
 * loads the arrow and frame images, then calls onShown. Drawing and touch input reach the subclass
 * hooks only between init and dismiss. Subclasses supply content, size and touch handling through
 * the abstract hooks and draw with drawFrame and drawIndicators.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.baidu.input.ime.ImeKeyHandler;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.R;

import java.io.IOException;
import java.io.InputStream;

public abstract class PopupLayout {
    protected ImeService imeService;
    protected ImeKeyHandler imeController;
    protected Rect bounds;
    protected Bitmap arrowBitmap;
    protected Bitmap indicatorBitmap;
    protected NinePatch frameBackground;
    protected NinePatch pressedBackground;
    protected KeymapPopupView view;
    /**
     * True places the panel below the anchor with an up arrow; false places it above with a down
     * arrow.
     */
    protected boolean arrowUp = true;
    private boolean shown;
    /**
     * Vertical shift subtracted from bounds when drawing, set by drawWithOffset.
     */
    protected int scrollOffset;
    protected int anchorY;
    protected int lineHeight;
    protected int inputBottom;
    protected int selectedIndex;
    protected int pressedIndex;
    protected int itemCount;
    protected int arrowX;
    protected int indicatorWidth;
    protected int indicatorHeight;
    protected int arrowOffset;
    protected boolean locked;
    public int savedWidth;
    public int savedHeight;

    public PopupLayout(KeymapPopupView view) {
        this.view = view;
        imeService = view.getIMEService();
        imeController = imeService.keyHandler;
        bounds = new Rect();
        pressedIndex = -1;
        locked = false;
        // onLayout runs inside this constructor, before subclass field initializers, so it must
        // not rely on subclass fields.
        onLayout();
    }

    protected abstract void onLayout();

    protected abstract int measureHeight(int width);

    protected abstract void onShown();

    protected abstract void onHide();

    protected abstract void onDraw(Canvas canvas);

    protected abstract void onDown(int x, int y);

    protected abstract void onMove(int x, int y);

    protected abstract void onUp(int x, int y);

    protected abstract void onPrepare();

    public void init() {
        // With feature flag 4 on and the panel not locked, the popup is never shown: the candidate
        // bar drops its selected tab and is asked to lay out and redraw instead.
        if (ImeState.featureFlags[4]
                && !locked) {
            if (imeService != null &&
                    imeService.candidateBarView != null &&
                    imeService.candidateBarView.renderer != null) {
                imeService.candidateBarView.renderer.clearSelectedTab();
            }
            CandidateRenderer.needsLayout = true;
            if (imeService != null && imeService.candidateBarView != null) {
                ImeState.pendingResultMode = 1;
                imeService.candidateBarView.update();
            }
            return;
        }
        onPrepare();

        updateInputBottom();

        // With display height 800 and keymap height 300 this is 500, which is added to the anchor
        // coordinates below.
        int labelOffset = ImeState.displayHeight - ImeState.keymapHeight;

        // An empty anchor rectangle is created on first use so the reads below never see null.
        if (ImeState.keyboardBounds == null) {
            ImeState.keyboardBounds = new Rect();
        }
        int biasBottom = ImeState.keyboardBounds.bottom;
        int biasTop = ImeState.keyboardBounds.top;
        // This height below the anchor's bottom is what measureHeight receives.
        int dropdownY = ImeState.keymapHeight - biasBottom;
        int screenHeight = ImeState.keyboardHeight;
        if (ImeState.isBoundsChanged) {
            dropdownY = screenHeight - biasBottom +
                    inputBottom;
            labelOffset -= screenHeight;
        }
        arrowX = ImeState.keyboardBounds.centerX();
        int panelHeight = measureHeight(dropdownY);
        int arrowY = 0;
        if (arrowUp) {
            String url = AssetUtil.getAssetDir() +
                    "pop_arrow_up.png";
            try (InputStream in = imeService.getAssets().open(url)) {
                arrowBitmap = BitmapFactory.decodeStream(in);
            }
            catch (IOException e) {
                arrowBitmap = null;
            }
            // Up arrow: the panel starts below the anchor; with bottom 100, labelOffset 500 and a
            // 20-pixel arrow, arrowY is 100 + 500 + 20 - 3 = 617.
            arrowY = biasBottom + labelOffset +
                    arrowBitmap.getHeight() - 3;
        }
        else {

            String url = AssetUtil.getAssetDir() +
                    "pop_arrow_down.png";
            try (InputStream in = imeService.getAssets().open(url)) {
                arrowBitmap = BitmapFactory.decodeStream(in);
            }
            catch (IOException e) {
                arrowBitmap = null;
            }
            // Down arrow: the panel ends above the anchor top, leaving room for the arrow and
            // arrowOffset.
            arrowY = biasTop + labelOffset -
                    panelHeight - arrowBitmap.getHeight() + arrowOffset + 6;
        }
        if ((ImeState.isShowCandidateBar) && (imeService != null) &&
                (imeService.imeConfig.candidateEnabled)) {
            arrowY += ImeState.keyboardWidth - ImeState.paddingLeft;
        }
        Bitmap background = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.logo_bg);
        frameBackground = new NinePatch(background, background.getNinePatchChunk(), null);
        Bitmap pressedItem = BitmapFactory.decodeResource(imeService.getResources(),
                R.drawable.logo_button_pressed);
        pressedBackground = new NinePatch(pressedItem, pressedItem.getNinePatchChunk(), null);

        // Centers the arrow on the anchor; drawFrame later clamps it inside the frame.
        arrowX -= arrowBitmap.getWidth() >> 1;
        bounds.top = arrowY;
        bounds.bottom = (arrowY + panelHeight);
        savedWidth = ImeState.displayWidth;
        savedHeight = ImeState.displayHeight;
        onShown();
        shown = true;
    }


    /**
     * Draws the frame at bounds shifted up by scrollOffset and returns that shifted rectangle for
     * the subclass to draw content into. The arrow is clamped to stay 8 density units inside the
     * frame's edges, and the clamped arrowX is kept for later frames.
     */
    protected final Rect drawFrame(Canvas canvas) {
        Rect rect = new Rect();
        rect.set(bounds);
        rect.top -= scrollOffset;
        rect.bottom -= scrollOffset;
        frameBackground.draw(canvas, rect);
        if (arrowBitmap != null) {
            int margin = (int) (8.0F * ImeState.densityY);
            if (arrowX < bounds.left + margin) {
                arrowX = margin + bounds.left;
            }
            else if (arrowX + arrowBitmap.getWidth() >
                    bounds.right - margin) {
                arrowX = bounds.right - margin -
                        arrowBitmap.getWidth();
            }
            if (arrowUp) {
                // The up arrow sits above the frame, overlapping it by 2 pixels; the down arrow
                // starts 7 pixels above the frame bottom.
                int arrowY = rect.top - arrowBitmap.getHeight() + 2;
                canvas.drawBitmap(arrowBitmap, arrowX, arrowY, null);
            }
            else {
                int arrowY = rect.bottom - 7;
                canvas.drawBitmap(arrowBitmap, arrowX, arrowY, null);
            }
        }
        return rect;
    }

    protected final void drawIndicators(Canvas canvas, int centerX, int top) {
        // Dots are drawn only when there are two or more items.
        if ((itemCount > 1) && (indicatorBitmap != null)) {
            int spaceWidth = (int) (6.0F * ImeState.densityY);
            // For 3 dots 10 wide with 6 spacing, the row is 42 wide and starts at centerX - 21.
            int left = centerX - (indicatorWidth * itemCount + spaceWidth * (itemCount - 1) >> 1);
            Rect rect = new Rect(0, top, 0, top + indicatorHeight);
            Rect source = new Rect(0, 0, indicatorWidth, 0);
            for (int i = 0; i < itemCount; i++) {
                rect.left = left;
                rect.right = (left + indicatorWidth);
                // indicatorBitmap holds two stacked rows of indicatorHeight: the top row for
                // normal dots and the second for the selected one.
                if (i == selectedIndex) {
                    source.top = indicatorHeight;
                    source.bottom = (indicatorHeight << 1);
                }
                else {
                    source.top = 0;
                    source.bottom = indicatorHeight;
                }
                canvas.drawBitmap(indicatorBitmap, source, rect, null);
                left += indicatorWidth + spaceWidth;
            }
        }
    }

    /**
     * Stores the offset that drawFrame uses before the subclass draws; it does nothing until init
     * has shown the panel.
     */
    public final void drawWithOffset(int offset, Canvas canvas) {
        if (shown) {
            scrollOffset = offset;
            onDraw(canvas);
        }
    }

    /**
     * Releases the arrow bitmap; draws and touches are ignored until init runs again.
     */
    public final void dismiss() {
        shown = false;
        arrowBitmap = null;
        onHide();
    }

    /**
     * Called when panel receives a touch event.
     * Dispatches event to handler methods based on action type.
     */
    public final void onTouchEvent(MotionEvent event) {
        if (shown) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Extra pointers go to the same handlers as the first finger, but getX and getY read
            // the first pointer; cancel and all other actions go to onMove.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    onDown(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    onUp(x, y);
                    break;
                default:
                    onMove(x, y);
                    break;
            }
        }
    }

    /**
     * Defaults to the keymap height, and uses the keyboard view height when the candidate bar is
     * shown and the keyboard is neither held nor locked; init adds it to dropdownY when
     * isBoundsChanged is set.
     */
    protected void updateInputBottom() {
        inputBottom = ImeState.keymapHeight;
        if (ImeState.isShowCandidateBar) {
            if (imeController != null &&
                    imeController.keyboardState != null &&
                    !imeController.keyboardState.isHeldOrLocked()) {
                inputBottom = ImeState.keyboardViewHeight;
            }
        }
    }

    public void onRefresh() {
    }

}
