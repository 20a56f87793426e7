/*
 * Shows input candidates as a scrollable grid of cells inside the rectangle of one key, draws
 * them, and maps taps back to candidates. Two PageBuffer objects are used: curPage is the page at
 * the top of the view and nextPage is the one below it. scrollBy turns the scroll distance into
 * currentPage and pageOffset, and when the page changes it swaps the two buffers and fills one of
 * them through loadPage. pageStarts records the first candidate index of each page as pages load,
 * so a page can load only after the page before it. onShow must run before anything else, because
 * initLayout sets the bounds, grid, cell size and page arrays that every other method reads.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.BitmapLoader;
import com.baidu.CandidateStyle;
import com.baidu.input.ime.CommonWordStore;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.util.ArrayList;

/**
 * Keymap area that shows candidates in a grid of cells and scrolls through
 * them page by page.
 */
public final class KeymapCandidateView extends KeyMap {
    /*
     * Cached background of a single plain cell.
     */
    private static Bitmap cacheBitmap = null;
    /*
     * Canvas drawing into the cached cell bitmap.
     */
    private static Canvas cacheCanvas = null;
    /*
     * Scrollbar thumb image.
     */
    public static NinePatch scrollbarPatch;
    /**
     * Width in pixels of the scrollbar thumb; twice this value is also the shortest thumb length
     * allowed by updateScrollThumb and updateScrollRange. Set once, together with scrollbarPatch,
     * in onShow.
     */
    private static byte scrollbarWidth;
    /**
     * Persisted checked state per caret position.
     */
    private static boolean[] checkedFlags;
    /**
     * Checked state of the current caret position. It is mirrored into featureFlags[6], and a tap
     * sends its inverse as touchEvent.dirty.
     */
    private boolean isChecked;

    /**
     * Whether the checked flags may be written back to the preferences.
     */
    private boolean flagsLoaded;
    /**
     * Chooses the layout and the behavior in onShow and setSelection. Type 5 uses a one-column,
     * four-row grid laid out by layoutByWidth, with multi-line text; type 1 reads and writes the
     * persisted checked flags.
     */
    private byte viewType;
    /**
     * Rows of candidates estimated from core.candidateTotal divided by columns; recomputed in
     * updateScrollThumb and updateScrollRange.
     */
    private int pageCount;
    /**
     * Index within its page of the cell being drawn or last touched; drawCandidate checks it for 0
     * to decide whether the first cell gets an indicator icon.
     */
    private int activeIndex;
    /**
     * Groups the measured candidate widths into rows and reports how many cell spans each item in
     * a row takes; fed by loadPage and rebuilt by resetSize.
     */
    private KeyLayoutCache lineBreaker;
    /**
     * Absolute candidate index last passed to lineBreaker; see the comment in loadPage.
     */
    private int lastFedIndex;
    /**
     * Grid columns; nextCellRect and findSpanRect also use this count as a pixel margin against
     * the right edge.
     */
    private int columns;
    /**
     * Grid rows; also used as a pixel margin against the bottom edge in nextCellRect and
     * findSpanRect.
     */
    private int rows;
    /**
     * Width of one cell span: bounds width divided by columns, rounded down.
     */
    private int cellWidth;
    /**
     * Height of one row: bounds height divided by rows, rounded down.
     */
    private int cellHeight;
    /**
     * Cells per page, rows * columns, cast to byte in initLayout; it also sizes the page arrays.
     */
    private int itemsPerPage;
    /**
     * Filled by lineBreaker.getRowLength with the number of cell spans each item in one row takes;
     * it holds 8 entries.
     */
    private byte[] rowLengths;
    /**
     * Total scroll distance. It is 0 at the top and negative after scrolling down, and scrollBy
     * keeps it within [-maxScroll, 0].
     */
    private int scrollY;
    /**
     * True while cacheBitmap holds an up-to-date plain cell; cleared by invalidateCache and when
     * the bitmap is reallocated.
     */
    private boolean cacheValid;
    /**
     * Skin style for the cell background, looked up in initLayout.
     */
    private CandidateStyle backgroundStyle;
    /*
     * Style of the top and bottom borders of a cell.
     */
    private CandidateStyle bottomBorderStyle;

    /*
     * Style of the left and right borders of a cell.
     */
    private CandidateStyle leftBorderStyle;

    /**
     * Text size in pixels, taken from the text style's width; for view type 5 it is capped at half
     * the cell height.
     */
    private short textSize;
    /**
     * Normal text color, overridden by the theme when the theme supports it.
     */
    private int textColor;
    /**
     * Text color of the pressed cell drawn by drawHighlight.
     */
    private int highlightColor;
    /**
     * Shared paint for text, icons and theme cell fills. Each drawing step sets its own color,
     * alpha, size or alignment before use, because earlier steps leave theirs behind.
     */
    private Paint paint;

    /**
     * Separate paint for the 1-pixel borders, so their color never changes the text paint.
     */
    private Paint borderPaint;

    /**
     * Reused for each border line, so drawing a cell allocates nothing.
     */
    private Rect borderRect;

    /**
     * Last touch point relative to bounds; (-1, -1) after resetTouch, which lies outside every
     * cell because cell rects start at 0.
     */
    private int[] touchPoint;

    /**
     * Page whose top is at or above the top of the area.
     */
    private PageBuffer curPage;
    /**
     * Page drawn directly below curPage when pageOffset is not 0.
     */
    private PageBuffer nextPage;
    /*
     * Index of the first candidate of each loaded page.
     */
    private ArrayList pageStarts;

    /**
     * 表示当前正在显示的实际页数
     */
    private int currentPage;

    /**
     * Greatest value allowed for -scrollY, or -1 while the last page has not been loaded.
     */
    private int maxScroll;

    /**
     * scrollY before the latest scrollBy; updateScrollThumb compares the two to tell the scroll
     * direction.
     */
    private int prevScrollY;

    /**
     * Added to thumbTop; reset to 0 by updateScrollRange.
     */
    private float scrollBase;
    /**
     * Thumb top relative to bounds.top, in pixels.
     */
    private float thumbTop;
    /**
     * Thumb bottom relative to bounds.top; clamped to the bounds height.
     */
    private float thumbBottom;
    /**
     * thumbTop before the latest update, restored when the thumb would move against the scroll
     * direction.
     */
    private float prevThumbTop;
    /**
     * thumbBottom before the latest update, restored together with prevThumbTop.
     */
    private float prevThumbBottom;
    /**
     * Thumb length in pixels, kept between updates when maxScroll is still unknown.
     */
    private float thumbLength;

    /**
     * Whether the scrollbar thumb is drawn.
     */
    private boolean thumbShown;

    /**
     * Reused rectangle in screen coordinates for drawing the thumb.
     */
    private Rect thumbRect;

    /**
     * Screen rectangle of the candidate key. Because it refers to the key's own Rect, the trimming
     * in initLayout also changes that key.
     */
    private Rect bounds;
    /*
     * Scroll distance into the current page.
     */
    private int pageOffset;

    /**
     * checkedFlags starts as null, so toggleChecked and saveItemFlags skip it until loadItemFlags
     * assigns it.
     */
    static
    {
        checkedFlags = null;
    }

    /**
     * Starts with a 1-column, 2-row grid and empty page buffers; initLayout sets the real sizes
     * and array lengths before any page is loaded.
     */
    public KeymapCandidateView()
    {
        super();
        cacheValid = false;
        pageStarts = new ArrayList();
        // values between 0 and pages
        currentPage = 0;
        touchPoint = new int[2];
        curPage = new PageBuffer();
        nextPage = new PageBuffer();
        thumbShown = false;
        thumbRect = new Rect();
        paint = new Paint();
        borderPaint = new Paint();
        rowLengths = new byte[8];
        borderRect = new Rect();
        columns = 1;
        rows = 2;
    }

    /**
     * Draws the cells and candidates of the visible pages.
     * 
     * @param canvas - Canvas
     */
    private final void drawItems(Canvas canvas)
    {

        // Page rects are stored relative to the page's own top-left corner, so each one is copied
        // into this rect and shifted into screen position.
        Rect tmpRect = new Rect();

        /*
         * Scrolled: the current page is partly visible on top.
         */
        if (pageOffset > 0)
        {
            // The current page is shifted up by pageOffset; the canvas is clipped to bounds in
            // onDraw, so cells that are partly hidden are cut off.
            final int curCount = curPage.count;

            for (int cur = 0; cur < curCount; cur++)
            {
                tmpRect.set(curPage.rects[cur]);
                tmpRect.offset(bounds.left, bounds.top - pageOffset);
                // Cells whose bottom lies at or above the area's top are fully scrolled out and
                // skipped.
                if (tmpRect.bottom > bounds.top)
                {
                    drawCellOrCache(canvas, tmpRect, false);
                    paint.setColor(textColor);
                    // Set before each drawCandidate call so the first-cell indicator check there
                    // refers to this cell.
                    activeIndex = cur;
                    drawCandidate(canvas, tmpRect, curPage.texts[cur]);
                }
            }

            /*
             * The next page fills the rest of the area.
             */
            final int nextCount = nextPage.count;

            for (int cur = 0; cur < nextCount; cur++)
            {
                tmpRect.set(nextPage.rects[cur]);
                tmpRect.offset(bounds.left, bounds.top
                        + bounds.height() - pageOffset);
                // Cells are stored in top-to-bottom order, so once one starts below the area all
                // later ones do too.
                if (tmpRect.top >= bounds.bottom)
                {
                    break;
                }
                drawCellOrCache(canvas, tmpRect, false);
                paint.setColor(textColor);
                activeIndex = cur;
                drawCandidate(canvas, tmpRect, nextPage.texts[cur]);
            }

            /*
             * Fill the remaining space with empty cells.
             */
            if (nextPage.isLast)
            {
                // After the last page the rest of the area is filled with blank cells, continuing
                // from the last real cell, or from the top-left when the page is empty.
                Rect nRect;

                if (nextPage.count > 0)
                {
                    nRect = nextCellRect(nextPage.rects[nextPage.count - 1]);
                }
                else
                {
                    nRect = new Rect(0, 0, cellWidth, cellHeight);
                }
                while (nRect != null)
                {
                    tmpRect.set(nRect);
                    tmpRect.offset(bounds.left, bounds.top
                            + bounds.height() - pageOffset);
                    if (tmpRect.top >= bounds.bottom)
                    {

                        // Nothing else is drawn below the area, so the method can end here.
                        return;
                    }
                    drawCellOrCache(canvas, tmpRect, false);
                    nRect = nextCellRect(nRect);
                }
            }
        }
        else
        { /*
           * Not scrolled: only the current page is visible.
           */
            final int curCount = curPage.count;

            // Unscrolled: page coordinates only need shifting by the bounds origin.
            for (int cur = 0; cur < curCount; cur++)
            {
                tmpRect.set(curPage.rects[cur]);
                tmpRect.offset(bounds.left, bounds.top);
                drawCellOrCache(canvas, tmpRect, false);
                paint.setColor(textColor);
                activeIndex = cur;
                drawCandidate(canvas, tmpRect, curPage.texts[cur]);
            }

            /*
             * Fill the remaining space with empty cells.
             */
            if (curPage.isLast)
            {
                Rect nRect;

                if (curPage.count > 0)
                {
                    nRect = nextCellRect(curPage.rects[curPage.count - 1]);
                }
                else
                {
                    nRect = new Rect(0, 0, cellWidth, cellHeight);
                }
                // nextCellRect returns null once the area is full, which ends this loop.
                while (nRect != null)
                {
                    tmpRect.set(nRect);
                    tmpRect.offset(bounds.left, bounds.top);
                    drawCellOrCache(canvas, tmpRect, false);
                    nRect = nextCellRect(nRect);
                }
            }
        }
    }

    /**
     * Draws the touched cell in its pressed state.
     */
    private final void drawHighlight(Canvas canvas)
    {
        // getTouchedCandidate also sets activeIndex, and findRectAtTouch repeats the same search,
        // so a non-null candidate always has its screen rect.
        if (getTouchedCandidate() != null)
        {
            Rect rect = findRectAtTouch();
            drawCellOrCache(canvas, rect, true);
            paint.setColor(highlightColor);
            drawCandidate(canvas, rect, getTouchedCandidate());
        }
    }

    /**
     * Returns the cell that follows or widens the given one, or null if
     * nothing fits any more.
     */
    private final Rect findSpanRect(boolean multiLine, Rect pRect, int itemWidth,
            boolean bottomFirst)
    {
        // With bottomFirst, the only mode layoutByWidth uses, the result is the next cell to the
        // right when pRect.right + columns still lies inside the width. Otherwise it is a cell at
        // the left of the next row, two rows tall for multi-line text, or null once pRect.bottom
        // reaches the height. Without bottomFirst, pRect is widened by one cell, or stretched to
        // the full width when it starts at x 0. On the last row nothing else is returned; on other
        // rows the result may instead be a new single cell on the next row.
        Rect rect = null;
        if (bottomFirst)
        {
            if ((pRect.right + columns) < bounds.width())
            {
                rect = new Rect(pRect.right, pRect.top, pRect.right + cellWidth,
                        pRect.bottom);
            }
            else
            {
                if (pRect.bottom < bounds.height())
                {
                    // In view type 5 the cell is as wide as the area, so the right-hand branch
                    // never holds and each candidate starts a new row. The first call, given (0,
                    // 0, cellWidth, 0), returns (0, 0, cellWidth, cellHeight).
                    rect = (multiLine ? new Rect(0, pRect.bottom, cellWidth,
                            pRect.bottom + cellHeight * 2) : new Rect(0,
                            pRect.bottom, cellWidth, pRect.bottom + cellHeight));
                }
            }
        }
        else
        {
            if ((pRect.bottom + rows > bounds.height()))
            {
                if ((pRect.right + columns) < bounds.width())
                {
                    rect = new Rect(pRect.left, pRect.top, pRect.right
                            + cellWidth, pRect.bottom);
                }
                else
                {
                    if (pRect.left == 0)
                    {
                        rect = new Rect(pRect.left, pRect.top, bounds.width(),
                                pRect.bottom);
                    }
                }
            }
            else
            {
                if ((pRect.right + columns) < bounds.width())
                {
                    rect = new Rect(pRect.left, pRect.top, pRect.right
                            + cellWidth, pRect.bottom);
                }
                else
                {
                    if (pRect.left == 0)
                    {
                        rect = new Rect(pRect.left, pRect.top, bounds.width(),
                                pRect.bottom);
                    }
                    else
                    {
                        rect = new Rect(0, pRect.bottom, cellWidth, pRect.bottom
                                + cellHeight);
                    }
                }
            }
        }
        return rect;
    }

    /**
     * Draws the text or icon of a candidate inside its cell.
     * 
     * @param canvas Canvas
     * @param rect Rect
     * @param coreString String
     */
    private final void drawCandidate(Canvas canvas, Rect rect,
            CoreString coreString)
    {

        // Empty slots of a page are null and leave their cell blank.
        if (coreString == null)
        {
            return;
        }

        // Alpha is reset because earlier calls may leave it at 0x66, 0x88 or 204.
        paint.setAlpha(255);
        // Only view type 5 wraps a candidate over several lines; every other case draws a single
        // centered line.
        if (viewType == 5
                && coreString.multiLines)
        {
            final String text = coreString.value;
            paint.setTextSize(textSize);
            // The text area is inset by smallOffset * 3 on each side and by boxInset at top
            // and bottom, halved when isPortrait is off.
            final int shadowSize = ImeState.smallOffset * 3;
            Rect realRect = ImeState.isPortrait ? new Rect(rect.left
                    + shadowSize, rect.top + ImeState.boxInset,
                    rect.right - shadowSize, rect.bottom
                            - ImeState.boxInset) : new Rect(rect.left
                    + shadowSize, rect.top + ImeState.boxInset / 2,
                    rect.right - shadowSize, rect.bottom
                            - ImeState.boxInset / 2);

            final int textWidth = (int) paint.measureText(text);
            // draw multi lines.
            int lines = textWidth / realRect.width();
            // Rounds up: 250 pixels of text in a 100-pixel area gives 2 plus 1 for the remainder,
            // so 3 lines.
            if ((textWidth % realRect.width()) != 0)
            {
                lines++;
            }
            // Portrait allows 3 lines and landscape 2; text past the cap is cut and marked with
            // "..." below.
            final int max = ImeState.isPortrait ? 3 : 2;
            if (lines > max)
            {
                lines = max;
            }

            if (lines == 1)
            {
                paint.setTextAlign(Paint.Align.CENTER);
            }
            else
            {
                paint.setTextAlign(Paint.Align.LEFT);
            }

            // compute lines
            final Rect[] lRect = new Rect[lines];

            // First guess at the characters per line, assuming each is about textSize wide. A
            // 100-pixel area with a size of 20 gives 6, limited to the text length; the two loops
            // below then correct it by measuring.
            int len = realRect.width() / textSize + 1;
            if (len > text.length())
            {
                len = text.length();
            }
            int begin = 0, end = len;
            int length = text.length();
            int textOverlap = 0;
            int leftOffset = realRect.left;
            for (int i = 0; i < lines; i++)
            {
                // Each line gets an equal band of the text area's height.
                lRect[i] = new Rect(realRect.left, realRect.top
                        + (realRect.height() * i) / lines, realRect.right,
                        realRect.top + (realRect.height() * (i + 1)) / lines);

                String str = text.substring(begin, end);
                // Grows the line one character at a time while it still fits, stopping at the end
                // of the text.
                while (textOverlap * 2 + paint.measureText(str) < lRect[i]
                        .width())
                {
                    end++;
                    if (end > length)
                    {
                        end = length;
                        str = text.substring(begin, end);
                        break;
                    }
                    str = text.substring(begin, end);
                    if (end == length)
                    {
                        break;
                    }

                }

                // Shrinks the line until it fits the band width minus the margin on both sides.
                while (textOverlap * 2 + paint.measureText(str) > lRect[i]
                        .width())
                {
                    end--;
                    str = text.substring(begin, end);
                }

                if (lines == 1)
                {
                    // The baseline sits half the text size below the center, raised by smallOffset.
                    canvas.drawText(str, lRect[i].centerX(), lRect[i].centerY()
                            + ((int) paint.getTextSize() >> 1)
                            - ImeState.smallOffset, paint);
                }
                else
                {
                    // Only when the line count reached the cap and text remains is the last
                    // character of the final line replaced by "...".
                    if (i == max - 1
                            && end < length)
                    {
                        str = str.substring(0, str.length() - 1) + "...";
                    }
                    // The first line's unused width, halved, becomes the margin for the lines that
                    // follow; they all start at the same x, so the block sits centered under the
                    // first line.
                    if (i == 0)
                    {
                        textOverlap = (int) ((lRect[i].width() - paint
                                .measureText(str)) / 2);
                        leftOffset = realRect.left + textOverlap;
                    }
                    canvas.drawText(str, leftOffset, lRect[i].centerY()
                            + ((int) paint.getTextSize() >> 1)
                            - ImeState.smallOffset, paint);
                }

                // The next line starts where this one ended and first tries the same number of
                // characters, capped at the text length.
                len = end - begin;
                begin = end;
                end = end + len > length ? length : len + end;
            }
        }
        else
        {
            paint.setTextAlign(Paint.Align.CENTER);

            if (coreString.isAvailable())
            {
                // Emoji are drawn by the emoji panel and get neither an indicator nor a corner
                // mark.
                if (coreString.isEmoji())
                {
                    ImeState.emojiPanel.drawEmoji(
                            coreString.emojiIndex, canvas, paint, rect);
                    return;
                }

                paint.setTextSize(textSize);
                final String text = coreString.value;
                final int x = rect.centerX();
                final int y = rect.centerY() + (textSize >> 1)
                        - ImeState.smallOffset;
                // Candidates with index -18 are shortened with room left for their icon.
                final String elText = ellipsize(text, coreString.index == -18);
                canvas.drawText(elText, x, y, paint);

                // draw flag indicator.
                Bitmap bm = null;
                if (coreString.index == -18)
                {
                    bm = BitmapLoader.getBitmap((byte) 0);
                }
                if (activeIndex == 0 && ImeState.isDirty
                        && coreString.isGramCJ())
                {
                    bm = BitmapLoader.getBitmap((byte) 8);
                }

                if (coreString.isTopPred())
                {
                    bm = BitmapLoader.getBitmap((byte) 8);
                }
                if (coreString.hasFlag((short) 1)
                        || coreString.index == -10)
                {
                    bm = BitmapLoader.getBitmap((byte) 7);
                }
                if (bm != null)
                {
                    // The icon goes just past the right end of the centered text, pulled back to 2
                    // pixels inside the cell when it would overflow. It is raised by textSize plus
                    // its own height, and never placed above the cell top.
                    int newX = x + ((int) paint.measureText(elText) >> 1);
                    if ((newX + bm.getWidth()) > rect.right)
                    {
                        newX = rect.right - bm.getWidth() - 2;
                    }
                    int newY = y - (textSize + bm.getHeight());
                    if (newY < rect.top)
                    {
                        newY = rect.top;
                    }
                    canvas.drawBitmap(bm, newX, newY, paint);
                }
                if (coreString.index == -16)
                {
                    // Candidates with index -16 get a small faint character in the top-right
                    // corner, 10 * densityY pixels in size and inset by 5 * densityY.
                    paint.setAlpha(0x66);
                    final int eSize = (int) (10 * ImeState.densityY);
                    paint.setTextSize(eSize);
                    final String eText = String.valueOf('\u82f1');
                    final int offset = (int) (5 * ImeState.densityY);
                    canvas.drawText(eText, rect.right - offset - (eSize >> 1),
                            rect.top + eSize + offset - ImeState.smallOffset,
                            paint);
                }
            }
            else
            {
                // draw center image.
                Bitmap bitmap = null;
                // Candidates that are not available draw only a centered icon; index -12 draws it
                // at lower alpha.
                if (coreString.index == -17
                        || coreString.index == -12)
                {
                    ImeState.featureFlags[44] = true;
                    if (coreString.index == -12)
                    {
                        paint.setAlpha(0x88);
                    }
                    bitmap = BitmapLoader.getBitmap((byte) 1);
                    if (bitmap != null)
                    {
                        canvas.drawBitmap(bitmap, rect.centerX()
                                - (bitmap.getWidth() >> 1), rect.centerY()
                                - (bitmap.getHeight() >> 1), paint);
                    }
                }
                else if (coreString.index == -14)
                {
                    // The icon for index -14 depends on core's active group; -1 means there is
                    // none to draw.
                    final byte iconIndex = core.getTypeCode(
                            core.activeGroup, false);
                    if (iconIndex != -1)
                    {
                        bitmap = BitmapLoader.getBitmap(iconIndex);
                        if (bitmap != null)
                        {
                            canvas.drawBitmap(bitmap, rect.centerX()
                                    - (bitmap.getWidth() >> 1), rect.centerY()
                                    - (bitmap.getHeight() >> 1), paint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the background and borders of a cell.
     * 
     * @param canvas Canvas
     * @param rect cell bounds
     * @param pressed whether the cell is pressed
     */
    private final void drawCell(Canvas canvas, Rect rect, boolean pressed)
    {
        /*
         * Themes with their own keymap colors draw a plain rectangle.
         */
        if (BitmapLoader.skinType > 1
                && BitmapLoader.theme.hasFeature(16777216))
        {
            // On this theme path the pressed cell is filled at alpha 204 and a normal cell is only
            // outlined; the style stays set on the shared paint.
            if (pressed)
            {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(BitmapLoader.theme.selectFillColor);
                paint.setAlpha(204);
            }
            else
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(BitmapLoader.theme.selectStrokeColor);
            }
            canvas.drawRect(rect, paint);
        }
        else
        {

            if (backgroundStyle != null)
            {
                // Drawing mode 0 is used when pressed or with skin type 0, mode 1 otherwise.
                backgroundStyle.drawWithMode(canvas, paint, rect, pressed,
                        ((pressed)
                        || (BitmapLoader.skinType == 0) ? (byte) 0
                                : (byte) 1));
            }

            // draw left and right borders of cell.
            if (leftBorderStyle != null)
            {
                // Borders are 1-pixel lines drawn inside the cell's own edges.
                borderPaint.setColor(leftBorderStyle.normalFillColor);
                borderRect.set(rect.left, rect.top, rect.left + 1, rect.bottom);
                canvas.drawRect(borderRect, borderPaint);
                borderRect.set(rect.right - 1, rect.top, rect.right,
                        rect.bottom);
                canvas.drawRect(borderRect, borderPaint);
            }

            // draw top and bottom borders of cell.
            if (bottomBorderStyle != null)
            {
                borderPaint.setColor(bottomBorderStyle.normalFillColor);
                borderRect.set(rect.left, rect.top, rect.right, rect.top + 1);
                canvas.drawRect(borderRect, borderPaint);
                borderRect.set(rect.left, rect.bottom - 1, rect.right,
                        rect.bottom);
                canvas.drawRect(borderRect, borderPaint);
            }
        }
    }

    /**
     * Reports the position of a tapped candidate.
     * 
     * @param coreString tapped candidate
     * @param index page of the candidate
     * @param col index of the candidate in the page
     */
    private final void reportItemStat(CoreString coreString, int index, int col)
    {
        // Sends an event whose third value is 0x21 for index -18. Otherwise it encodes the
        // candidate's absolute position, pageStarts[index] + col. Index -13 adds 49 with a cap of
        // 64, and every other candidate adds 1 with anything above 16 becoming 17. For example, a
        // page start of 12 with col 3 gives 16, and col 5 gives 17.
        int thirdArg;
        if (coreString.index == -18)
        {
            thirdArg = 0x21;
        }
        else
        {
            thirdArg = (Integer) pageStarts.get(index) + col;
            if (coreString.index == -13)
            {
                if (thirdArg + 49 > 64)
                {
                    thirdArg = 64;
                }
                else
                {
                    thirdArg = thirdArg + 49;
                }
            }
            else
            {
                if (thirdArg + 1 > 16)
                {
                    thirdArg = 17;
                }
                else
                {
                    thirdArg = thirdArg + 1;
                }
            }
        }
        ImeState.sendCoreEventTriple((byte) 10,
                (byte) 0x1, (byte) thirdArg);
    }

    /**
     * Draws a plain cell from the cached bitmap, any other cell directly.
     * 
     * @param canvas Canvas
     * @param rect cell bounds
     * @param pressed whether the cell is pressed
     */
    private final void drawCellOrCache(Canvas canvas, Rect rect, boolean pressed)
    {
        // Pressed cells and cells wider or taller than one span are drawn directly. A plain cell
        // is copied from the cached bitmap, and it draws nothing while the cache is not valid.
        if ((pressed)
                || (rect.width() != cellWidth)
                || (rect.height() != cellHeight))
        {
            drawCell(canvas, rect, pressed);
        }
        else
        {
            if (cacheValid)
            {
                canvas.drawBitmap(cacheBitmap, null, rect, null);
            }
        }
    }

    /**
     * 加载给定的页数到给定的PageBuffer
     * 
     * @param pb PageBuffer
     * @param page int
     */
    private void loadPage(PageBuffer pb, int page)
    {
        // Pages before 0 do not exist, so the call is ignored.
        if (page < 0)
        {
            return;
        }

        pb.clear();
        pb.index = page;

        int begin = 0;

        // Page 0 always starts at candidate 0, which seeds pageStarts.
        if (page == 0)
        {
            if (pageStarts.size() == 0)
            {
                pageStarts.add(0);
            }
        }
        else
        {
            // A later page's start is only known after the page before it has loaded; otherwise pb
            // stays cleared.
            if (pageStarts.size() <= page)
            {
                return;
            }

            begin = (Integer) pageStarts.get(page);
        }

        // Fills pb.texts with candidates starting at the absolute index begin.
        core.fillCandidates(pb.texts, ImeState.hintStyle, begin);

        if (viewType == 5)
        {
            layoutByWidth(pb);
        }
        else
        {
            // Widths are only fed while loading the newest page, the one whose start is the last
            // known entry; older pages were fed earlier.
            if (pageStarts.size() == page + 1)
            {
                paint.setTextSize(textSize);

                // The text size must be set before measuring, because drawing may have left a
                // different one on the shared paint.
                for (int i = 0; i < itemsPerPage; i++)
                {
                    final int x = begin + i;

                    // The first unoccupied slot ends the candidates of this page.
                    if (isUnoccupied(pb.texts[i]))
                    {
                        break;
                    }

                    int rectWidth;
                    if (pb.texts[i].isEmoji())
                    {
                        rectWidth = ImeState.emojiPanel.getCellWidth();
                    }
                    else if (pb.texts[i].index == -14)
                    {
                        rectWidth = core.getGroupWidth(false);
                    }
                    else if (pb.texts[i].isAvailable())
                    {
                        final String text = pb.texts[i].value;
                        rectWidth = (int) paint.measureText(text);
                        if (pb.texts[i].hasFlag((short) 1)
                                || pb.texts[i].index == -10)
                        {
                            // Candidates that carry an indicator icon reserve twice the icon's
                            // width, so the icon fits beside the text.
                            rectWidth += BitmapLoader.getBitmap((byte) 7)
                                    .getWidth() << 1;
                        }
                        else
                        {
                            if (pb.texts[i].index == -18)
                            {
                                rectWidth += BitmapLoader.getBitmap((byte) 0)
                                        .getWidth() << 1;
                            }
                            else
                            {
                                if (i == 0 && ImeState.isDirty
                                        && pb.texts[i].isGramCJ())
                                {
                                    rectWidth += BitmapLoader.getBitmap((byte) 8)
                                            .getWidth() << 1;
                                }
                                else
                                {
                                    if ((pb.texts[i].isTopPred()))
                                    {
                                        rectWidth += BitmapLoader.getBitmap(
                                                (byte) 8).getWidth() << 1;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Unavailable candidates that are not index -14 count as 1 pixel wide.
                        rectWidth = 1;
                    }
                    // lastFedIndex holds the highest candidate index already fed, so each
                    // candidate reaches the line breaker once. resetSize sets it to -100 so that
                    // candidate 0 is fed again.
                    if (lastFedIndex < x)
                    {
                        lastFedIndex = x;
                        lineBreaker.addWidth(rectWidth);
                    }

                    // Stops feeding once getCount reaches (page + 1) * rows + 1, for example 3 for
                    // page 0 with two rows.
                    if (lineBreaker.getCount() == (page + 1) * rows + 1)
                    {
                        break;
                    }
                }
            }
            // Each grid row of the page asks lineBreaker for row gridSize[0] * page + row;
            // rowLengths receives the span of each item in that row, and the count is capped at
            // the column count.
            for (int row = 0; row < keymapConfig.gridSize[0]; row++)
            {
                final int count = lineBreaker.getRowLength(
                        keymapConfig.gridSize[0] * page + row, rowLengths);
                int rowItems = count;

                if (rowItems > keymapConfig.gridSize[1])
                {
                    rowItems = keymapConfig.gridSize[1];
                }

                int left = 0;

                for (int i = 0; i < rowItems; i++)
                {
                    Rect rect = new Rect();
                    rect.left = left;
                    rect.top = cellHeight * row;
                    // Each item is as wide as its span count times cellWidth; with spans {2, 1}
                    // and a 60-pixel cell, the rects cover x 0 to 120 and 120 to 180.
                    rect.right = rect.left + cellWidth * rowLengths[i];
                    rect.bottom = rect.top + cellHeight;
                    left = rect.right;

                    // The guard keeps count within the rects array, which holds itemsPerPage
                    // entries.
                    if (pb.count < pb.rects.length)
                    {
                        pb.rects[pb.count++] = rect;
                    }
                }
            }
        }

        // texts holds itemsPerPage + 1 slots, so the slot after the last laid-out cell always
        // exists. If that slot is empty or unavailable, no candidate follows this page, and isLast
        // marks it as the last page.
        if ((pb.texts[pb.count] == null) || (!pb.texts[pb.count].isAvailable()))
        {
            pb.isLast = true;
        }
        else
        {
            pb.isLast = false;
        }

        // Only the first load of the newest page appends the start of the page after it, so
        // reloading an older page never adds duplicates.
        if (pageStarts.size() == page + 1)
        {
            pageStarts.add((Integer) pageStarts.get(page) + pb.count);
        }
    }

    /**
     * Returns the cell after the given one, on the next row if the row is
     * full, or null if the area is full.
     * 
     * @param prev previous cell
     * @return next cell or null
     */
    private final Rect nextCellRect(Rect prev)
    {
        // A cell follows on the same row only when at least `columns` pixels remain past
        // prev.right. With a width of 300, a 100-pixel cell and 3 columns, right 200 gives a cell
        // from 200 to 300, while right 300 moves to the next row. The row test works the same way
        // against the height, and the result is null when neither fits.
        if (prev.right + columns < bounds.width())
        {
            return new Rect(prev.right, prev.top, prev.right + cellWidth,
                    prev.bottom);
        }

        if (prev.bottom + rows < bounds.height())
        {
            return new Rect(0, prev.bottom, cellWidth, prev.bottom + cellHeight);
        }
        return null;
    }

    /**
     * Computes the scrollbar thumb position from the scroll offset.
     */
    private final void updateScrollThumb()
    {
        float offset;
        float thumbRatio;
        int contentHeight;

        // With a known end, the thumb length is the area height times rows, divided by the total
        // rows of content. For example, height 200, 2 rows, cellHeight 100 and maxScroll 600 give
        // content 800, which is 8 rows, so the length is 200 * 2 / 8 = 50, with a floor of twice
        // scrollbarWidth.
        if (maxScroll != -1)
        {
            contentHeight = maxScroll + bounds.height();
            thumbRatio = bounds.height() * 1.f * rows
                    / (contentHeight / cellHeight);
            if (thumbRatio < scrollbarWidth << 1)
            {
                thumbRatio = scrollbarWidth << 1;
            }
            thumbLength = thumbRatio;
        }
        else
        {
            // With an unknown end, the content height is estimated from the pages passed plus the
            // candidates beyond the two loaded pages, counted in rows; the thumb length stays as
            // it was.
            final int nextCount = nextPage == null ? 0 : nextPage.count;
            pageCount = (core.candidateTotal
                    - (Integer) pageStarts.get(currentPage) - curPage.count
                    - nextCount)
                    / columns;
            contentHeight = (currentPage + 1) * bounds.height() + pageCount
                    * cellHeight;
        }
        // The thumb moves in proportion to the scroll: scrollY -400 with content 800 and height
        // 200 gives 100.
        offset = -scrollY * 1.f / contentHeight * bounds.height();

        prevThumbTop = thumbTop;
        prevThumbBottom = thumbBottom;
        thumbTop = scrollBase + offset;
        thumbBottom = offset + thumbLength;

        // At the bottom the thumb is pinned to the area's bottom edge.
        if (thumbBottom >= bounds.height())
        { // bottom fix
            thumbBottom = bounds.height();
            thumbTop = thumbBottom - (thumbLength - scrollBase);
        }
        else if (prevScrollY > scrollY && thumbTop < prevThumbTop)
        { // scroll to
            // middle fix
            thumbTop = prevThumbTop;
            thumbBottom = prevThumbBottom;
        }
    }

    /**
     * Lays out the cells of a page one candidate per cell.
     * 
     * @param target PageBuffer
     */
    private void layoutByWidth(PageBuffer target)
    {
        // The starting rect has zero height, so the first findSpanRect call places the first cell
        // at the top-left.
        Rect rect = new Rect(0, 0, cellWidth, 0);

        for (int index = 0; index < itemsPerPage; index++)
        {
            // Layout stops at the first missing or unavailable candidate, or when no cell fits.
            if (isEmptyAt(target, index))
            {
                break;
            }

            final int width = target.texts[index] == null ? 0
                    : (int) paint.measureText(target.texts[index].value);

            rect = findSpanRect(target.texts[index].multiLines, rect, width,
                    true);
            if (rect == null)
            {
                break;
            }
            target.rects[target.count] = rect;
            target.count++;
        }
    }

    /**
     * Shortens a text that is wider than the area by replacing its middle
     * with " ... ".
     * 
     * @param text String
     * @param needPadding boolean
     * @return String
     */
    private final String ellipsize(String text, boolean needPadding)
    {
        // The limit is the width of the whole area, not of one cell; padded text also reserves
        // twice the icon width.
        final float width = text == null ? 0 : paint.measureText(text);
        int maxWidth = bounds.width();

        if (needPadding)
        {
            maxWidth -= BitmapLoader.getBitmap((byte) 0).getWidth() << 1;
        }

        if (width > maxWidth)
        {
            int last = text.length() - 1;
            int first = 0;
            int measuredWidth = 0;
            final StringBuilder sb = new StringBuilder();

            // Builds "head ... tail". Up to three leading characters go before the marker, and
            // trailing characters, taken from the end backward, are inserted just after it so they
            // keep their order. Building stops as soon as the next character would reach the
            // limit, so "abcdefghij" can become "abc ... hij".
            sb.append(" ... ");
            measuredWidth = (int) paint.measureText(sb.toString());
            while (first < last)
            {
                if (first < 3)
                {
                    final char fc = text.charAt(first);
                    final int fWidth = (int) paint.measureText(String
                            .valueOf(fc));
                    if (measuredWidth + fWidth >= maxWidth)
                    {
                        break;
                    }
                    sb.insert(first, fc);
                    measuredWidth += fWidth;
                    first++;
                }
                final char lc = text.charAt(last);
                final int lWidth = (int) paint
                        .measureText(String.valueOf(lc));
                if (measuredWidth + lWidth >= maxWidth)
                {
                    break;
                }
                sb.insert(" ... ".length() + first, lc);
                last--;
                measuredWidth += lWidth;
            }
            return sb.toString();
        }
        return text;
    }

    /**
     * Returns the on-screen bounds of the touched cell.
     * 
     * @return touched cell or null
     */
    private Rect findRectAtTouch()
    {
        Rect localRect = null;

        // Repeats getTouchedCandidate's search, but returns the cell in screen coordinates; null
        // when no cell is hit.
        if (pageOffset == 0)
        {
            for (int i = 0; i < curPage.count; i++)
            {
                if (curPage.rects[i] == null)
                {
                    continue;
                }
                if (curPage.rects[i].contains(touchPoint[0], touchPoint[1]))
                {
                    localRect = new Rect(curPage.rects[i]);
                    localRect.offset(bounds.left, bounds.top);
                    break;
                }
            }
        }
        else
        {
            final int curPageY = touchPoint[1];
            // A point in the current page's own coordinates is the touch y plus pageOffset.
            final int curPageNewY = pageOffset + curPageY;

            for (int i = 0; i < curPage.count; i++)
            {
                if (curPage.rects[i] == null)
                {
                    continue;
                }
                if (curPage.rects[i].contains(touchPoint[0], curPageNewY))
                {
                    localRect = new Rect(curPage.rects[i]);
                    localRect.offset(bounds.left, bounds.top - pageOffset);
                    return localRect;
                }
            }
            // For the next page, the area height is subtracted first, because that page starts one
            // height below the current one.
            final int nextPageY = touchPoint[1] - bounds.height();
            final int nextPageNewY = pageOffset + nextPageY;

            for (int i = 0; i < nextPage.count; i++)
            {
                if (nextPage.rects[i] == null)
                {
                    continue;
                }
                if (nextPage.rects[i].contains(touchPoint[0], nextPageNewY))
                {
                    localRect = new Rect(nextPage.rects[i]);
                    localRect.offset(bounds.left, bounds.bottom - pageOffset);
                    break;
                }
            }
        }

        return localRect;
    }

    /**
     * Loads the styles and computes the grid from the candidate keymap.
     */
    private final void initLayout()
    {
        // Style lookups may return null; drawCell skips a missing background or border.
        backgroundStyle = BitmapLoader.skinTable
                .getEntry(keymapConfig.normalStyleKey);
        bottomBorderStyle = BitmapLoader.skinTable
                .getEntry(keymapConfig.bottomBorderKey);
        leftBorderStyle = BitmapLoader.skinTable
                .getEntry(keymapConfig.leftBorderKey);

        final CandidateStyle textStyle = BitmapLoader.skinTable
                .getEntry(keymapConfig.textStyleKey);
        if (textStyle != null)
        {
            textSize = textStyle.width;
            textColor = textStyle.normalFillColor;
            highlightColor = textStyle.pressedFillColor;
        }
        else
        {
            textSize = 0;
        }

        // Themes with this feature replace the skin's text colors.
        if (BitmapLoader.skinType > 1
                && BitmapLoader.theme.hasFeature(33554432))
        {
            textColor = BitmapLoader.theme.textColor;
            highlightColor = BitmapLoader.theme.highlightColor;
        }
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        // Scans keys 1 to keymapCount for the one whose code has 0xF0000 in bits 16 to 23 and 55
        // in the low 16 bits; if several match, the last one sets the bounds.
        for (byte i = 1; i <= keymapConfig.keymapCount; i++)
        {
            if (keys[i] == null)
            {
                continue;
            }
            final int type = keys[i].code & 0xFFFF;
            final int funcType = (keys[i].code & 0x00FF0000);
            if (funcType != 0xF0000
                    || type != 55)
            {
                continue;
            }
            bounds = keys[i].rect;
            if (viewType == 5)
            {
                rows = 4;
                columns = 1;
            }
            else
            {
                rows = keymapConfig.gridSize[0];
                columns = keymapConfig.gridSize[1];
            }
            // View type 5 always uses one column and four rows; other types take the keymap's grid
            // size.
            itemsPerPage = (byte) (rows * columns);
            cellWidth = bounds.width() / columns;
            cellHeight = bounds.height() / rows;
            if (viewType == 5)
            {
                final int minHeight = (int) (cellHeight * 0.5f);
                if (ImeState.isPortrait)
                {
                }
                // Keeps the text no taller than half a cell.
                if (textSize > minHeight)
                {
                    textSize = (short) minHeight;
                }
                paint.setTextSize(textSize);
            }

            // Trims the bounds to a whole number of cells: a width of 301 with 3 columns gives
            // 100-pixel cells and a width of exactly 300.
            bounds.right = bounds.left + cellWidth * columns;
            bounds.bottom = bounds.top + cellHeight * rows;
        }
        // Inherited flag set once the grid is computed.
        layoutReady = true;

        // texts gets one slot more than rects so loadPage can always look one candidate past the
        // page to set isLast.
        curPage.texts = new CoreString[itemsPerPage + 1];
        curPage.rects = new Rect[itemsPerPage];
        nextPage.texts = new CoreString[itemsPerPage + 1];
        nextPage.rects = new Rect[itemsPerPage];

        int currentCacheBitmapWidth = 0;
        int currentCacheBitmapHeight = 0;
        // The cache bitmap is static and shared by all instances; it is reallocated only when the
        // cell size changes and is not zero.
        if (cacheBitmap != null)
        {
            currentCacheBitmapWidth = cacheBitmap.getWidth();
            currentCacheBitmapHeight = cacheBitmap.getHeight();
        }
        if (((currentCacheBitmapWidth != cellWidth) || (currentCacheBitmapHeight != cellHeight))
                && cellWidth > 0 && cellHeight > 0)
        {

            cacheBitmap = Bitmap.createBitmap(cellWidth, cellHeight,
                    Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
            cacheValid = false;
        }

        // A new or invalidated cache is cleared to transparent and redrawn as one unpressed cell.
        if (!cacheValid)
        {
            cacheBitmap.eraseColor(0);
            drawCell(cacheCanvas, new Rect(0, 0, cellWidth, cellHeight), false);
            cacheValid = true;
        }
    }

    /**
     * Writes the checked flags to the preferences, two per byte.
     */
    private void saveItemFlags()
    {
        // Nothing is written until flags are loaded, and not after loadItemFlags forced them all
        // on.
        if (checkedFlags != null && flagsLoaded)
        {
            // At most 32 flags are stored, two per byte starting at preference 181. An even index
            // uses bit 0 and keeps bits 4 and 5; an odd index uses bit 4 and keeps bits 0 and 1.
            // For example, flag 3 goes into byte 182 as (data & 3) | 0x10.
            final int count = Math.min(checkedFlags.length, 32);

            for (int i = 0; i < count; i++)
            {
                final int offset = i >> 1;
                final byte data = ImeState.prefs
                        .getByte(181 + offset);
                final int value = checkedFlags[i] ? 1 : 0;
                final byte newValue = (byte) (((i & 1) == 1) ? ((data & 3) | (value << 4))
                        : ((data & 0x30) | value));
                ImeState.prefs
                        .setByte(181 + offset, newValue);
            }
        }
    }

    /**
     * Reads the checked flags from the preferences.
     */
    private final void loadItemFlags()
    {
        flagsLoaded = true;
        if (ImeState.keyStates != null)
        {
            // checkedFlags becomes the same array as ImeState.keyStates, so a change through
            // either name is seen by both.
            checkedFlags = ImeState.keyStates;
            final int length = ImeState.keyStates.length;
            // When feature flag 47 is set, every flag is turned on and saving is disabled; the
            // feature flag is then cleared.
            if (ImeState.featureFlags[47])
            {
                flagsLoaded = false;
                for (int i = 0; i < length; i++)
                {
                    checkedFlags[i] = true;
                }
            }
            else
            {
                // A 0 at preference 180 means nothing was stored yet: the length is recorded and
                // the current flags are written instead of read.
                if (ImeState.prefs
                        .getByte(180) == 0)
                {
                    ImeState.prefs
                            .setByte(180, length);
                    saveItemFlags();
                    return;
                }
                // Reads two bits per flag in the same packing saveItemFlags writes; only the value
                // 1 counts as checked.
                for (int i = 0; i < length; i++)
                {
                    final int offset = i >> 1;
                    final byte data = ImeState.prefs
                            .getByte(181 + offset);
                    final byte value = (((i & 1) == 1) ? (byte) ((data & 0x30) >> 4)
                            : (byte) (data & 3));
                    checkedFlags[i] = (value == 1);
                }
            }
            ImeState.featureFlags[47] = false;
        }
    }

    /**
     * Resets the scroll state to the first page.
     */
    private final void resetPaging()
    {
        pageStarts.clear();
        scrollY = 0;
        pageOffset = 0;
        // -1 marks the end of the content as unknown until the last page loads.
        maxScroll = -1;
        currentPage = 0;
    }

    /**
     * 更新滚动区域的总大小
     */
    private final void updateTotalScroll()
    {
        // When the current page is the last, scrolling stops with its top at the top of the area:
        // page index 2 with height 200 allows 400.
        if (curPage.isLast)
        {
            maxScroll = curPage.index * bounds.height();
        }
        else
        {
            // When the next page is the last, scrolling stops at the bottom of its last cell:
            // index*height + bottom, so 100 for page 0 when that cell ends at y 100.
            if (!curPage.isLast && nextPage.isLast && nextPage.count > 0)
            {
                maxScroll = (curPage.index + 1) * bounds.height()
                        - (bounds.height() - nextPage.rects[nextPage.count - 1].bottom);
            }
            else
            {
                maxScroll = -1;
            }
        }
    }

    /**
     * Draws the scrollbar thumb.
     * 
     * @param canvas Canvas
     */
    private final void drawThumb(Canvas canvas)
    {
        // The thumb runs along the right edge, scrollbarWidth pixels wide.
        thumbRect.set(bounds.right - scrollbarWidth, bounds.top
                + (int) thumbTop, bounds.right, bounds.top + (int) thumbBottom);
        scrollbarPatch.draw(canvas, thumbRect);
    }

    @Override
    protected final void onTap(int x, int y)
    {
        // Tap coordinates are on screen; they are made relative to bounds, and y is then shifted
        // into the coordinates of the page that is hit.
        if (bounds.contains(x, y))
        {
            x -= bounds.left;
            int index = -1;

            /*
             * Not scrolled: only the current page can be hit.
             */
            if (pageOffset == 0)
            {
                y -= bounds.top;
                for (int i = 0; i < curPage.count; i++)
                {
                    if (curPage.rects[i] == null)
                    {
                        continue;
                    }
                    if (curPage.rects[i].contains(x, y))
                    {
                        index = i;
                        break;
                    }
                }
                if (index != -1)
                {
                    // The event code carries the index within the page plus 65, so the third cell
                    // (index 2) gives 0xe0043.
                    touchEvent.code = 0xe0000
                            | (index + 65);
                    // The tapped candidate is copied into the shared title string before the event
                    // is handled.
                    ImeState.titleString.copy(curPage.texts[index]);
                    // touchEvent.dirty carries the inverse of isChecked.
                    touchEvent.dirty = !isChecked;
                    reportItemStat(curPage.texts[index], curPage.index, index);
                }
            }
            else
            {
                /*
                 * Look in curPage first.
                 */
                final int curPageY = y - bounds.top;
                int newY = pageOffset + curPageY;

                for (int i = 0; i < curPage.count; i++)
                {
                    if (curPage.rects[i] == null)
                    {
                        continue;
                    }
                    if (curPage.rects[i].contains(x, newY))
                    {
                        index = i;
                        break;
                    }
                }
                if (index != -1)
                {
                    touchEvent.code = 0xe0000
                            | (index + 65);
                    ImeState.titleString.copy(curPage.texts[index]);
                    touchEvent.dirty = isChecked ? false : true;
                    reportItemStat(curPage.texts[index], curPage.index, index);
                }
                else
                {

                    /*
                     * Then in nextPage.
                     */
                    final int nextPageY = y - bounds.bottom;
                    newY = pageOffset + nextPageY;

                    for (int i = 0; i < nextPage.count; i++)
                    {
                        if (nextPage.rects[i] == null)
                        {
                            continue;
                        }
                        if (nextPage.rects[i].contains(x, newY))
                        {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1)
                    {
                        touchEvent.code = 0xe0000
                                | (index + 65);
                        ImeState.titleString.copy(nextPage.texts[index]);
                        touchEvent.dirty = isChecked ? false : true;
                        reportItemStat(nextPage.texts[index], nextPage.index,
                                index);
                    }
                }
            }
        }
    }

    /**
     * Stores the point relative to bounds, matching the page rects; needs initLayout to have set
     * bounds.
     */
    public final void setTouchPoint(int x, int y)
    {
        touchPoint[0] = x - bounds.left;
        touchPoint[1] = y - bounds.top;
    }

    @Override
    public final boolean isInside(int x, int y)
    {
        // Before initLayout has run there are no bounds, so nothing is inside.
        return (bounds == null) ? false : bounds.contains(x, y);
    }

    @Override
    protected final void onShow()
    {
        // Layout must run first, because the page loads started by resetSize or setSelection use
        // the grid and the arrays it allocates.
        initLayout();
        setListItems(core.candidates);
        // Clears any touch left from an earlier showing, so no cell starts highlighted.
        resetTouch();
        switch (viewType)
        {
            case 1:
                isChecked = true;
                // Flags must load before setSelection reads checkedFlags at the caret.
                loadItemFlags();
                candidateList.setSelectedIndex(ImeState.caretPosition);
                setSelection(ImeState.caretPosition);
                break;

            case 2:
                // Types 2 and 4 start checked unless feature flag 9 is set, and mirror the state
                // into feature flag 6.
                isChecked = !ImeState.featureFlags[9];

                ImeState.featureFlags[6] = isChecked;
                resetSize();
                candidateList.setSelectedIndex(ImeState.caretPosition
                        - 1);
                break;

            case 3:
                isChecked = true;
                ImeState.featureFlags[6] = isChecked;
                resetSize();
                break;

            case 4:
                candidateList.setSelectedIndex(ImeState.caretPosition);
                isChecked = !ImeState.featureFlags[9];
                ImeState.featureFlags[6] = isChecked;
                resetSize();
                break;

            case 5:
                // The common words are arranged for this cell width and row count before the pages
                // load.
                CommonWordStore.arrangeWordsByWidth(paint, cellWidth, rows);
                isChecked = ImeState.featureFlags[6] = false;
                resetSize();
                break;
        }

        // The thumb image is static, so it is loaded once, colored by the text color of the first
        // instance shown.
        if (scrollbarPatch == null)
        {
            scrollbarPatch = BitmapLoader.getNinePatch(textColor);
            scrollbarWidth = BitmapLoader.getScrollbarWidth();
        }
    }

    /**
     * Toggles the checked state of the current position and saves it.
     */
    public final void toggleChecked(boolean canModify)
    {
        // The new state is stored at the caret position, written to the preferences, and mirrored
        // into feature flag 6.
        if (canModify)
        {
            isChecked = !isChecked;
            if (checkedFlags != null)
            {
                checkedFlags[ImeState.caretPosition] = isChecked;
            }
            saveItemFlags();
            ImeState.featureFlags[6] = isChecked;
        }
    }

    public final void setThumbShown(boolean shown)
    {
        thumbShown = shown;
    }

    @Override
    protected final void onDraw(Canvas canvas, int offset)
    {
        // Clipping keeps partly scrolled cells from drawing outside the area.
        canvas.clipRect(bounds);
        drawItems(canvas);

        // The pressed cell is drawn over the normal one at the same position.
        if (ImeSettings.showHint)
        {
            drawHighlight(canvas);
        }

        /*
         * No scrollbar when everything fits on the first page.
         */
        if (thumbShown)
        {
            // The thumb is shown when more pages follow or the view is past page 0.
            if (!curPage.isLast || curPage.index != 0)
            {
                updateScrollThumb();
                drawThumb(canvas);
            }
        }
    }

    /**
     * @param item CoreString
     * @return true if the item is null or not occupied
     */
    protected final boolean isUnoccupied(CoreString item)
    {
        // Checks occupancy, which loadPage uses to end grid layout; isEmptyAt checks availability
        // instead.
        return item == null || !item.isOccupted();
    }

    /**
     * Scrolls by at most one page height and swaps the page buffers when
     * the page changes.
     */
    public final void scrollBy(int y)
    {
        // Each call moves at most one page height, so currentPage changes by at most one page and
        // a single buffer swap keeps up.
        if (y > 0)
        {
            if ((y > bounds.height()))
            {
                y = bounds.height();
            }
        }
        else if (y < 0)
        {
            if ((-y > bounds.height()))
            {
                y = -bounds.height();
            }
        }
        thumbShown = true;

        prevScrollY = scrollY;

        scrollY += y;

        // Reaching the known end pins scrollY there and sets feature flag 8; flag 7 is set at the
        // top and cleared below it.
        if (-scrollY >= maxScroll && maxScroll != -1)
        {
            scrollY = -maxScroll;
            ImeState.featureFlags[8] = true;
        }
        if (scrollY > 0)
        {
            scrollY = 0;
        }

        if (scrollY == 0)
        {
            ImeState.featureFlags[7] = true;
        }
        if (scrollY < 0)
        {
            ImeState.featureFlags[7] = false;
        }
        if ((maxScroll == -1) || (maxScroll != -1 && -scrollY < maxScroll))
        {
            ImeState.featureFlags[8] = false;
        }
        final int oldPage = currentPage;

        // For example, height 200 and scrollY -450 give page 2 with 50 pixels scrolled into it.
        currentPage = -scrollY / bounds.height();
        pageOffset = -scrollY % bounds.height();

        if (oldPage != currentPage)
        {
            if (oldPage < currentPage)
            {
                // Moving down: the old next page becomes current and the page after it loads.
                final PageBuffer tmp = curPage;
                curPage = nextPage;
                nextPage = tmp; // swap
                loadPage(nextPage, currentPage + 1);
            }
            else
            {
                // Moving up: the old current page becomes next and the current page reloads from
                // its known start.
                final PageBuffer tmp = nextPage;
                nextPage = curPage;
                curPage = tmp; // reverse swap
                loadPage(curPage, currentPage);
            }
            // The end may become known once the last page has loaded into either buffer.
            updateTotalScroll();
        }

    }

    @Override
    public final void setSelection(int position)
    {
        switch (viewType)
        {
            case 1:
                // Only view type 1 reacts: it stores the caret, reloads core's special list, takes
                // that position's checked flag, and reloads the pages.
                ImeState.caretPosition = position;
                core.loadSpecialList();
                if (ImeState.keyStates != null)
                {
                    // checkedFlags is the keyStates array once loadItemFlags has run, so the
                    // position indexes the same flags.
                    isChecked = checkedFlags[position];
                }
                else
                {
                    isChecked = true;
                }
                ImeState.featureFlags[6] = isChecked;
                resetSize();
                break;
        }
    }

    /**
     * @param target the page to be checked
     * @param index the item index.
     * @return <code>true</code> if the item at <code>index</code> is null or not available.
     */
    protected final boolean isEmptyAt(PageBuffer target, int index)
    {
        // Checks availability, which layoutByWidth uses to end layout; isUnoccupied checks
        // occupancy instead.
        return target.texts[index] == null || !target.texts[index].isAvailable();
    }

    public final void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // Content moving up means a negative step: t rising from 100 to 150 calls scrollBy(-50).
        scrollBy(oldt - t);
    }

    public void resetTouch()
    {
        touchPoint[1] = touchPoint[0] = -1;
    }

    /**
     * Returns the candidate at the center of the first visible cell.
     * 
     * @return CoreString
     */
    public final CoreString getCenterItem()
    {
        // Probes the center of the top-left cell shifted by pageOffset, so only the current page
        // is searched.
        final int centerX = (cellWidth / 2);
        final int centerY = (cellHeight / 2);
        final int newY = pageOffset + centerY;

        for (int i = 0; i < curPage.count; i++)
        {
            if (curPage.rects[i] == null)
            {
                continue;
            }
            if (curPage.rects[i].contains(centerX, newY))
            {
                return curPage.texts[i];
            }
        }
        return null;
    }

    /**
     * Returns the candidate under the touch point.
     * 
     * @return CoreString
     */
    public CoreString getTouchedCandidate()
    {
        // Same search as findRectAtTouch; it also sets activeIndex, which drawCandidate reads for
        // the first-cell indicator.
        if (pageOffset == 0)
        {
            for (int i = 0; i < curPage.count; i++)
            {
                if (curPage.rects[i] == null)
                {
                    continue;
                }
                if (curPage.rects[i].contains(touchPoint[0], touchPoint[1]))
                {
                    activeIndex = i;
                    return curPage.texts[i];
                }
            }
        }
        else
        {
            final int curPageY = touchPoint[1];
            final int curPageNewY = pageOffset + curPageY;
            for (int i = 0; i < curPage.count; i++)
            {
                if (curPage.rects[i] == null)
                {
                    continue;
                }
                if (curPage.rects[i].contains(touchPoint[0], curPageNewY))
                {
                    activeIndex = i;
                    return curPage.texts[i];
                }
            }
            // The next page starts one area height below the current page, so that height is
            // subtracted before adding pageOffset.
            final int nextPageY = touchPoint[1] - bounds.height();
            final int nextPageNewY = pageOffset + nextPageY;

            for (int i = 0; i < nextPage.count; i++)
            {
                if (nextPage.rects[i] == null)
                {
                    continue;
                }
                if (nextPage.rects[i].contains(touchPoint[0], nextPageNewY))
                {
                    activeIndex = i;
                    return nextPage.texts[i];
                }
            }
        }
        return null;
    }

    /**
     * Forces the cached cell bitmap to be redrawn.
     */
    public final void invalidateCache()
    {
        // The cached cell is redrawn on the next initLayout.
        cacheValid = false;
    }

    /**
     * Resets the scrollbar thumb to the top.
     */
    public final void updateScrollRange()
    {
        // Places the thumb at the top with a length scaled by the whole candidate list. For
        // example, 40 candidates in 4 columns are 10 rows, so a 200-pixel area with 2 rows gets
        // 200 * 2 / 10 = 40, with a floor of twice scrollbarWidth.
        pageCount = core.candidateTotal / columns;
        thumbTop = 0;
        scrollBase = 0;
        float ratio = bounds.height() * 1.f * rows
                / (core.candidateTotal / columns);
        if (ratio < scrollbarWidth << 1)
        {
            ratio = scrollbarWidth << 1;
        }
        thumbBottom = ratio;
        thumbLength = ratio;
    }

    public final boolean isCurrentPageLast()
    {
        return curPage.isLast;
    }

    public boolean isAtScrollEdge()
    {
        // True when the thumb touches the top or the bottom of the area.
        return thumbTop == 0 || thumbBottom == (float) bounds.height();
    }

    public final int getBoundsHeight()
    {
        // 0 until initLayout has set the bounds.
        return (bounds == null) ? 0 : bounds.height();
    }

    public int getMaxScroll()
    {
        // -1 while the end of the content is unknown.
        return maxScroll;
    }

    public int getScrollY()
    {
        // 0 or negative; the distance scrolled down is -scrollY.
        return scrollY;
    }

    public int getCellHeight()
    {
        return cellHeight;
    }

    /**
     * @param viewType byte
     */
    public final void setViewType(byte viewType)
    {
        this.viewType = viewType;
    }

    /**
     * Reloads the first two pages and resets scrolling.
     */
    public final void resetSize()
    {
        // Nothing is reset until the keymap configuration exists.
        if (keymapConfig != null)
        {
            lineBreaker = KeyLayoutCache.create((byte) keymapConfig.gridSize[1], // columns
                    cellWidth, (byte) 0);
            // -100 is below every candidate index, so all candidates are fed to the new
            // lineBreaker again.
            lastFedIndex = -100;
            resetPaging();

            // Page 1 can load only because loading page 0 has just recorded where page 1 starts.
            loadPage(curPage, currentPage);
            loadPage(nextPage, currentPage + 1);
            updateTotalScroll();
            ImeState.featureFlags[7] = true;
            // Feature flag 8 is set when everything fits on one page.
            if (curPage.isLast)
            {
                ImeState.featureFlags[8] = true;
            }
            else
            {
                ImeState.featureFlags[8] = false;
            }
            if (viewType == 5)
            {
                // For view type 5 the total comes from the common words, so the thumb is sized for
                // them.
                core.candidateTotal = ResourceStrings.commonWords.length;
            }
            updateScrollRange();
        }
    }
}
