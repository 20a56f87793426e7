/*
 * Lays out, paints and scrolls a single row or column of candidate labels for an input method, and
 * turns taps and key moves into selections. setStyle fixes geometry and skin resources and must
 * run before updateLabels stores the labels. draw then maps scrollOffset onto a visible window,
 * and drawContent fills the pageSize + 1 hit slots that pickItemAt and handleTapUp later test.
 * Touches flow through pickItemAt, startDrag and handleTapUp into animateScroll; needScroll and
 * needScrollBack then report whether continueFling or settleScroll has frames left, while
 * applyPendingScroll steps page flings set up by prepareFlingUp/Down. Static fields hold a
 * highlight cache bitmap and a scrollbar nine-patch that every instance shares, and start/end
 * state is mirrored into ImeState.featureFlags.
 */
package com.baidu.input.ime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.baidu.BitmapLoader;
import com.baidu.CandidateLayout;
import com.baidu.CandidateStyle;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

/**
 * Instances share the static selector nine-patch and item cache bitmap, so configuring one list's
 * style in setStyle can rebuild the cache that another list blits.
 */
public final class CandidateList {
    /**
     * Chooses the branch in commitSelection and the filter in matchesType; setCandidatesWithMode
     * sets it to 5, 3, 0 or 2 from the key state.
     */
    public int mode;
    /**
     * Assigned only by setStyle for layouts of type 2 and above, as item height plus top and
     * bottom padding.
     */
    public int height;

    // fixed style info
    public CandidateLayout config;
    /**
     * Looked up from the skin table in loadResources; draw paints it behind the list only when
     * config.type is 1.
     */
    public CandidateStyle backgroundPainter;
    /**
     * Paints the highlight of selected items when highlightColor is 0, and is also rendered once
     * into the shared cacheBitmap in setStyle.
     */
    public CandidateStyle highlightPainter;
    /**
     * updateLabels sizes this to at least pageSize so a page of empty slots can still be drawn, so
     * labels.length can be larger than labelCount.
     */
    private String[] labels;
    /**
     * Counts real entries including an appended flag; isIndexValid and moveSelection bound indices
     * by this rather than by the padded array length.
     */
    private int labelCount; // number of labels
    /**
     * Filled only by setDisplayLabels and read by getSelectedRawLabel and isFlagOnlyList,
     * separately from the padded labels array.
     */
    private String[] displayLabels; // raw labels, with the custom flag appended
    private Paint paint;
    /**
     * Page rectangle grown by the four paddings; setOffset shifts it vertically, and draw shifts
     * it horizontally only while the background is painted.
     */
    private Rect clipRect;
    /**
     * Layouts of type 2 and above are always forced to 1 by setStyle.
     */
    private int orientation; // 排列方向: 0-竖排, 1-横排
    private int pageSize; // number of items in a page.
    private int itemWidth; // width of item
    private int itemHeight; // height of item
    /**
     * Distance from one slot to the next; exactly one of X and Y is non-zero, so itemStep, their
     * sum, is the item length along the scroll axis.
     */
    private int itemStepX, itemStepY, itemStep;
    private int contentWidth; // width of paging
    private int contentHeight; // height of paging
    /**
     * Page length along the scroll axis; computeScrollOffsets maps totalLength onto this length
     * for the selector.
     */
    private int contentLength; // length of paging
    /**
     * Indexed left, top, right, bottom, as the clipRect construction shows; this is the layout
     * object's own array, so setStyle's writes to entries 0 and 2 for bar layouts change it too.
     */
    private int[] padding; // paddings
    /**
     * Added to a slot's centre Y to get the drawText baseline; derived from textSize in setStyle.
     */
    private int textBaseline; // text baseline
    private int textSize; // text size of labels
    /**
     * setStyle derives it: vertical lists use 3 or 2 and horizontal ones 1 or 0, depending on
     * scrollBarSide.
     */
    private int selectorSide; // 0-top, 1-bottom, 2-left, 3-right
    /**
     * Denominator of the selector ratio in computeScrollOffsets; commitSelection's default branch
     * treats zero as nothing to pick.
     */
    private int totalLength; // total length of all labels
    /**
     * Hit-test area for isInside: the unpadded page rectangle, moved by setOffset.
     */
    private Rect bounds;
    /**
     * pageSize + 1 slots, because a page scrolled between items shows parts of one extra item;
     * drawContent refills their rects, labels and indexes each frame and pickItemAt hit-tests
     * them.
     */
    private KeyHitArea[] items; // items in current list
    private int originX, originY; // original postion of candidate list
    /**
     * Set false by updateLabels(null), which makes draw return immediately.
     */
    private boolean visible = true; // whether the candidate list is not empty

    // must navigate status info
    private int pendingIndex = -1; // 预选中的索引
    private int selectedIndex = -1; // 选中的索引

    // flipping control
    private boolean scrollable; // 是否可以显示翻转
    /**
     * Stored by setOffset; draw always applies it to the content clip, and to the item window and
     * selector only for layouts of type 2 and above.
     */
    private int verticalOffset; // vertical offset
    /**
     * One sixteenth of the item length; a release fling shorter than this is ignored and a running
     * fling stops once its remaining distance drops below it.
     */
    private int flingThreshold; // 认为有效拖拽的阀值
    private boolean stickScrollBar = false; // 是否保持显示滚动光标
    private boolean animating = false; // 是否正在翻转滚动
    /**
     * Keeps the selector drawn for one extra frame after animation stops; cleared by a draw with
     * non-zero offset, by needStickScrollBar and by updateLabels on a non-scrollable list.
     */
    private boolean wasAnimating = false; // 上一次是否正在翻转滚动
    private boolean dragged = false; // 是否有拖拽

    private Rect selectorRect = new Rect(); // 滚动光标所在矩形

    // status valuables
    private int selectorColor; // 候选项分隔线的颜色
    private int selectedTextColor; // 选中文字的颜色
    private int textColor; // 普通文字的颜色
    private int highlightColor; // 被选中项的背景色
    /**
     * Per-frame distance used by settleScroll and continueFling, normally one eighth of the
     * remaining distance, or the whole distance once that rounds to zero.
     */
    private int scrollStep; // 翻页滚动步长
    /**
     * Its sign picks the fling direction in continueFling: positive moves scrollOffset toward the
     * start.
     */
    private int dragDelta; // 发生的拖拽距离
    /**
     * Copy of the slot rect at touch-down; handleTapUp requires the release inside it, and
     * commitSelection copies it to ImeState.pickedRect.
     */
    private Rect touchedRect;
    private int releaseX, releaseY;
    /**
     * Remaining fling distance; continueFling subtracts each step and needScroll compares it to
     * flingThreshold.
     */
    private double flingDistance; // 快速甩动拖拽飞行的距离
    /**
     * Set to -1 by pickItemAt; animateScroll measures the release from prevX/Y when a second move
     * exists, else from lastX/Y.
     */
    private int prevX, prevY; // 上一次的触点信息
    private int lastX, lastY; // 记录最近一次的触点信息
    /**
     * Zero at the first item and negative when scrolled forward, down to -itemStep *
     * (labels.length - pageSize); positive values or values below that minimum are overscroll that
     * settleScroll pulls back.
     */
    private int scrollOffset = 0; // 内部翻页滚动偏移量
    /**
     * startOffset and endOffset is fixed, drawOffsetStart and drawOffsetEnd are
     * scroll relative.
     */
    private float startOffset, endOffset;
    private float drawOffsetStart, drawOffsetEnd;
    private boolean overscrollTop; // 是否处于回弹-向上
    private boolean overscrollBottom; // 是否处于回弹-向下
    /**
     * Thickness of the selector in pixels, loaded once together with selectorPatch.
     */
    private static byte selectorSize; // 滚动光标尺寸

    public static NinePatch selectorPatch;
    /**
     * Prerendered highlight background blitted under every slot; it only grows, to the largest
     * item size configured so far.
     */
    private static Bitmap cacheBitmap;

    // cache to optimize the performance.
    private static int cachedWidth;
    private static int cachedHeight;
    /**
     * highlightStyle the cache was drawn with; 0 means no valid cache, and drawItem then draws no
     * background.
     */
    private static short cacheKey;

    /**
     * Signed pixels still to scroll for a page fling: positive moves forward (scrollOffset
     * decreases), negative moves back toward the start.
     */
    private int pendingFling = 0; // 翻页滚动(调整序列后平滑显示)
    /**
     * Distance already applied for the current pendingFling, compared against its magnitude to
     * trim the last step.
     */
    private int flingAccum = 0; // 累计翻页

    /**
     * Returns true when no label is an 'F' flag with a number other than 0 or 117 and none starts
     * with "Z+"; nulls and labels under two characters are ignored and non-numeric flags count as
     * 0, so {"F117","a"} gives true, {"F3"} false, an empty array true and null false.
     */
    public static final boolean isFlagOnlyLabels(String[] labels) {
        if (labels != null) {
            for (String label : labels) {
                if (label != null && label.length() >= 2) {
                    char symbol = label.charAt(0);
                    if (symbol == 'F') {
                        int c = 0;
                        try {
                            c = Integer.parseInt(label.substring(1));
                        } catch (Exception e) {
                            // non-numeric flags count as 0
                        }
                        if (c != 117 && c != 0) {
                            return false;
                        }
                    } else if (symbol == 'Z' && label.charAt(1) == '+') {
                        return false;
                    }
                }

            }
            return true;
        }
        return false;
    }

    private final void computeScrollOffsets() {
        // Example: 20 labels of 50 px with a 5-item page give totalLength 1000 and contentLength
        // 250; scrollOffset -500 gives ratio -0.5 and calcOffset -125, so the selector spanning 0
        // to 62.5 is drawn at 125 to 187.5.
        float ratio = 1.0f * scrollOffset / totalLength;
        float calcOffset = ratio * contentLength;

        drawOffsetStart = startOffset - calcOffset;
        drawOffsetEnd = endOffset - calcOffset;
    }

    /**
     * Places the selector bar inside the padding edge chosen by selectorSide, spanning
     * drawOffsetStart to drawOffsetEnd along the scroll axis, so computeScrollOffsets must run
     * first.
     */
    private final void drawSelector(Canvas canvas) {
        switch (selectorSide) {
            case 0:
                selectorRect.top = originY - padding[1];
                selectorRect.bottom = selectorRect.top + selectorSize;
                selectorRect.left = originX + (int) drawOffsetStart;
                selectorRect.right = originX + (int) drawOffsetEnd;
                break;
            case 2:
                selectorRect.left = originX - padding[0];
                selectorRect.right = selectorRect.left + selectorSize;
                selectorRect.top = originY + (int) drawOffsetStart;
                selectorRect.bottom = originY + (int) drawOffsetEnd;
                break;
            case 3:
                selectorRect.right = originX + itemWidth + padding[2];
                selectorRect.left = selectorRect.right - selectorSize;
                selectorRect.top = originY + (int) drawOffsetStart;
                selectorRect.bottom = originY + (int) drawOffsetEnd;
                break;
            // Side 1, and any unlisted value, puts the bar at the bottom edge inside the bottom
            // padding.
            default:
                selectorRect.bottom = originY + itemHeight + padding[3];
                selectorRect.top = selectorRect.bottom - selectorSize;
                selectorRect.left = originX + (int) drawOffsetStart;
                selectorRect.right = originX + (int) drawOffsetEnd;
                break;
        }
        // Bar layouts (type 2 and above) move with setOffset, so the selector follows them.
        if (verticalOffset != 0 && config.type > 1) {
            selectorRect.offset(0, verticalOffset);
        }
        selectorPatch.draw(canvas, selectorRect);
    }

    /**
     * Invalidates the shared cache so the next setStyle redraws cacheBitmap; selectorPatch and the
     * bitmap object stay as they are, and drawItem draws no slot background until then.
     */
    public final static void resetStatics() {
        cacheKey = 0;
        cachedWidth = 0;
        cachedHeight = 0;
    }

    /**
     * Marks every slot unused so the highlight pass and later hit-tests only see slots filled in
     * this frame.
     */
    private final void clearItemRects() {
        for (KeyHitArea item : items) {
            item.index = -1;
            item.rect.setEmpty();
            item.label = null;
        }
    }

    /**
     * Lays out slots 1 to itemCount - 1 by stepping each from the previous slot's rect, so
     * items[0].rect must be set first; slot i shows label pos + i, and itemCount may not exceed
     * items.length.
     */
    private void drawItems(Canvas canvas, Paint paint, int itemCount, int pos) {
        KeyHitArea item;
        for (int i = 1; i < itemCount; i++) {
            item = items[i];
            item.rect.set(items[i - 1].rect);
            item.rect.offset(itemStepX, itemStepY);
            drawItem(canvas, paint, item, pos + i);
        }
    }

    /**
     * Fills the slots for the window given by popup, whose position along the scroll axis already
     * reflects scrollOffset in the overscroll cases, then repaints highlight and label for the
     * selected and pending slots on top.
     */
    private final void drawContent(Canvas canvas, Paint paint, Rect popup) {
        clearItemRects();

        int left = popup.left;
        int top = popup.top;
        int length = orientation == 0 ? popup.height() : popup.width();
        // Slots the window can touch plus the pixels of the last one; e.g. a 230 px window with 50
        // px items gives 5 slots and a 30 px remainder.
        int itemCount = length / itemStep + 1;
        int lastItemLength = length % itemStep;

        KeyHitArea item = items[0];
        if (textSize > 0) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
        }
        // Pulled past the start: popup already begins scrollOffset pixels later, so label 0 sits
        // at its top edge.
        if (overscrollTop) {
            items[0].rect.set(left, top, left + itemWidth, top + itemHeight);
            drawItem(canvas, paint, item, 0);
            drawItems(canvas, paint, itemCount, 0);
        } else if (overscrollBottom) {
            if (lastItemLength > 0) {
                if (orientation == 0) {
                    item.rect.set(left, top - itemHeight + lastItemLength, left
                            + itemWidth, top + lastItemLength);
                } else {
                    item.rect.set(left - itemWidth + lastItemLength, top, left
                            + lastItemLength, top + itemHeight);
                }
                drawItem(canvas, paint, item, labels.length - itemCount);
                drawItems(canvas, paint, itemCount, labels.length - itemCount);
            } else if (itemCount > 1) {
                item.rect.set(left, top, left + itemWidth, top + itemHeight);
                drawItem(canvas, paint, item, labels.length - itemCount + 1);
                drawItems(canvas, paint, itemCount - 1, labels.length - itemCount + 1);
            }
        } else {
            // Normal case: scrollOffset is zero or negative, pageStart is the first visible label
            // and lastScroll the pixels of it hidden; e.g. scrollOffset -120 with 50 px items
            // gives pageStart 2 and lastScroll 20.
            int pageStart = -scrollOffset / itemStep;
            int lastScroll = -scrollOffset % itemStep;
            if (lastScroll > 0) {
                if (orientation == 0) {
                    item.rect.set(left, top - lastScroll, left + itemWidth,
                            top + itemHeight - lastScroll);
                } else {
                    item.rect.set(left - lastScroll, top, left + itemWidth
                            - lastScroll, top + itemHeight);
                }
                drawItem(canvas, paint, item, pageStart);
                // A partly hidden first item needs pageSize + 1 slots to cover the page.
                drawItems(canvas, paint, pageSize + 1, pageStart);
            } else {
                item.rect.set(left, top, left + itemWidth, top + itemHeight);
                drawItem(canvas, paint, item, pageStart);
                drawItems(canvas, paint, pageSize, pageStart);
            }
        }

        // No highlight while animating; otherwise each slot matching the selected or pending index
        // gets the highlight painter (when highlightColor is 0) or a filled rect, then its label
        // again in selectedTextColor.
        if (!animating && ImeSettings.showHighlight) {
            for (int i = 0; i < items.length; i++) {
                item = items[i];
                if (item != null && item.label != null) {
                    if (item.index == selectedIndex
                            || item.index == pendingIndex) {
                        // 区分可以NinePatch和不可以的
                        if (highlightColor == 0) {
                            if (null != highlightPainter) {
                                highlightPainter.drawWithMode(canvas, paint,
                                        item.rect, true, (byte) 0);
                            }
                        } else {
                            paint.setColor(highlightColor);
                            canvas.drawRect(item.rect, paint);
                        }
                        drawLabel(canvas, item, selectedTextColor);
                    }
                }
            }
        }
    }

    /**
     * Paints one slot's background, then records and draws labels[index]. With no divider colour
     * the shared cacheBitmap is blitted at the slot corner if a cache exists; otherwise layouts
     * below type 2 get a divider along the slot's top edge, skipped for index 0.
     */
    private final void drawItem(Canvas canvas, Paint paint, KeyHitArea item,
            int index) {
        if (selectorColor == 0) {
            if (cacheKey != 0) {
                canvas.drawBitmap(cacheBitmap, item.rect.left, item.rect.top,
                        null);
            }
        } else if (config.type < 2 && index > 0) {
            paint.setColor(selectorColor);
            canvas.drawLine(item.rect.left + ImeState.smallOffset, item.rect.top,
                    item.rect.right - ImeState.smallOffset, item.rect.top, paint);
        }

        // Recording label and index here is what lets pickItemAt map a touch to an item, including
        // the null labels that pad the last page.
        item.label = labels[index];
        item.index = index;

        if (labels[index] != null) {
            drawLabel(canvas, item, textColor);
        }
    }

    /**
     * A colour of 0 means none was configured, so nothing is drawn.
     */
    private final void drawLabel(Canvas canvas, KeyHitArea item, int color) {
        if (color == 0)
            return;
        paint.setColor(color);

        String label = item.label;
        // The flag label is drawn as a cross of two bars instead of text: textSize 30 gives len 24
        // and thickness 7, centred in the slot.
        if (label.equals("F117")) {
            // 绘制Custom标志
            int len = (int) (textSize * 0.8);
            int value = len / 3 - 1;
            int x = item.rect.centerX() - (value >> 1);
            int y = item.rect.centerY() - (len >> 1);
            canvas.drawRect(x, y, x + value, y + len, paint);
            x = item.rect.centerX() - (len >> 1);
            y = item.rect.centerY() - (value >> 1);
            canvas.drawRect(x, y, x + len, y + value, paint);
        } else {
            int baseline = item.rect.centerY() + textBaseline;
            int length = label.length();
            String content = null;
            byte emojiIndex = -1;
            content = item.label;
            // Labels the emoji panel recognises are drawn as emoji images; all others as centred
            // text.
            if (ImeState.emojiPanel != null){
                emojiIndex = ImeState.emojiPanel.getEmojiIndex(content);
            }
            if (emojiIndex > -1) {
                ImeState.emojiPanel.drawEmoji(emojiIndex, canvas,
                        paint, item.rect);
            } else {
                float width = paint.measureText(item.label);
                int delta = 0;
                // Estimates how many characters to drop from the width overflow ratio, then drops
                // one more per pass until the text plus "..." fits; e.g. a 10-character label 150
                // px wide in a 100 px slot starts by dropping 3.
                if (width > itemWidth) {
                    delta = (int) (length * (width - itemWidth) / width);
                    // shorten the label until it fits, ending with "..."
                    while (true) {
                        content = item.label.substring(0, length - delta)
                                + "...";
                        if (!(paint.measureText(content) > itemWidth)) {
                            break;
                        }
                        delta++;
                    }
                }
                canvas.drawText(content, item.rect.centerX(), baseline, paint);
            }

        }
    }

    // 是否滚动超过了候选的末尾
    private final boolean updateEndFlag(Canvas canvas, Paint paint) {
        // offset is how far scrollOffset lies beyond its minimum; e.g. 12 labels, page 5 and 50 px
        // items give a minimum of -350, so scrollOffset -400 yields -50: featureFlags[49] is set
        // and true returned, while exactly -350 sets the flag but returns false.
        int rCandidateSize = labels.length - pageSize;
        rCandidateSize = rCandidateSize < 0 ? 0 : rCandidateSize;
        int offset = this.scrollOffset + itemStep * rCandidateSize;
        if (this.scrollOffset < 0) {
            if (0 >= offset) {
                ImeState.featureFlags[49] = true;
                return offset < 0;
            } else if (0 < offset) {
                ImeState.featureFlags[49] = false;
            }
        } else {
            // At or before the start the end flag is only cleared when there is more than a page
            // of labels.
            if (labels.length - pageSize > 0) {
                ImeState.featureFlags[49] = false;
            }
        }
        return false;
    }

    /**
     * Applies a selection to result and shared ImeState according to mode; returns 2 only in mode
     * 5 with a non-negative index, and 0 in every other case.
     */
    public final byte commitSelection(int index, boolean confirmed,
            InputResult result, boolean toggle) {
        byte ret = 0;
        switch (mode) {
            case 2:
                // Mode 2 acts only when the confirmed item is the one that was pressed and the
                // index is below labelCount; choosing the item already at the caret again with
                // toggle set puts the caret back to 0 instead of setting the title.
                if (selectedIndex == pendingIndex && isIndexValid(index)) {
                    clearPendingSelection();
                    if (!confirmed) {
                        break;
                    }
                    String label = getSelectedLabel();
                    // In input mode 1 a label starting with the specific character constant
                    // follows the toggle rule; any other label sets title and caret and also
                    // resets this list.
                    if (ImeService.candidateManager.inputMode == 1) {
                        if (label != null && label.charAt(0) == '\u82f1') {
                            if (ImeState.caretPosition == index + 1 && toggle) {
                                result.action = 458752;
                                ImeState.caretPosition = 0;
                            } else {
                                result.action = 458752;
                                ImeState.titleString.value = label;
                                ImeState.caretPosition = index + 1;
                            }
                        } else {
                            result.action = 458752;
                            ImeState.titleString.value = label;
                            ImeState.caretPosition = index + 1;
                            reset();
                        }
                    } else if (ImeState.caretPosition == index + 1 && toggle) {
                        result.action = 458752;
                        ImeState.caretPosition = 0;
                    } else {
                        result.action = 458752;
                        ImeState.titleString.value = label;
                        ImeState.caretPosition = index + 1;
                    }
                }
                clearPendingSelection();
                break;
            case 3:
                // Lower-cases the selected label into the title and puts index in the low bits of
                // the action; the list is reset whether or not index is valid.
                if (index >= 0) {
                    ImeState.titleString.value = getSelectedLabel().toLowerCase();
                    result.action = 0x90000 | index;
                }
                reset();
                break;
            case 5:
                // Writes no action: only drops a pending selection that differs from the selected
                // one, and returns 2 to the caller.
                if (index >= 0) {
                    if (selectedIndex != pendingIndex) {
                        clearPendingSelection();
                    }
                    ret = 2;
                }
                break;
            default:
                // Clears result and puts the picked index into the action's low bits, copying the
                // touched slot for the caller; without a pick or with an empty list the list is
                // reset instead.
                if (index >= 0 && totalLength > 0) {
                    result.reset();
                    result.action = 0xa0000 | index;
                    if (touchedRect != null) {
                        ImeState.pickedRect = new Rect(touchedRect);
                    }
                    break;
                }
                reset();
                break;
        }
        return ret;
    }

    /**
     * Renders one frame; offset shifts the list horizontally, and a non-zero offset skips the
     * content clip and ends the trailing selector frame.
     */
    public final void draw(Canvas canvas, int offset) {
        if (!visible)
            return;
        // first clip the rect
        clipRect.offset(offset, 0);
        canvas.clipRect(clipRect, Region.Op.REPLACE);
        // paint background
        if (config.type == 1
                && backgroundPainter != null) {
            backgroundPainter.drawWithMode(canvas, paint, clipRect, false,
                    BitmapLoader.skinType != 0 ? (byte) 1 : (byte) 0);
        }
        // then paint the items
        clipRect.offset(-offset, 0);
        // Layouts of type 0 and 1 draw even with no labels, showing empty slots; bar layouts draw
        // only when there is at least one label.
        if (labelCount != 0 || config.type < 2) {
            // Only draw sets these overscroll flags from scrollOffset; settleScroll, animateScroll
            // and needScrollBack read them afterwards.
            overscrollTop = scrollOffset > 0;
            overscrollBottom = updateEndFlag(canvas, paint);

            // Window onto the content in screen coordinates: it starts scrollOffset later when
            // pulled past the start and stops at the last label when pulled past the end, and
            // drawContent places slots from it.
            Rect refRect = new Rect();
            if (overscrollTop) {
                ImeState.featureFlags[48] = true;
                if (orientation == 0)
                    refRect.set(originX + offset, originY + scrollOffset,
                            originX + offset + itemWidth, originY
                                    + contentLength);
                else
                    refRect.set(originX + offset + scrollOffset, originY,
                            originX + offset + contentLength, originY
                                    + itemHeight);
            } else if (overscrollBottom) {
                if (orientation == 0) {
                    // e.g. 12 labels of 50 px with scrollOffset -400 give a 200 px window showing
                    // the last four labels.
                    refRect.set(originX + offset, originY, originX + offset
                            + itemWidth, originY + labels.length * itemHeight
                            + scrollOffset);
                } else {
                    refRect.set(originX + offset, originY, originX + offset
                            + labels.length * itemWidth + scrollOffset, originY
                            + itemHeight);
                }
            } else {
                if (scrollOffset < 0)
                    ImeState.featureFlags[48] = false;
                else
                    ImeState.featureFlags[48] = true;
                if (orientation == 0)
                    refRect.set(originX + offset, originY, originX + offset
                            + itemWidth, originY + contentLength);
                else
                    refRect.set(originX + offset, originY, originX + offset
                            + contentLength, originY + itemHeight);
            }
            if (verticalOffset != 0 && config.type > 1) {
                refRect.offset(0, verticalOffset);
            }

            // With no horizontal offset the content is clipped to the unpadded page, moved by
            // verticalOffset, so partly scrolled items do not spill into the padding.
            if (offset == 0) {
                // Clip rect for drawContent.
                canvas.clipRect(originX, originY + verticalOffset, originX
                        + contentWidth,
                        originY + contentHeight + verticalOffset,
                        Region.Op.REPLACE);
            }
            drawContent(canvas, paint, refRect);
            if (offset != 0)
                wasAnimating = false;

            // If the keyboard is pressed, we do not show the slide bar.
            if (ImeState.imeService == null
                    || (!ImeState.imeService.keyboardState.isHeld && (ImeState.imeService.keyboardState.keyType != 49))) {
                // The selector shows while animating, for one frame after, or while sticky; it is
                // clipped to the padded rect because it sits in the padding.
                if (animating || stickScrollBar || wasAnimating) {
                    // now draw slider
                    canvas.clipRect(clipRect, Region.Op.REPLACE);
                    computeScrollOffsets();
                    drawSelector(canvas);
                }
            }
        }
    }

    /**
     * Applies a layout: copies sizes, loads skin resources, derives orientation, steps, bounds and
     * clip, allocates the slots and refreshes the shared cache; updateLabels and draw depend on
     * the values set here.
     */
    public final void setStyle(CandidateLayout listInfo) {
        verticalOffset = 0;
        config = listInfo;

        pageSize = listInfo.pageSize;
        padding = listInfo.padding;
        itemWidth = listInfo.itemSize[0];
        itemHeight = listInfo.itemSize[1];
        // Runs after the item size is copied, because uiMode 2 derives textSize from itemWidth,
        // and before textBaseline, which depends on textSize.
        loadResources();
        if (listInfo.type < 2) {
            orientation = listInfo.orientation;
            originX = listInfo.origin[0];
            originY = listInfo.origin[1];
        } else {
            // Bar layouts shrink items by (dpiCode * 2) / pageSize + 1; e.g. dpiCode 3 and page 6
            // remove 2 px from each item.
            if (ImeState.dpiCode != 0) {
                itemWidth -= ((ImeState.dpiCode << 1) / pageSize) + 1;
            }
            orientation = 1;
            originX = ImeState.barLeft;
            originY = padding[1];
            padding[0] = 0;
            // Leftover keyboard width goes to right padding; e.g. a 1080 px keyboard with 6 items
            // of 170 px leaves 60.
            padding[2] = ImeState.keyboardViewWidth - itemWidth * pageSize;

            height = itemHeight + padding[1] + padding[3];
        }
        if (orientation == 0) {
            contentWidth = itemWidth;
            contentHeight = pageSize * itemHeight;
            contentLength = contentHeight;
            selectorSide = listInfo.scrollBarSide == 0 ? 3 : 2;
            itemStepX = 0;
            itemStepY = itemHeight;
        } else {
            contentWidth = pageSize * itemWidth;
            contentHeight = itemHeight;
            contentLength = contentWidth;
            selectorSide = listInfo.scrollBarSide == 0 ? 1 : 0;
            itemStepX = itemWidth;
            itemStepY = 0;
        }
        itemStep = itemStepX + itemStepY;

        items = new KeyHitArea[pageSize + 1];
        for (int i = 0; i < pageSize + 1; i++) {
            items[i] = new KeyHitArea();
            items[i].rect = new Rect();
        }

        // e.g. textSize 30 with smallOffset 2 puts the baseline 13 px below the slot centre.
        textBaseline = (textSize >> 1) - ImeState.smallOffset;

        if (orientation == 0) {
            bounds = new Rect(originX, originY, originX + itemWidth, originY
                    + contentLength);
            // e.g. 64 px items give a 4 px fling threshold.
            flingThreshold = itemHeight >> 4;
        } else {
            bounds = new Rect(originX, originY, originX + contentLength,
                    originY + itemHeight);
            flingThreshold = itemWidth >> 4;
        }

        paint = new Paint();

        // 最后的背景或者底图落叶后，高亮的地方不再使用cache
        if (BitmapLoader.skinType > 1
                && BitmapLoader.theme.hasFeature(65536)) {
            selectorColor = BitmapLoader.theme.dividerColor;
        } else {
            selectorColor = 0;
            if (highlightPainter != null) {
                // 如果范围超过原有的图片，则重建个图片来缓存，前提是假定第一个读候选用的图找总最大的（不会有后面的候选反而不是最大的，至少目前来说是）
                int width = 0;
                int height = 0;
                if (cacheBitmap != null) {
                    width = cacheBitmap.getWidth();
                    height = cacheBitmap.getHeight();
                }

                // The bitmap only grows, taking the larger of old and new size in each dimension,
                // and a new bitmap invalidates the cache key.
                if (height < itemHeight || width < itemWidth) {
                    cacheBitmap = Bitmap.createBitmap(
                            width > itemWidth ? width : itemWidth,
                            height > itemHeight ? height : itemHeight,
                            Bitmap.Config.ARGB_8888);
                    cacheKey = 0;
                }

                // Redraws only when the highlight style or item size changed; cachedWidth and
                // cachedHeight keep the drawn size because the bitmap may be larger.
                if (cacheKey != config.highlightStyle || cachedWidth != itemWidth
                        || cachedHeight != itemHeight) {
                    // 做cache
                    cacheBitmap.eraseColor(0);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(cacheBitmap);
                    cachedWidth = itemWidth;
                    cachedHeight = itemHeight;
                    cacheKey = config.highlightStyle;
                    highlightPainter.drawWithMode(canvas, paint, new Rect(0, 0,
                            itemWidth, itemHeight), false,
                            BitmapLoader.skinType != 0 ? (byte) 1 : (byte) 0);
                }
            } else {
                // No highlight painter: cacheKey 0 makes drawItem skip the slot background.
                cacheKey = 0;
            }
        }

        clipRect = new Rect(originX - padding[0], originY - padding[1], originX
                + contentWidth + padding[2], originY + contentHeight
                + padding[3]);

        // Loaded once for all lists, tinted with the textColor of the first list configured;
        // resetStatics does not clear it.
        if (selectorPatch == null) {
            selectorPatch = BitmapLoader.getNinePatch(textColor);
            selectorSize = BitmapLoader.getScrollbarWidth();
        }
    }

    /**
     * Picks the mode from the key state (held, pressed or cursor moving first, then key code 16,
     * then key types 36 and 37) and stores the words without the flag; only mode 0 also updates
     * displayLabels.
     */
    public final void setCandidatesWithMode(KeyState2 keyState, String[] words) {
        if (keyState.isHeld || ImeState.isCursorMoving || keyState.isPressed)
            mode = 5;
        else if (keyState.keyCode == 16)
            mode = 3;
        else if (keyState.keyType == 36
                || keyState.keyType == 37) {
            mode = 0;
            setDisplayLabels(words);
        } else
            mode = 2;
        updateLabels(words, false);
    }

    /**
     * Copies labels into displayLabels, appending "F117" when featureFlags[41] is set; e.g.
     * {"a","b"} becomes {"a","b","F117"}.
     */
    public final void setDisplayLabels(String[] labels) {
        boolean hasFlagCustom = ImeState.featureFlags[41];
        if (labels == null) {
            this.displayLabels = null;
        } else {
            int i;
            int len = labels.length;
            if (hasFlagCustom) {
                len++;
            }

            String[] tmpLabels = new String[len];
            if (hasFlagCustom) {
                len--;
            }

            // copy
            for (i = 0; i < len; i++) {
                tmpLabels[i] = labels[i];
            }

            if (hasFlagCustom) {
                tmpLabels[i] = "F117";
            }
            this.displayLabels = tmpLabels;
        }
    }

    /**
     * Replaces the labels with words (null clears and hides the list), recomputes scroll extent
     * and selector size, and scrolls to the selection only when the content changed.
     */
    public final void updateLabels(String[] words, boolean needFlagCustom) {
        // check if start from scratch
        boolean hasFlagCustom = ImeState.featureFlags[41];

        // slide is true unless both arrays are null, and is turned off when every entry matches,
        // null with null, so identical words keep the current scroll position.
        boolean slide = !(words == null && labels == null);
        // check if words is really changed
        if (words != null && labels != null && words.length == labels.length) {
            int i = 0;
            while (i < words.length
                    && ((words[i] == null && labels[i] == null)
                    || (words[i] != null && labels[i] != null && words[i]
                            .equals(labels[i])))) {
                i++;
            }
            if (i == words.length)
                slide = false;
        }

        if (words == null) {
            // A page of null labels keeps drawContent's indexing inside the array.
            labels = new String[pageSize];
            labelCount = 0;
            scrollable = false;
            totalLength = 0;
            visible = false;
        } else {
            visible = true;
            int i;
            labelCount = words.length;
            if (needFlagCustom && hasFlagCustom) {
                labelCount++;
            }
            // at least one page for drawing empty labels
            String[] newLabels = new String[labelCount < pageSize ? pageSize : labelCount];
            // With the flag wanted and enabled it follows the words; e.g. 3 words and page 5 give
            // {w0,w1,w2,"F117",null}.
            int wCount = labelCount;
            if (needFlagCustom && hasFlagCustom) {
                wCount--;
            }
            for (i = 0; i < wCount; i++) {
                newLabels[i] = words[i];
            }
            if (needFlagCustom && hasFlagCustom) {
                newLabels[i] = "F117";
            }
            labels = newLabels;

            scrollable = labelCount > pageSize;
            // labelCount times the item length along the scroll axis.
            totalLength = orientation == 0 ? labelCount * itemHeight
                    : labelCount * itemWidth;
        }

        // Selector starts at the top and spans the visible share; e.g. contentLength 250, page 5
        // and 10 labels give 125 px.
        if (scrollable && selectorPatch != null) {
            drawOffsetStart = 0;
            startOffset = 0;
            endOffset = 1.0f * contentLength * pageSize / labelCount;
            drawOffsetEnd = endOffset;
        }
        if (!scrollable) {
            wasAnimating = false;
            animating = false;
        }

        if (slide)
            scrollToSelection(); // slide with selections

        // Start-reached is always set here, end-reached only when everything fits in one page.
        ImeState.featureFlags[48] = true;
        if (labels.length - pageSize > 0) {
            ImeState.featureFlags[49] = false;
        } else {
            ImeState.featureFlags[49] = true;
        }

    }

    /**
     * Neither setter scrolls; scrollToSelection brings the item into view.
     */
    public void setSelectedIndex(int current) {
        selectedIndex = current;
    }

    public final void setSelectedIndexNow(int i) {
        selectedIndex = i;
    }

    /**
     * Bounded by labelCount, not by the padded labels length.
     */
    public final boolean isIndexValid(int index) {
        return labelCount > index && index > -1;
    }

    /**
     * Moves one step back for negative inc and one forward otherwise, scrolling into view; returns
     * false at either end, and a forward step from -1 selects index 0 when the list is non-empty.
     */
    public final boolean moveSelection(int inc) {
        if (inc < 0) {
            if (selectedIndex > 0) {
                selectedIndex--;
                scrollToSelection();
                return true;
            }
            return false;
        }
        if (selectedIndex + 1 >= labelCount)
            return false;
        selectedIndex++;
        scrollToSelection();
        return true;
    }

    /**
     * Parameters lastX and lastY are the previous point from the caller, distinct from the fields.
     * Adds the movement along the scroll axis to scrollOffset unclamped, so the list can be pulled
     * past either end; the older point is kept in prevX/Y for fling speed.
     */
    public final void startDrag(int lastX, int lastY, int x, int y) {
        int diff = orientation == 0 ? y - lastY : x - lastX;
        if (scrollable) {
            dragged = true;
            wasAnimating = animating;
            animating = true;
            scrollOffset = scrollOffset + diff;
            prevX = this.lastX;
            prevY = this.lastY;
            this.lastX = x;
            this.lastY = y;
        }
    }

    /**
     * Decides after release whether to bounce, fling or stop. pass is the elapsed milliseconds; 0,
     * no recorded move (lastX -1) or more than 100 ms means no fling, and a bounce still runs if
     * overscrolled.
     */
    public final void animateScroll(long pass) {
        if (labels == null)
            animating = false;
        else if (scrollOffset > 0) {
            // e.g. 40 px past the start gives 5 px steps; under 8 px the whole distance is one
            // step.
            scrollStep = scrollOffset / 8;
            if (scrollStep == 0)
                scrollStep = scrollOffset;
            wasAnimating = animating;
            animating = true;
        } else {
            // Distance beyond the last page, negative when pulled past the end.
            int offset = labels.length - pageSize;
            offset = offset < 0 ? 0 : offset;
            offset = itemStep * offset + scrollOffset;
            if (offset < 0) {
                wasAnimating = animating;
                animating = true;
                scrollStep = -offset / 8;
                if (scrollStep == 0)
                    scrollStep = -offset;
            } else if (scrollable) {
                if (0 == pass) {
                    wasAnimating = animating;
                    if (overscrollTop || overscrollBottom)
                        animating = true;
                    else
                        animating = false;
                } else if (lastX == -1) {
                    wasAnimating = animating;
                    if (overscrollTop || overscrollBottom)
                        animating = true;
                    else
                        animating = false;
                } else {
                    double timeFactor = pass / 1000.0;
                    if (timeFactor > 0.1) {
                        wasAnimating = animating;
                        if (overscrollTop || overscrollBottom)
                            animating = true;
                        else
                            animating = false;
                    } else {
                        // releaseX/Y hold the release point set by handleTapUp. The delta is
                        // measured from the point before the last move, or from the last one if
                        // there was only one move.
                        if (orientation == 0)
                            if (prevY == -1)
                                dragDelta = releaseY - lastY;
                            else
                                dragDelta = releaseY - prevY;
                        else if (prevX == -1)
                            dragDelta = releaseX - lastX;
                        else
                            dragDelta = releaseX - prevX;

                        // detect if it's a quick drag
                        double slideSpeed = 0.4 * Math.abs(dragDelta);
                        // e.g. a 50 px move in 20 ms gives 0.4 * 50 / 0.02 = 1000 px, then capped
                        // at one page length.
                        flingDistance = slideSpeed / timeFactor;
                        if (flingDistance > contentLength)
                            flingDistance = contentLength;
                        if (flingDistance >= flingThreshold) {
                            // A positive dragDelta scrolls toward the start; each direction is
                            // capped so the fling stops at most one page length beyond that end.
                            if (dragDelta > 0) {
                                if (scrollOffset + flingDistance > contentLength)
                                    flingDistance = contentLength
                                            - scrollOffset;
                            } else {
                                int rCandidateSize = labels.length - pageSize;
                                rCandidateSize = rCandidateSize < 0 ? 0
                                        : rCandidateSize;
                                int lastCandidateLen = itemStep
                                        * rCandidateSize + scrollOffset;
                                if (flingDistance - lastCandidateLen > contentLength) {
                                    flingDistance = lastCandidateLen
                                            + contentLength;
                                }
                            }
                            // A cap that turned negative falls back to the threshold so the fling
                            // still runs.
                            if (flingDistance < 0)
                                flingDistance = flingThreshold;

                            scrollStep = (int) (flingDistance / 8.0);
                            if (scrollStep == 0)
                                scrollStep = (int) (flingDistance);
                        }
                        if (flingDistance < flingThreshold) {
                            wasAnimating = animating;
                            if (overscrollTop || overscrollBottom)
                                animating = true;
                            else
                                animating = false;
                        } else {
                            wasAnimating = animating;
                            animating = true;
                        }
                    }
                }
            }
        }
    }

    public final boolean isAnimating() {
        return animating;
    }

    public final void rememberSelection() {
        pendingIndex = selectedIndex;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void clearSelection() {
        selectedIndex = -1;
    }

    public final void clearPendingSelection() {
        pendingIndex = -1;
    }

    public final boolean hasOverflow() {
        return labels != null && labels.length > pageSize;
    }

    public boolean isVisible() {
        return visible;
    }

    public final String getSelectedRawLabel() {
        if (displayLabels == null)
            return null;
        return selectedIndex > -1 && selectedIndex < displayLabels.length ? displayLabels[selectedIndex]
                : null;
    }

    /**
     * One frame of bounce-back: moves scrollOffset by scrollStep toward the valid range and clamps
     * at the edge, clearing that overscroll flag; animating stays true until neither flag remains.
     */
    public final void settleScroll() {
        wasAnimating = true;
        animating = true;
        int offset;
        if (overscrollTop) {
            scrollOffset -= scrollStep;
            if (scrollOffset <= 0) {
                scrollOffset = 0;
                overscrollTop = false;
            }
        }
        // e.g. minimum -350, scrollOffset -390 and step 5 reach -350 after eight frames and clamp;
        // a step that carries scrollOffset to zero or above clamps to the minimum at once.
        if (overscrollBottom) {
            offset = labels.length - pageSize;
            offset = offset < 0 ? 0 : offset;
            scrollOffset += scrollStep;
            if (scrollOffset < 0){
                if (itemStep * offset + scrollOffset >= 0) {
                    scrollOffset = -offset * itemStep;
                    overscrollBottom = false;
                }
            } else {
                scrollOffset = -offset * itemStep;
                overscrollBottom = false;
            }
        }
        if (!overscrollBottom && !overscrollTop)
            animating = false;
    }

    /**
     * One frame of fling: moves scrollOffset by scrollStep in dragDelta's direction and consumes
     * it from flingDistance; below the threshold it sets scrollStep for a bounce if the fling
     * ended outside the range.
     */
    public final void continueFling() {
        if (dragDelta > 0)
            scrollOffset += scrollStep;
        else
            scrollOffset -= scrollStep;
        flingDistance -= scrollStep;

        wasAnimating = animating;
        animating = flingDistance >= flingThreshold;
        if (flingDistance < flingThreshold) {
            // recalculate step, so we can finish up
            if (scrollOffset > 0) {
                scrollStep = scrollOffset / 8;
                if (scrollStep == 0)
                    scrollStep = scrollOffset;
            } else {
                int offset = labels.length - pageSize;
                offset = offset < 0 ? 0 : offset;
                offset = itemStep * offset + scrollOffset;
                if (offset < 0) {
                    scrollStep = -offset / 8;
                    if (scrollStep == 0)
                        scrollStep = -offset;
                }
            }
        }
    }

    /**
     * Puts the selection at the last position of the page when it is beyond the first page; e.g.
     * page 5, 50 px items and selection 7 give -(7 - 5 + 1) * 50 = -150, showing items 3 to 7.
     */
    public final void scrollToSelection() {
        if (selectedIndex != -1 && scrollable) {
            // Make the scroll offset to negative integer.
            if (selectedIndex >= pageSize) {
                scrollOffset = -((selectedIndex - pageSize) + 1) * itemStep;
            } else {
                scrollOffset = 0;
            }
        } else {
            scrollOffset = 0;
        }
    }

    public boolean isDragging() {
        return dragged;
    }

    /**
     * Looks up painters for the layout's styles and sets text size and colours: theme colours,
     * passed through halveColorChannels in night mode, for skins with feature 131072, otherwise
     * the label and highlight painters' fills, with 0 meaning none.
     */
    protected final void loadResources() {
        backgroundPainter = BitmapLoader.skinTable.getEntry(config.backgroundStyle);
        highlightPainter = BitmapLoader.skinTable.getEntry(config.highlightStyle);

        CandidateStyle labelPainter = BitmapLoader.skinTable
                .getEntry(config.labelStyle);

        if (ImeState.uiMode == 2) {
            // uiMode 2 uses a quarter of the item width as text size.
            textSize = itemWidth >> 2;
        } else if (labelPainter != null) {
            textSize = labelPainter.width;
        }

        if (BitmapLoader.skinType > 1
                && BitmapLoader.theme.hasFeature(131072)) {
            selectedTextColor = BitmapLoader.theme.selectedTextColor;
            textColor = BitmapLoader.theme.textColor;
            highlightColor = BitmapLoader.theme.highlightColor;
            if (ImeSettings.nightMode) {
                selectedTextColor = CandidateStyle
                        .halveColorChannels(selectedTextColor);
                textColor = CandidateStyle.halveColorChannels(textColor);
                highlightColor = CandidateStyle
                        .halveColorChannels(highlightColor);
            }
        } else {
            if (labelPainter == null) {
                selectedTextColor = 0;
                textColor = 0;
            } else {
                selectedTextColor = labelPainter.pressedFillColor;
                textColor = labelPainter.normalFillColor;
            }

            if (highlightPainter == null) {
                highlightColor = 0;
            } else {
                highlightColor = highlightPainter.pressedFillColor;
            }
        }
    }

    /**
     * Advances the selection by one page, wrapping to 0 past the end; e.g. 12 labels, page 5: 8
     * becomes 0 instead of 13, and -1 becomes 4.
     */
    public final boolean selectNextPage() {
        if (labelCount > 0 && hasOverflow()) {
            selectedIndex = selectedIndex + pageSize;
            if (selectedIndex >= labelCount) {
                selectedIndex = 0;
            }
            scrollToSelection();
            return true;
        }
        return false;
    }

    public final boolean isFlagOnlyList() {
        // The ternary binds after the && chain: in mode 0 with flag 41 set and labels present the
        // answer comes from displayLabels, otherwise false.
        return mode == 0
                && ImeState.featureFlags[41]
                && labels != null ? isFlagOnlyLabels(displayLabels) : false;
    }

    public final boolean hasPendingFling() {
        return pendingFling != 0;
    }

    /* Advances the pending page scroll by one step */
    public final boolean applyPendingScroll() {
        // Moves one fifteenth of a page per call and trims the last step so the total equals
        // pendingFling; e.g. a 600 px page scrolls 40 px per call, and a 100 px fling ends with a
        // 20 px step.
        if (pendingFling != 0) {
            int step = (pageSize * itemWidth) / 15;
            if (pendingFling > 0) {
                flingAccum += step;
                if (flingAccum > pendingFling) {
                    scrollOffset -= step - (flingAccum - pendingFling);
                    pendingFling = 0;
                } else {
                    scrollOffset -= step;
                }
                updateEndFlag(null, null);
            } else {
                flingAccum += step;
                if (flingAccum > -pendingFling) {
                    scrollOffset += step - (flingAccum + pendingFling);
                    pendingFling = 0;
                } else {
                    scrollOffset += step;
                }
                // Moving back marks the start reached once scrollOffset gets to 0.
                if (scrollOffset >= 0) {
                    ImeState.featureFlags[48] = true;
                }
            }
            return true;
        }
        return false;
    }

    /* Prepares pendingFling to scroll back by up to one page */
    public final boolean prepareFlingUp() {
        // Sets a negative pendingFling: the whole way to the start when under a page, otherwise a
        // page plus the part of an item already scrolled; e.g. 100 px items, page 5 and
        // scrollOffset -730 give -530, ending item-aligned at -200.
        pendingFling = 0;
        flingAccum = 0;

        int itemCount = pageSize;
        int step = itemCount * itemWidth;
        boolean isStart = false;
        if (scrollOffset >= 0) {
            isStart = true;
            ImeState.featureFlags[48] = true;
        }
        if (!isStart) { // not at start
            ImeState.featureFlags[48] = false;
            if (Math.abs(scrollOffset) < step) {
                pendingFling = scrollOffset;
            } else {
                pendingFling = -step;
                int r = Math.abs(scrollOffset) % itemWidth;
                if (r > 0) { // 补回scrollOffset已经scroll掉的整数itemWidth
                    pendingFling -= r;
                }
            }
            return true;
        }
        return false;
    }

    /* Prepares pendingFling to scroll forward by up to one page */
    public final boolean prepareFlingDown() {
        pendingFling = 0;
        flingAccum = 0;
        int itemCount = pageSize;
        int step = itemCount * itemWidth;
        boolean isEnd = false;
        // offset is the content length from the current position to the end; e.g. 20 items of 100
        // px, page 500 and scrollOffset -230 give 1770, so the fling is 500 plus 70 to the next
        // item boundary, ending at -800.
        int offset = itemWidth * labels.length - Math.abs(scrollOffset);
        if (offset <= step) {
            isEnd = true;
            ImeState.featureFlags[49] = true;
        }
        if (!isEnd) { // not at end
            ImeState.featureFlags[49] = false;
            if (offset - step < step) {
                pendingFling = offset - step;
            } else {
                pendingFling = step;
                int r = Math.abs(scrollOffset) % itemWidth;
                if (r > 0) { // 补回scrollOffset已经scroll掉的整数itemWidth
                    pendingFling += itemWidth - r;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Indexes the padded array, so it can return null for an empty slot on the last page.
     */
    public final String getSelectedLabel() {
        if (labels == null
                || selectedIndex <= -1 || selectedIndex >= labels.length) {
            return null;
        } else {
            return labels[selectedIndex];
        }
    }

    public final boolean needScroll() {
        return scrollable && flingDistance >= flingThreshold;
    }

    public final boolean needScrollBack() {
        return overscrollTop || overscrollBottom;
    }

    /**
     * Makes the selector sticky exactly when not animating, and then ends the trailing frame.
     */
    public final boolean needStickScrollBar() {
        stickScrollBar = animating ? false : true;
        if (stickScrollBar)
            wasAnimating = false;
        return stickScrollBar;
    }

    /**
     * Clears selections and any page fling but leaves scrollOffset and the overscroll flags as
     * they are.
     */
    public final void reset() {
        pendingIndex = -1;
        selectedIndex = -1;
        animating = false;

        pendingFling = 0;
        flingAccum = 0;
    }

    /**
     * A list that fits one page never keeps a sticky selector.
     */
    public final void setNeedStickScrollBar(boolean stick) {
        stickScrollBar = stick;
        if (!scrollable) {
            stickScrollBar = false;
        }
    }

    /**
     * Shifts bounds and clipRect by offset from where they are, so repeated calls add up, while
     * verticalOffset keeps only the latest value.
     */
    public final void setOffset(int offset) {
        if (bounds != null) {
            bounds.offset(0, offset);
        }
        if (clipRect != null) {
            clipRect.offset(0, offset);
        }
        verticalOffset = offset;
    }

    public final boolean isInside(int x, int y) {
        return bounds.contains(x, y);
    }

    /**
     * Starts a touch: resets drag and fling history and marks the slot under the point as pending;
     * only slots filled in the last frame can match, and a miss leaves pendingIndex and
     * touchedRect as they were.
     */
    public final void pickItemAt(int x, int y) {
        dragged = false;
        flingDistance = 0; // reset fling
        prevX = prevY = lastX = lastY = -1; // reset drag
        for (int i = 0; i < items.length; i++) {
            if (items[i].rect.contains(x, y)) {
                pendingIndex = items[i].index;
                touchedRect = new Rect(items[i].rect);
                break;
            }
        }
    }

    /**
     * Stores the release point for animateScroll and promotes pending to selected only when
     * released inside the touched slot with an index below labelCount.
     */
    public final void handleTapUp(int x, int y) {
        if (touchedRect != null) {
            releaseX = x;
            releaseY = y;
            if (touchedRect.contains(x, y) && pendingIndex < labelCount) {
                selectedIndex = pendingIndex;
            }
        }
    }

    /**
     * Layout types 0 and 2 match requests of type 1 and 2 respectively; types 1 and 3 do the same
     * except in mode 0, and any other layout type never matches.
     */
    public final boolean matchesType(byte type) {
        switch (config.type) {
            case 0:
                return type == 1;
            case 1:
                return type == 1 && mode != 0;
            case 2:
                return type == 2;
            case 3:
                return type == 2 && mode != 0;
        }
        return false;
    }
}
