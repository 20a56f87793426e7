/*
 * Draws a popup above the keyboard that shows either a single hint text or a horizontal bar of
 * selectable characters. init reads key geometry from ImeState.skinManager and precomputes both
 * vertical layouts. setHintStr or setBarChars then picks the mode, creates the PopupWindow on
 * first use and fills the public windowY, windowHeight, hintWidth and hintOriginX values. The
 * caller passes those to updateWin, which shows, resizes and repaints the popup. draw dispatches
 * to drawHint or drawBar by barMode, lockonCell moves the bar selection as the finger slides, and
 * getChosenStr returns the chosen cell; setBarChars relies on barPadding and barRect that init
 * builds.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.BitmapLoader;
import com.baidu.CandidateStyle;
import com.baidu.KeyInfo;
import com.baidu.SubConfig;
import com.baidu.input.ime.keymap.KeyMap;
import com.baidu.input.pub.ImeState;

public final class HintView extends View {
    private PopupWindow popupWindow;
    private SubConfig inputData;
    /**
     * True when the skin defines a fixed hint key; init then lays out the hint once and loadHint
     * stops looking up hint keys per mode.
     */
    private boolean hasPrimaryHint;
    private KeyInfo primaryHint = null;
    private KeyInfo secondaryHint = null;
    /**
     * barMode makes draw call drawBar instead of drawHint; lightMode replaces skin images with
     * drawn rounded boxes and uses the theme text colour.
     */
    private boolean barMode; private boolean lightMode;
    private Paint paint = new Paint();
    private Rect hintRect;
    private int hintTextSize;
    private int hintColor;
    private int normalColor;
    private int selectedColor;
    /**
     * Read as left, top, right, bottom: setHintStr adds indices 0 and 2 to the width and drawHint
     * subtracts 1 and 3 vertically.
     */
    private int[] hintPadding;
    private int hintWindowHeight;
    private int hintBaseX;
    private int secondHintOffsetX;
    private int hintBottomY;
    private int secondHintTop;
    private Rect barRect;
    private int barTextSize;
    private int[] barPadding;
    private int cellWidth;
    private int cellHeight;
    private String[] barChars;
    private Rect[] cellRects;
    private int cellCount;
    /**
     * -1 means no cell is chosen, in which case getChosenStr returns null.
     */
    private int selectedIndex;
    private int barWindowHeight;
    private int barBottomY;
    private int barSecondTop;
    private int hintMinWidth;
    private String hintText;
    private int backgroundColor;

    /**
     * Results for the caller's updateWin call: windowY is the layout's bottom value, windowHeight
     * the popup height, hintWidth the drawn hint width, and hintOriginX the hint key's x position.
     */
    public int windowY; public int windowHeight; public int hintWidth; public int hintOriginX;

    public HintView(Context context) {
        super(context);
        // Centre alignment is required because every drawText call passes the middle x of its box
        // or cell.
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
    }

    /**
     * Without a fixed hint key, this looks up hint keys indexed by KeyMap.current.mode, and only
     * for modes 0 to 4, so both mode arrays need an entry for each of those modes. Other modes
     * leave both hints null, and when no primary key is found the previous layout values stay in
     * use.
     */
    private final void loadHint() {
        if (!this.hasPrimaryHint) {
            this.secondaryHint = null;
            this.primaryHint = null;
            switch (KeyMap.current.mode) {
            case 0:case 1:
            case 2:
            case 3:
            case 4:
                if (this.inputData.subConfig.modeHintKeyIds != null) {
                    this.primaryHint = this.inputData.subConfig.findKey(this.inputData.subConfig.modeHintKeyIds[KeyMap.current.mode]);
                    this.secondaryHint = this.inputData.subConfig.findKey(this.inputData.subConfig.modeSecondaryHintKeyIds[KeyMap.current.mode]);
                    if (this.primaryHint != null) {
                        computeHintLayout();
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Key positions hold a bottom edge, so a row's top is position minus height. Both rows are
     * shifted so the higher top lands at y = 0. Example: primary bottom 100, height 40, secondary
     * bottom 120, height 30 gives shift 60, hintRect 0..40, secondHintTop 30, hintWindowHeight 60,
     * hintBottomY 120.
     */
    private void computeHintLayout() {
        // Text size comes from the style's width field; a missing style sets it to 0, which makes
        // drawHint draw nothing and makes setHintStr skip measuring.
        CandidateStyle style = BitmapLoader.skinTable.getEntry(this.primaryHint.textStyleId);
        if (style == null) {
            this.hintTextSize = 0;
        } else {
            this.hintTextSize = style.width;
            this.hintColor = style.normalFillColor;
        }
        this.hintRect = new Rect();
        // hintRect starts at x 0 and spans the key width; drawHint later replaces its right edge
        // with hintWidth.
        this.hintPadding = this.primaryHint.padding;
        this.hintRect.right = this.primaryHint.size[0];
        int primaryHeight = this.primaryHint.size[1];
        this.hintMinWidth = this.primaryHint.size[0];
        this.hintBaseX = this.primaryHint.position[0];
        int primaryTop = this.primaryHint.position[1];
        int rowTop = primaryTop - primaryHeight;
        int secondTop;
        int secondOffset;
        int secondHeight;
        if (this.secondaryHint != null) {
            // Secondary x is stored relative to the primary key so drawHint can place it against
            // the middle of the widened hint.
            this.secondHintOffsetX = this.secondaryHint.position[0] - this.hintBaseX;
            secondHeight = this.secondaryHint.size[1];
            secondTop = this.secondaryHint.position[1];
            secondOffset = secondTop - secondHeight;
        } else {
            // With no secondary row, its top and bottom both collapse onto the primary bottom, so
            // it can't raise the shift or move the window bottom.
            secondHeight = 0;
            secondTop = primaryTop;
            secondOffset = primaryTop;
        }
        int shift;
        if (secondOffset < rowTop) {
            shift = secondOffset;
        } else {
            shift = rowTop;
        }
        // The larger bottom value becomes the window bottom; hintWindowHeight holds the span from the top
        // row down to it and is later used as the window height.
        if (secondTop > primaryTop) {
            this.hintWindowHeight = secondTop - shift;
            this.hintBottomY = secondTop;
        } else {
            this.hintWindowHeight = primaryTop - shift;
            this.hintBottomY = primaryTop;
        }
        this.hintRect.top = rowTop - shift;
        this.hintRect.bottom = this.hintRect.top + primaryHeight;
        // secondHintTop changes only when the secondary row has a height; otherwise the value from
        // an earlier layout is kept.
        if (secondHeight > 0) {
            this.secondHintTop = secondOffset - shift;
        }
    }

    /**
     * Draws nothing until both a text and a non-zero text size exist. The secondary background is
     * centred on hintWidth/2 plus secondHintOffsetX, and lightMode skips it: hintWidth 200, offset
     * 10 and width 40 give left 90 and right 130.
     */
    private final void drawHint(Canvas canvas) {
        if ((this.hintText != null) && (this.hintTextSize != 0)) {
            Rect rect = new Rect();
            if (this.primaryHint != null) {
                CandidateStyle style = BitmapLoader.skinTable.getEntry(this.primaryHint.backgroundStyleId);
                if (style != null) {
                    rect.set(this.hintRect);
                    rect.right = this.hintWidth;
                    if (this.lightMode) {
                        drawRoundedBox(canvas, this.paint, rect);
                    } else {
                        style.drawWithMode(canvas, this.paint, rect, false, (byte) 0);
                    }
                }
            }
            if ((this.secondaryHint != null) && (!this.lightMode)) {
                CandidateStyle style = BitmapLoader.skinTable.getEntry(this.secondaryHint.backgroundStyleId);
                if (style != null) {
                    rect.left = ((this.hintWidth >> 1) + this.secondHintOffsetX - (this.secondaryHint.size[0] >> 1));
                    rect.right = (rect.left + this.secondaryHint.size[0]);
                    rect.top = this.secondHintTop;
                    rect.bottom = (this.secondHintTop + this.secondaryHint.size[1]);
                    style.drawWithMode(canvas, this.paint, rect, false, (byte) 0);
                }
            }
            // The text box is hintRect shrunk by top and bottom padding; left and right padding
            // only widen the width measured in setHintStr.
            rect.set(this.hintRect);
            rect.top += this.hintPadding[1];
            rect.bottom = (rect.bottom - this.hintPadding[3]);
            if (this.lightMode) {
                this.paint.setColor(BitmapLoader.theme.textColor);
            } else {
                this.paint.setColor(this.hintColor);
            }
            // The baseline sits half a text size below the box centre, raised by
            // ImeState.smallOffset. The x value is the middle because the paint is centre-aligned.
            int textY = rect.centerY() + (this.hintTextSize >> 1) - ImeState.smallOffset;
            canvas.drawText(this.hintText, this.hintWidth >> 1, textY, this.paint);
        }
    }

    /**
     * Draws nothing when init found no text style for the bar key. The order is bar background,
     * then the secondary row outside lightMode, then each cell's background and character, so text
     * ends on top.
     */
    private final void drawBar(Canvas canvas) {
        if (this.barTextSize != 0) {
            Rect rect = new Rect();
            KeyInfo keyInfo = this.inputData.subConfig.findKey(this.inputData.subConfig.barKeyId);
            if (keyInfo != null) {
                CandidateStyle style = BitmapLoader.skinTable.getEntry(keyInfo.backgroundStyleId);
                if (style != null) {
                    rect.set(this.barRect);
                    if (this.lightMode) {
                        drawRoundedBox(canvas, this.paint, rect);
                    } else {
                        style.drawWithMode(canvas, this.paint, rect, false, (byte) 0);
                    }
                }
            }
            if (!this.lightMode) {
                keyInfo = this.inputData.subConfig.findKey(this.inputData.subConfig.barSecondaryKeyId);
                if ((keyInfo != null)) {
                    CandidateStyle style = BitmapLoader.skinTable.getEntry(keyInfo.backgroundStyleId);
                    if (style != null) {
                        // The secondary row is centred on the keyboard centre: centre 360 and
                        // width 100 give 310..410.
                        rect.left = (ImeState.keyboardBounds.centerX() - (keyInfo.size[0] >> 1));
                        rect.right = rect.left + keyInfo.size[0];
                        rect.top = this.barSecondTop;
                        rect.bottom = (keyInfo.size[1] + this.barSecondTop);
                        style.drawWithMode(canvas, this.paint, rect, false, (byte) 0);
                    }
                }
            }
            this.paint.setTextSize(this.barTextSize);
            // One baseline serves every cell because setBarChars gives all cells the same top and
            // height; draw only calls this when cellRects[0] exists.
            int textY = this.cellRects[0].centerY() + (this.barTextSize >> 1) - ImeState.smallOffset;
            CandidateStyle cellStyle = BitmapLoader.skinTable.getEntry(this.inputData.subConfig.barCellStyleId);
            for (int i = 0; i < this.cellCount; i++) {
                if ((cellStyle != null) && (!this.lightMode)) {
                    rect.set(this.cellRects[i]);
                    // Each cell background is inset by ImeState.smallOffset on both sides.
                    rect.left += ImeState.smallOffset;
                    rect.right -= ImeState.smallOffset;
                    // The selected flag lets the cell style draw its pressed look for the chosen
                    // cell.
                    cellStyle.drawWithMode(canvas, this.paint, rect, i == this.selectedIndex, (byte) 0);
                }
                int color;
                if (this.lightMode) {
                    color = BitmapLoader.theme.textColor;
                    if (i != this.selectedIndex) {
                        // The mask limits the alpha byte to 0x88, so an opaque theme colour drops
                        // from FF to 88 for unselected cells while the selected one stays opaque.
                        color &= 0x88FFFFFF;
                    }
                } else {
                    if (i == this.selectedIndex) {
                        color = this.selectedColor;
                    }else {
                        color = this.normalColor;
                    }
                }
                this.paint.setColor(color);
                canvas.drawText(this.barChars[i], this.cellRects[i].centerX(), textY, this.paint);
            }
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (this.barMode) {
            // With no cells nothing is drawn, since drawBar reads cellRects[0].
            if (this.cellCount > 0) {
                drawBar(canvas);
            }
        } else {
            drawHint(canvas);
        }
    }

    public final void dismiss() {
        if ((this.popupWindow != null) && (this.popupWindow.isShowing())) {
            this.popupWindow.dismiss();
        }
    }

    public final String getChosenStr() {
        // Returns null while nothing is selected (-1) or when the index lies outside the current
        // cells.
        if ((this.selectedIndex >= 0) && (this.selectedIndex < this.cellCount)) {
            return this.barChars[this.selectedIndex];
        }
        return null;
    }

    /**
     * Rebuilds both layouts from the current skin. A fixed hint key sets hasPrimaryHint and lays
     * out the hint here; otherwise loadHint picks per-mode keys on each setHintStr. Without a bar
     * key the bar fields keep their earlier values.
     */
    public final void init() {
        this.inputData = ImeState.skinManager;
        this.hasPrimaryHint = false;
        KeyInfo keyInfo = null;
        if (this.inputData != null && this.inputData.subConfig != null) keyInfo = this.inputData.subConfig.findKey(this.inputData.subConfig.hintKeyId);
        if (keyInfo != null) {
            this.hasPrimaryHint = true;
            this.primaryHint = this.inputData.subConfig.findKey(this.inputData.subConfig.hintKeyId);
            this.secondaryHint = this.inputData.subConfig.findKey(this.inputData.subConfig.secondaryHintKeyId);
            computeHintLayout();
        }
        if (this.inputData != null && inputData.subConfig != null) keyInfo = this.inputData.subConfig.findKey(inputData.subConfig.barKeyId);
        if (keyInfo != null) {
            CandidateStyle style = BitmapLoader.skinTable.getEntry(keyInfo.textStyleId);
            if (style == null) {
                this.barTextSize = 0;
            } else {
                this.barTextSize = style.width;
                this.normalColor = style.normalFillColor;
                this.selectedColor = style.pressedFillColor;
            }
            // Example: keyboardViewWidth 720 gives cells 72 wide.
            this.cellWidth = ImeState.keyboardViewWidth / 10;
            this.barPadding = keyInfo.padding;
            this.barRect = new Rect();
            int barHeight = keyInfo.size[1];
            // Cells fill the bar height minus top and bottom padding: height 80 with padding 6 and
            // 6 gives 68.
            this.cellHeight = (barHeight - this.barPadding[1] - this.barPadding[3]);
            int barTop = keyInfo.position[1];
            int barRowTop = barTop - barHeight;
            // The bar's secondary row only affects the vertical layout here; drawBar centres it
            // horizontally on the keyboard.
            KeyInfo secondaryRow = inputData.subConfig.findKey(inputData.subConfig.barSecondaryKeyId);
            int secondTop;
            int secondOffset;
            int secondHeight;
            if (secondaryRow != null) {
                secondHeight = secondaryRow.size[1];
                secondTop = secondaryRow.position[1];
                secondOffset = secondTop - secondHeight;
            } else {
                secondHeight = 0;
                secondTop = barTop;
                secondOffset = barTop;
            }
            // Same vertical scheme as the hint: the higher row top becomes y = 0 and barWindowHeight holds
            // the total height.
            int shift;
            if (secondOffset < barRowTop) {
                shift = secondOffset;
            } else {
                shift = barRowTop;
            }
            if (secondTop > barTop) {
                this.barWindowHeight = secondTop - shift;
                this.barBottomY = secondTop;
            } else {
                this.barWindowHeight = barTop - shift;
                this.barBottomY = barTop;
            }
            this.barRect.top = barRowTop - shift;
            this.barRect.bottom = this.barRect.top + barHeight;
            if (secondHeight > 0) {
                this.barSecondTop = secondOffset - shift;
            }
        }
        // lightMode needs skinType above 1 and the theme feature check to pass; its boxes are
        // filled with the panel colour, which is adjusted in night mode.
        this.lightMode = (BitmapLoader.skinType > 1) && (BitmapLoader.theme.hasFeature(3145760));
        if (this.lightMode) {
            this.backgroundColor = BitmapLoader.panelColor;
            if ((ImeSettings.nightMode)) {
                this.backgroundColor = CandidateStyle.halveColorChannels(this.backgroundColor);
            }
        }
    }

    /**
     * Returns false before setHintStr or setBarChars has created the popup.
     */
    public final boolean isOn() {
        if (this.popupWindow != null) {
            return this.popupWindow.isShowing();
        }
        return false;
    }

    /**
     * The horizontal band that lockonCell maps onto the cells during a slide. Only left and right
     * are read; top and bottom are set but not used in this class.
     */
    private Rect scrollRect;

    /**
     * Places the touch band so the selected cell sits under centerX, one cellWidth per cell.
     * Example: centerX 300, index 2, width 60, 5 cells gives 150..450. Each end is then held
     * inside the wider of the cell row and the band one eighth of ImeState.displayWidth in from
     * each edge.
     */
    private final void updateScroll(int centerX) {
        if (this.scrollRect == null) {
            this.scrollRect = new Rect();
        }
        this.scrollRect.left = (centerX - this.selectedIndex * this.cellWidth - (this.cellWidth >> 1));
        this.scrollRect.right = (this.scrollRect.left + this.cellCount * this.cellWidth);
        int left;
        // This needs at least one cell. Example for the left limit: displayWidth 720 gives 90, and
        // a first cell at 40 lowers the limit to 40.
        if (this.cellRects[0].left < (ImeState.displayWidth >> 3)) {
            left = this.cellRects[0].left;
        } else {
            left = ImeState.displayWidth >> 3;
        }
        if (this.scrollRect.left < left) {
            this.scrollRect.left = left;
        }
        int right;
        // Mirror case for the right limit: displayWidth 720 gives 630, and a last cell ending at
        // 700 raises the limit to 700.
        if(this.cellRects[(this.cellCount - 1)].right > (ImeState.displayWidth - (ImeState.displayWidth >> 3))) {
            right = this.cellRects[(this.cellCount - 1)].right;
        } else {
            right = ImeState.displayWidth - (ImeState.displayWidth >> 3);
        }
        if (this.scrollRect.right > right) {
            this.scrollRect.right = right;
        }
        this.scrollRect.top = 0;
        this.scrollRect.bottom = 20;
    }

    /**
     * Beyond either end of the band, the end cell is selected and the band moves to the finger, so
     * moving back steps inward from there. Inside, x maps to equal slots: band 150..450, 5 cells,
     * x 280 gives (280 - 150) * 5 / 300 = 2.
     */
    public final void lockonCell(int centerX) {
        int index;
        // scrollRect exists only after setBarChars has run updateScroll.
        if ((centerX <= this.scrollRect.left)) {
            index = 0;
            updateScroll(centerX);
        } else if (centerX >= this.scrollRect.right) {
            index = this.cellCount - 1;
            updateScroll(centerX);
        } else {
            // Because centerX lies strictly between the ends, the width is positive and the result
            // stays within 0..cellCount-1.
            index = (centerX - this.scrollRect.left) * this.cellCount / this.scrollRect.width();
        }
        if (index != this.selectedIndex) {
            this.selectedIndex = index;
            // Repaints only when the selection changes; postInvalidate also allows calls from off
            // the UI thread.
            postInvalidate();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // An outside touch dismisses the popup; returning false leaves every event unconsumed.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
        }
        return false;
    }

    private void ensurePopup() {
        // The popup is created lazily around this view, with no animation and no background
        // drawable, and it does not take touches.
        if (this.popupWindow == null) {
            this.popupWindow = new PopupWindow(this);
            this.popupWindow.setAnimationStyle(0);
            this.popupWindow.setBackgroundDrawable(null);
            this.popupWindow.setTouchable(false);
        }
    }

    /**
     * A null array leaves bar mode and changes nothing else. Otherwise this sizes the bar from
     * cellWidth, positions it around the keyboard centre, builds one rectangle per cell, picks the
     * starting selection and fills barChars.
     */
    public final void setBarChars(char[] chars, boolean packed) {
        ensurePopup();
        if (chars == null) {
            this.barMode = false;
        } else {
            this.barMode = true;
            // packed layout: three groups of five chars, followed by group counts at 15..18
            if (packed) {
                this.cellCount = chars[15] + chars[17];
            } else {
                this.cellCount = chars.length;
            }
            // Cells plus left and right padding, capped at ImeState.displayWidth: 5 cells of 72
            // with padding 8 and 8 gives 376.
            int width = this.cellCount * this.cellWidth + (barPadding[0] + barPadding[2]);
            if (width > ImeState.displayWidth) {
                width = ImeState.displayWidth;
            }
            windowY = this.barBottomY;
            this.windowHeight = barWindowHeight;
            int centerX = ImeState.keyboardBounds.centerX();
            int halfWidth = width >> 1;
            this.barChars = new String[this.cellCount];
            int headPos = 0;
            int middlePos = 0;
            int upperPos = 0;
            int tailPos = 0;
            int dir;
            int startX;
            // If the centred bar would start left of minus the left padding, it is pinned there
            // (dir -1). If it would end past the display width plus the right padding, it is
            // pinned to end there (dir 1). Otherwise it is centred (dir 0). Example: centre 360,
            // width 376 and padding 8 give 172, which is not below -8, so startX is 172.
            if (centerX - halfWidth < 0 - barPadding[0]) {
                dir = -1;
                startX = 0 - barPadding[0];
                // In packed mode each branch sets the start slot of each of the four groups,
                // ordering the groups differently for each side.
                if (packed) {
                    headPos = 0;
                    tailPos = chars[16];
                    upperPos = tailPos + chars[18];
                    middlePos = upperPos + chars[17];
                }
            } else if (centerX + halfWidth > ImeState.displayWidth + barPadding[2]) {
                dir = 1;
                startX = ImeState.displayWidth + barPadding[2] - width;
                if (packed) {
                    upperPos = 0;
                    middlePos = chars[17];
                    tailPos = middlePos + chars[17];
                    headPos = tailPos + chars[18];
                }
            } else {
                dir = 0;
                startX = centerX - halfWidth;
                if (packed) {
                    upperPos = 0;
                    headPos = chars[17];
                    tailPos = headPos+ chars[16];
                    middlePos = tailPos + chars[18];
                }
            }
            this.barRect.left = startX;
            this.barRect.right = (width + startX);
            int centerXAfter = ImeState.keyboardBounds.centerX();
            this.cellRects = new Rect[cellCount];
            // Cells run left to right from the bar's left edge plus the left padding, at y equal
            // to the top padding: startX 172, padding 8 and width 72 give cell 0 at 180..252 and
            // cell 1 at 252..324.
            int cellX = this.barRect.left + this.barPadding[0];
            int cellY = this.barPadding[1];
            int cellRight = cellX + this.cellWidth;
            int cellBottom = cellY + this.cellHeight;
            for (int cell = 0; cell < this.cellCount; cell++) {
                this.cellRects[cell] = new Rect(cellX, cellY, cellRight, cellBottom);
                cellX += this.cellWidth;
                cellRight += this.cellWidth;
            }
            // In packed mode a non-zero count at 16 selects headPos, otherwise a non-zero count at
            // 18 selects tailPos, otherwise the middle cell is selected with a lock-on. Unpacked
            // input starts at the pinned edge or at the middle: 5 cells give 2 and 4 cells give 1.
            this.selectedIndex = -1;
            int needLockon = 0;
            if (packed) {
                if (chars[16] > '\0') {
                    this.selectedIndex = headPos;
                } else if (chars[18] > '\0') {
                    this.selectedIndex = tailPos;
                } else {
                    needLockon = 1;
                    this.selectedIndex = this.cellCount - 1 >> 1;
                }
            } else {
                needLockon = 1;
                switch (dir) {
                    case -1:
                        this.selectedIndex = 0;
                        break;
                    case 1:
                        this.selectedIndex = cellCount - 1;
                        break;
                    default:
                        this.selectedIndex = cellCount - 1 >> 1;
                        break;
                }
            }
            // updateScroll has to run before lockonCell, which reads scrollRect. lockonCell then
            // maps that same x against the clamped band, which can move the selection when
            // clamping shifted the band.
            updateScroll(ImeState.keyboardBounds.centerX());
            if (needLockon != 0) {
                lockonCell(centerXAfter);
            }
            // This fill runs after the selection, so headPos and tailPos were still group start
            // slots when selectedIndex took them. For each of the five positions, a non-zero char
            // from 0..4 goes to headPos and one from 10..14 goes to tailPos. One from 5..9 is
            // placed twice: as itself at middlePos and as the char 32 lower at upperPos, which for
            // ASCII lowercase letters is the uppercase form.
            if (packed) {
                for (int k = 0; k < 5; k++) {
                    char ch = chars[k];
                    if (ch != 0) {
                        this.barChars[headPos] = String.valueOf(ch);
                        headPos++;
                    }
                    int code = chars[(k + 5)];
                    if (code != 0) {
                        this.barChars[middlePos] = String.valueOf((char) code);
                        middlePos++;
                        code -= 32;
                        this.barChars[upperPos] = String.valueOf((char) code);
                        upperPos++;
                    }
                    char tailCh = chars[(k + 10)];
                    if (tailCh != 0) {
                        this.barChars[tailPos] = String.valueOf(tailCh);
                        tailPos++;
                    }
                }
            } else {
                // Unpacked input maps char k to cell k one for one.
                for (int k = 0; k < this.cellCount; k++) {
                    char ch = chars[k];
                    this.barChars[k] = String.valueOf(ch);
                }
            }
        }
    }

    /**
     * Selects hint mode even for a null hint; a null hint leaves hintWidth and windowHeight
     * unchanged. The width is the measured text plus left and right padding, but never less than
     * the key width: text 100 with padding 10 and 10 gives 120, unless hintMinWidth is larger.
     */
    public final void setHintStr(String hint) {
        ensurePopup();
        this.hintText = hint;
        this.barMode = false;
        // loadHint needs init to have set inputData first.
        if (this.inputData != null) {
            loadHint();
        }
        if ((hint != null) && (this.hintTextSize > 0)) {
            this.paint.setTextSize(this.hintTextSize);
            int textWidth = (int) this.paint.measureText(hint);
            if (this.hintPadding[0] + textWidth + this.hintPadding[2] > this.hintMinWidth) {
                this.hintWidth = textWidth + this.hintPadding[0] + this.hintPadding[2];
            } else {
                this.hintWidth = this.hintMinWidth;
            }
        }
        if (hint != null) {
            this.windowHeight = this.hintWindowHeight;
        }
        // hintOriginX and windowY are refreshed from the last computed hint layout on every call.
        this.hintOriginX = this.hintBaseX;
        this.windowY = this.hintBottomY;
    }

    public final void updateWin(View parent, int x, int y) {
        // The popup must already exist, created by setHintStr or setBarChars. It is shown only
        // when the parent is attached and visible, anchored bottom-left so y counts up from the
        // bottom. Each call then moves and resizes it to hintWidth by windowHeight and repaints
        // that area.
        if (!this.popupWindow.isShowing() && parent != null && parent.getWindowToken() != null && parent.isShown()) {
            this.popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, x, y);
        }
        this.popupWindow.update(x, y, hintWidth, windowHeight);
        postInvalidate(0, 0, hintWidth, windowHeight);
    }

    private void drawRoundedBox(Canvas canvas, Paint p, Rect bounds) {
        // Fill first, then a border stroke over the same rectangle, with a corner radius of half
        // ImeState.boxInset.
        int radius = ImeState.boxInset >> 1;
        RectF boxRect = new RectF(bounds);
        p.setColor(backgroundColor);
        p.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(boxRect, radius, radius, p);
        p.setColor(BitmapLoader.theme.borderColor);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(boxRect, radius, radius, p);
        // Resets to FILL because the same paint draws the text that follows.
        p.setStyle(Paint.Style.FILL);
    }
}
