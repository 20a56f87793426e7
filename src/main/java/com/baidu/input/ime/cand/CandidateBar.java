package com.baidu.input.ime.cand;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.baidu.CandButton;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.pub.ImeState;

import java.util.ArrayList;
import java.util.List;

/**
 * The candidate bar: pages through the candidates of CandidateManager, and turns touches and D-pad
 * keys on the bar into key events of the key handler (class 917504 commits ImeState.titleString,
 * button keys are function keys); a long press on a word opens its word menu.
 */
public final class CandidateBar extends CandidateRenderer {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private int pageStart;
    private final List<Integer> previousStarts = new ArrayList<Integer>();
    private int downX;
    /** A word held for 800 ms opens its word menu. */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (pressActive && cursorIndex >= 0) {
                pressActive = false;
                WordActionDialog dialog = keyboardHost.imeService.candidateBarView.wordDialog;
                dialog.setWord(candidates[cursorIndex]);
                dialog.showWordMenu();
            }
        }
    };

    /** Lays out the page that starts at pageStart, as many candidates as fit. */
    @Override
    protected void fillCandidates() {
        inputConfig.candsPerPage = candidates.length - 1;
        inputConfig.fillCandidates(candidates, ImeState.hintStyle, pageStart);
        int x = 0;
        int pos = 0;
        for (int i = 0; i < inputConfig.candsPerPage && candidates[i] != null; i++) {
            int right = layoutCandidate(pos, x, candidates[i], candPadding, 0);
            if (right == -1) {
                break;
            }
            x = right == -2 ? layoutBounds[pos + 1] : right;
            pos += 5;
        }
        atStart = previousStarts.isEmpty();
        atEnd = pageStart + candCount >= inputConfig.candidateTotal;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (hasSidebar) {
            drawSidebarArrow(canvas);
        }
    }

    /** D-pad keys move the cursor and turn pages; center commits the cursor candidate. */
    @Override
    public byte handleKey(int keyCode) {
        byte result = onDpadKey(keyCode);
        switch (result) {
        case 2:
        case 8:
            prevPage();
            break;
        case 3:
        case 9:
            nextPage();
            break;
        default:
            break;
        }
        if (commitPending) {
            commitPending = false;
            pendingAction = 15;
            runPendingAction();
        }
        return result;
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        timestamps[1] = System.currentTimeMillis();
        scrollDirection = 0;
        downX = x;
        if (candRect.contains(x, y)) {
            hitCandidate(x);
            pressActive = true;
            handler.postDelayed(longPress, 800L);
            return true;
        }
        if (hasSidebar && hoverRect.contains(x, y)) {
            hoverActive = true;
            return true;
        }
        if (hitRegion(x, y)) {
            if (hoverIndex == mainIndex) {
                selectTabAt(x);
            }
            markHoverPress();
            runPendingAction();
            return true;
        }
        return false;
    }

    /** A drag on the strip slides the page; codes 8 to 13 of onScroll load the page beside it. */
    @Override
    public boolean onTouchMove(int x, int y, int lastX) {
        if (!pressActive || !swipeEnabled) {
            return false;
        }
        byte code = onScroll(animMode == 0 ? x - downX : x - lastX);
        if (animMode != 0) {
            handler.removeCallbacks(longPress);
        }
        switch (code) {
        case 10:
            loadNext();
            break;
        case 11:
            loadPrevious();
            break;
        case 12:
            // The next page was loaded for the drag to the left: back to the page, then before it.
            prevPage();
            loadPrevious();
            break;
        case 8:
            loadPrevious();
            break;
        case 13:
            nextPage();
            loadNext();
            break;
        case 9:
            loadNext();
            break;
        default:
            break;
        }
        return true;
    }

    /** (-1, -1) ends the tracking without an action. */
    @Override
    public boolean onTouchUp(int x, int y) {
        handler.removeCallbacks(longPress);
        boolean handled = pressActive || hoverActive || hoverIndex > 0;
        if (animMode == 5 || animMode == 6) {
            onScrollEnd(x);
        } else if (pressActive) {
            short pressed = cursorIndex;
            hitCandidate(x);
            if (cursorIndex != pressed) {
                cursorIndex = -1;
            }
            markCursorPress();
            runPendingAction();
        } else if (hoverActive) {
            if (hoverRect.contains(x, y)) {
                nextPage();
            }
        } else if (hoverIndex > 0) {
            hitRegion(x, y);
            markHoverRelease();
            runPendingAction();
        }
        resetState(false, false);
        needsLayout = true;
        stripDirty = true;
        return handled;
    }

    /** Shows the first page of the current candidates, with no D-pad cursor on it. */
    public final void firstPage() {
        previousStarts.clear();
        pageStart = 0;
        cursorIndex = -1;
        refreshCandidates();
    }

    final void nextPage() {
        if (!atEnd) {
            previousStarts.add(pageStart);
            pageStart += candCount;
            refreshCandidates();
        }
    }

    final void prevPage() {
        if (!previousStarts.isEmpty()) {
            pageStart = previousStarts.remove(previousStarts.size() - 1);
            refreshCandidates();
        }
    }

    // scrollDirection 2 tells draw() and the slide that there is no page after, 1 none before.
    private void loadNext() {
        if (atEnd) {
            scrollDirection = 2;
        } else {
            nextPage();
        }
    }

    private void loadPrevious() {
        if (atStart) {
            scrollDirection = 1;
        } else {
            prevPage();
        }
    }

    /**
     * Runs pendingAction: 8/9 previous/next page, 15 commit the cursor candidate, 17 press the
     * hovered button. 18 (a press on nothing) and 0 do nothing.
     */
    public final void runPendingAction() {
        byte action = pendingAction;
        pendingAction = 0;
        switch (action) {
        case 8:
            prevPage();
            break;
        case 9:
            nextPage();
            break;
        case 15:
            if (cursorIndex >= 0 && cursorIndex < candCount) {
                ImeState.titleString.copy(candidates[cursorIndex]);
                pressKey(917504);
            }
            break;
        case 17: {
            CandButton button = getHoverButton();
            if (button != null && button.key != 0) {
                if (button.key == 983071) {
                    openSpecial();
                }
                pressKey(button.key);
            }
            break;
        }
        default:
            break;
        }
    }

    private static void pressKey(int code) {
        keyboardHost.currentKey.code = code;
        keyboardHost.update();
    }
}
