/*
 * Hosts the on-screen keyboard. It caches key maps by type, builds them lazily in loadMapByIdx and
 * makes one current, and refreshKeymap wires that map to the candidate renderer, the candidate
 * list and the handwriting state. onTouchEvent routes each touch, in order, to the input bar, the
 * candidate bar, or the current map and the resize zones. onDraw paints the map and candidates,
 * or, when startKeymapAni has queued a slide, the old and new maps sliding side by side.
 * Handwriting views are built on demand through setHWStat and loadHW, and their popup is raised
 * from the next draw via hwPending.
 */
package com.baidu.input.ime.keymap;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.view.MotionEvent;

import com.baidu.BitmapLoader;
import com.baidu.KeyInfo2;
import com.baidu.input.ime.AbsSoftView;
import com.baidu.input.ime.HWComposeView;
import com.baidu.input.ime.HandCompose;
import com.baidu.input.ime.HandWritingController;
import com.baidu.input.ime.HandWritingView;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.KeyState2;
import com.baidu.input.ime.KeyStateTracker;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.editor.EditorStore;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.R;

public final class SoftKeyboardView extends AbsSoftView {
    /**
     * The map being drawn and given touches, taken from the keymaps cache; onRelease sets it to
     * null, and several methods check for null before use.
     */
    public KeyMap currentMap;

    public CandidateRenderer candView;
    public HandWritingView handView;
    public HWComposeView composeView;
    public HandCompose handCompose;
    public HandWritingController handEventHandler;
    /**
     * Slide direction queued by startKeymapAni; reset() moves it into animDir and clears it, so it
     * takes effect on the next map refresh. Zero means no slide, and the sign picks the direction.
     */
    public byte pendingAni;
    /**
     * Map cache indexed by map type; entries are built on first use and kept until closeKeyMap, so
     * a type must be 0 to 15.
     */
    private KeyMap[] keymaps;
    /**
     * Set by resetHW(true); the next static onDraw consumes it and shows the handwriting popup,
     * provided handView exists.
     */
    private boolean hwPending;
    /**
     * True once onDraw has shown that popup; a touch handled by the candidate bar then clears the
     * hand view's popup flag.
     */
    private boolean hwPopupShown;
    /**
     * Type of the outgoing map during a slide, looked up in the cache; set to -1 when the slide
     * ends so that map is no longer drawn.
     */
    private byte keymapIdx;
    /**
     * Nonzero while a slide runs; onDraw takes the slide branch until the duration has elapsed.
     */
    private byte animDir;
    private Paint paint;
    /**
     * Slide start in epoch milliseconds and slide length in milliseconds, both set by reset().
     */
    private long animStartTime;
    private int animDuration;

    public SoftKeyboardView(ImeService host) {
        super(host, (byte) 1);

        keymaps = new KeyMap[16];
        setFocusable(true);
    }

    /**
     * Pref 68 stores a size whose sign is a separate flag, so the magnitude is adjusted and the
     * sign restored before storing. Level 1 grows by 4 up to 79, level -1 shrinks by 4 down to 63,
     * and any other level keeps the size and flips the sign. Example: -77 with level 1 gives 81,
     * clamped to 79, stored as -79. A usage counter chosen by level and sign is bumped each time.
     */
    private final void adjustSoftSize(int level) {
        int threshold;
        boolean turn = false;
        int size = ImeState.prefs.getInt(68);
        turn = size < 0;
        if (turn) {
            size = 0 - size;
        }
        switch (level) {
            case 1:
                threshold = 79;
                if (size >= threshold) {
                    return;
                }
                size += 4;
                if (size > threshold) {
                    size = threshold;
                }
                if (turn) {
                    ImeState.prefs.addCount(1708);
                } else {
                    ImeState.prefs.addCount(1702);
                }
                break;
            case -1:
                threshold = 63;
                if (size <= threshold) {
                    return;
                }
                size -= 4;
                if (size < threshold) {
                    size = threshold;
                }
                if (turn) {
                    ImeState.prefs.addCount(1710);
                } else {
                    ImeState.prefs.addCount(1704);
                }
                break;
            default:
                if (turn) {
                    ImeState.prefs.addCount(1712);
                } else {
                    ImeState.prefs.addCount(1706);
                }
                turn = !turn;
                break;
        }

        ImeState.prefs.setInt(
                68, turn ? (0 - size) : size);

        // Runs only after a store; the early returns at either limit skip both the store and this
        // dispatch.
        imeCore.dispatchFunctionKey(124);
    }

    /**
     * Event 0 is down and 1 is up, matching MotionEvent.ACTION_DOWN and ACTION_UP; anything else
     * is a move, and the moving flag is set before the map sees the event. On down, media feedback
     * starts for the pressed key, or with -1 in gesture mode, and a hold starts on the pressed key
     * unless the map reports the touch already ended. On up, the hint is cleared and any hold
     * ends.
     */
    private final void dispatchTouch(int event, int x, int y, int count) {
        switch (event) {
            case 0:
                KeyMap.touchTracker.moving = false;
                currentMap.onTouchDown(x, y);
                startMedia((currentMap.gestureMode)
                        ? -1 : currentMap.pressedIndex);
                if (currentMap.touchEnded) {
                    endHold();
                } else {
                    startHold(getHoldKey());
                }
                break;

            case 1:
                KeyMap.touchTracker.moving = false;
                currentMap.onTouchUp(x, y);
                imeCore.showHint(null);
                endHold();
                break;

            default:
                KeyMap.touchTracker.moving = true;
                currentMap.onTouchMove(x, y, count);
                break;
        }

        // handwriting strokes in progress reset the touch phase
        if (handEventHandler != null) {
            if (handEventHandler != null &&
                    !handEventHandler.hasNoPoints()) {
                touchPhase = 0;
            }
        }
    }

    /**
     * Rebinds the view after a map switch, so currentMap must already be set. It calls init, then
     * reset(), which takes the map's renderer, list and queued slide. When ready, mode 1 with key
     * code 16 loads a field key list: flag 46 or 40 gives the URL list, otherwise flag 28 gives
     * the password list, and listItems and listItemsCopy then share one array. Outside mode 1 both
     * lists are cleared.
     */
    private final void refreshKeymap() {
        currentMap.init();
        reset();

        if (!ImeState.featureFlags[42]) {
            setHWStat();
        }

        if (ready) {
            if (hostState.mode == 1) {
                if (keyState.keyCode == 16) {
                    if (ImeState.featureFlags[46]) {
                        currentMap.listItems = fieldList(getResources(), (byte) 0);
                        currentMap.listItemsCopy = currentMap.listItems;

                    } else if (ImeState.featureFlags[40]) {
                        currentMap.listItems = fieldList(getResources(), (byte) 0);
                        currentMap.listItemsCopy = currentMap.listItems;

                    } else if (ImeState.featureFlags[28]) {
                        currentMap.listItems = fieldList(getResources(), (byte) 1);
                        currentMap.listItemsCopy = currentMap.listItems;
                    }
                }
            } else {
                currentMap.listItems = null;
                currentMap.listItemsCopy = null;
            }

            // A pending type 3 restores the selection to the stored caret position, where -1 means
            // none, before scrolling to it.
            if (keyState.pendingType == 3 &&
                    ImeState.caretPosition != -1) {
                candidateList.setSelectedIndex(ImeState.caretPosition);
            }

            candidateList.scrollToSelection();
        }

        // the keyboard's height, from which the resize control is measured
        ImeState.keymapHeight = (short) currentMap.keymapConfig.keyboardRect.height();
        initMiniCtrl();
        initialized = true;
    }

    /**
     * The key list of a URL (type 0) or password (type 1) field: the one the list editor saved for
     * the type (EditorStore), else the default.
     */
    public static String[] fieldList(Resources res, byte type) {
        String[] saved = EditorStore.loadText(type);
        return saved != null ? saved : res.getStringArray(type == 0 ? R.array.LISTURL : R.array.LISTPSWD);
    }

    /**
     * Runs after each static draw. When the pending value is above 0, only value 2 does any work
     * and no state notification is sent. Otherwise the core is told state 2 while the tip helper's
     * press is latched, and state 3 if not.
     */
    private final void dispatchPendingAction() {
        if (hostState.pending > 0) {
            switch (hostState.pending) {
                case 2:
                    byte flag = ImeState.prefs.getByte(1801);
                    // Fires only when the stored byte exceeds 1; the byte is then zeroed and the
                    // pending value consumed, so action 35 is dispatched once for each time the
                    // byte is raised.
                    if ((flag != 0) && (flag > 1)) {
                        ImeState.prefs.setInt(1801, 0);
                        ActionDispatcher.dispatch(imeCore.imeService,
                                (byte) 35, null);
                        hostState.consume();
                    }
                    break;
            }
        } else if (imeCore.tipHelper != null &&
                imeCore.tipHelper.pressLatched) {
            imeCore.notifyStateChange((byte) 2, -1, -1);
        } else {
            imeCore.notifyStateChange((byte) 3, -1, 1);
        }
    }

    /**
     * Draws the candidate bar only when the area is shown, a renderer exists, themeIndex is below
     * 2 and the bar has height. Only then is candidateVisible set, and onTouchEvent needs that
     * flag before routing touches to the bar. Text is hidden when no candidate list exists or when
     * the list is visible.
     */
    private final void drawCandidates(Canvas c) {
        if (!ImeState.candidateAreaShown || candView == null ||
                ImeState.themeIndex >= 2 ||
                candView.barRect.height() <= 0) {
            return;
        }
        candidateVisible = true;
        boolean hideText = (candidateList != null)
                ? candidateList.isVisible() : true;
        candView.draw(c, hideText);
        // While the renderer is still animating, another frame is posted; once it stops, host flag
        // 1 is cleared.
        if (candView.stepAnimation()) {
            postInvalidate();
        } else {
            hostState.setFlag((byte) 1, false);
        }
    }

    /**
     * Called from refreshKeymap after a map switch: takes the map's renderer and candidate list,
     * hands the list to the core, and starts any queued slide.
     */
    private final void reset() {
        candidateVisible = false;
        candView = currentMap.renderer;
        paint = new Paint();
        setSublist(currentMap.candidateList);
        imeCore.setSublist(candidateList);

        initMedia();

        if (pendingAni != 0) {
            animDir = pendingAni;
            pendingAni = 0;
            hostState.setFlag((byte) 2, true);
            animStartTime = System.currentTimeMillis();
            // The slide lasts 340 ms plus 60 ms per unit of vertical density; densityY 2.0 gives
            // 460 ms.
            animDuration = (int) (ImeState.densityY * 60.0F) + 340;
        }

        hwPopupShown = false;
    }

    /**
     * true builds the handwriting view, its event handler, the compose view and the composer.
     * false cleans and drops the view and handler, clears the composer only under flag 39, and
     * clears flag 37. Either way the popup is marked as not shown.
     */
    public final void loadHW(boolean show) {
        if (show) {
            // Pref 1924 is the same switch that showHWPopupWindow reads to choose the hand view's
            // own popup.
            boolean isNight = ImeState.prefs.getBoolean(1924);
            handView = new HandWritingView(getContext(), isNight);
            handEventHandler = handView.getEventHandler();

            composeView = new HWComposeView(this);
            handCompose = new HandCompose(ImeState.imeService.mainView);
        } else {
            if (handView != null) {
                handView.clean();
                handView = null;
            }
            handEventHandler = null;
            if ((handCompose != null) &&
                    ImeState.featureFlags[39]) {
                handCompose.clear();
            }
            ImeState.featureFlags[37] = false;
        }
        hwPopupShown = false;
    }

    /**
     * Handwriting applies only when the key state is not locked, held or pressed, its trait is
     * nonzero and ImeState.isKeyboardShown is false.
     */
    public final void setHWStat() {
        if (!keyState.isLocked && keyState.keyTrait != 0 &&
                !keyState.isHeld && !keyState.isPressed &&
                !ImeState.isKeyboardShown) {

            // The views and icon set load once; hwLoaded guards against loading them again.
            if (!hostState.hwLoaded) {
                hostState.hwLoaded = true;
                loadHW(true);
                ImeState.menuIcons = getResources().getStringArray(R.array.FHchar);
            }

            // Key type 36 uses the full label set.
            if (keyState.keyType == 36) {
                ImeState.menuLabels = getResources().getStringArray(R.array.BDcharFull);
            } else {
                ImeState.menuLabels = getResources().getStringArray(R.array.BDchar);
            }

            // Queues the popup for the next draw through hwPending.
            resetHW(true);

            // Traits of 3 and up enable handwriting when both the setting and the host allow it,
            // and flag 1 then makes the view ignore touches. Lower traits disable handwriting and
            // keep the view touchable.
            if (keyState.keyTrait >= 3) {
                hostState.hwEnabled = ImeSettings.hwSupported & hostState.hwAllowed;

                if (ImeState.featureFlags[1]) {
                    handView.setTouchable(false);
                } else {
                    handView.setTouchable(true);
                }
            } else {
                hostState.hwEnabled = false;
                handView.setTouchable(true);
            }
        } else {
            // Outside handwriting the enable bit still follows the settings, and a loaded view's
            // popup is reset to hidden.
            hostState.hwEnabled = ImeSettings.hwSupported & hostState.hwAllowed;
            if (hostState.hwLoaded) {
                resetHW(false);
            }
        }
    }

    public final void setListItems(String[] items) {
        if (currentMap != null) {
            currentMap.setListItems(items);
        }
    }

    /**
     * Queues a slide in the given direction and records the current map's type as the outgoing
     * map; with no map, nothing is queued. The next loadMapByIdx runs reset(), which starts the
     * slide.
     */
    public final void startKeymapAni(int type) {
        if (currentMap == null) {
            pendingAni = 0;
        } else {
            pendingAni = (byte) type;
            keymapIdx = currentMap.type;
        }
    }

    public final void resizeHandView() {
        if (handView != null)
        {
            handView.resize();
        }
    }

    public final void clearListSelection() {
        if ((currentMap != null) &&
                (currentMap.candidateList != null)) {
            currentMap.candidateList.clearSelection();
            currentMap.candidateList.clearPendingSelection();
        }
    }

    /**
     * If the keymap popup is already showing, the request is left on it through hwPopupPending.
     * Otherwise, when prefs exist and pref 1924 is off, the keymap popup is shown with handler 8
     * and a PopupDismisser is posted 31 ms later. In every other case the hand view shows its own
     * popup for the current key trait.
     */
    public final void showHWPopupWindow() {
        if (ImeState.keymapPopup != null &&
                ImeState.keymapPopup.isShowing()) {
            ImeState.keymapPopup.hwPopupPending = true;
        } else if (ImeState.prefs != null &&
                !ImeState.prefs.getBoolean(1924)) {
            ImeState.keymapPopup
                    .setPopupHandler((byte) 8);
            ImeState.keymapPopup.show(this);
            postDelayed(new PopupDismisser(this),
                    31L);
        } else {
            handView.showPopWin(keyState.keyTrait, true);
        }
    }

    /**
     * Resets the hand view's popup to the given visibility and records it as pending, so true
     * makes the next static onDraw call showHWPopupWindow.
     */
    public final void resetHW(boolean visible) {
        if (handView != null) {
            handView.resetPopWin(visible);
        }
        hwPopupShown = false;
        hwPending = visible;
    }

    /**
     * Redraws only when the host is unlocked and bit 0 of its flags is clear; media playback runs
     * on every call.
     */
    public final void update() {
        if (!hostState.locked &&
                ((hostState.flags == 0) ||
                        ((hostState.flags & 1) == 0))) {
            invalidate();
        }
        playMedia();
    }

    /**
     * Hover flags 0 to 2 mark the resize zones, and only layout modes 1 and 2 clear them here.
     */
    public final void resetKeys() {
        if (currentMap != null) {
            currentMap.resetKeys();
        }
        if (ImeState.layoutMode == 1 ||
                ImeState.layoutMode == 2) {
            hoverFlags[0] = false;
            hoverFlags[1] = false;
            hoverFlags[2] = false;
        }
    }

    /**
     * Dropping the cached map makes loadMapByIdx build a new one on next use; currentMap is not
     * cleared here.
     */
    public final void closeKeyMap(byte idx) {
        if (keymaps[idx] != null) {
            keymaps[idx].clean();
            keymaps[idx] = null;
        }
    }

    public final byte getScreenType() {
        return currentMap != null ? currentMap.keymapConfig.screenType : (byte) 0;
    }

    /** Layout type of the current map; 0 is the default layout (ImeState.keyboardView). */
    public final int getLayoutMode() {
        return currentMap != null && currentMap.keymapConfig != null
                ? currentMap.keymapConfig.layoutType : 0;
    }

    public final KeyState2 getStat() {
        return keyState;
    }

    /**
     * The key code picks the map type, which is recorded on hostState as both the keymap index and
     * the statistics category.
     */
    public final void loadSoftMap(boolean show) {
        byte keyCode = keyState.getKeyCode(false);
        hostState.keymapIndex = keyCode;
        // the input statistics count keys per keyboard category, the map type
        hostState.keyCategory = keyCode;
        // With a skin applied, flag 14 set and key code 32, the themed type 15 replaces the key
        // code.
        byte type = (ImeState.isSkinApplied && ImeState.featureFlags[14]
                && (keyState.keyCode == 32))
                ? (byte) 15 : keyCode;
        loadMapByIdx(type, show);
        KeyStateTracker.onKeyType(keyState.keyType);
    }

    /**
     * Types 1, 2, 4, 5 and 10 get popup maps, 11 and 15 themed maps, 12 and 13 symbol maps, and
     * all others plain maps. With show, isDefaultLayout is set from layout type 0 and the key
     * state is applied before the switch.
     */
    public final void loadMapByIdx(byte type, boolean show) {
        if (keymaps[type] == null) {
            switch (type) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 10:
                    keymaps[type] = new PopupKeyMap(type);
                    break;

                case 11:
                case 15:
                    keymaps[type] = new ThemeKeyMap(type);
                    break;

                case 12:
                case 13:
                    keymaps[type] = new SymbolKeyMap(type);
                    break;

                default:
                    keymaps[type] = new KeyMap(type);
            }
        }

        if (show) {
            ImeState.isDefaultLayout = keymaps[type].keymapConfig.layoutType == 0;
            keyState.applyState(imeCore);
        }

        setFirstLoad(true);

        // Assigned before refreshKeymap, which reads currentMap throughout.
        currentMap = keymaps[type];
        refreshKeymap();
    }

    /**
     * Gives the hold timer the pressed key; returns null without a map or when pressedIndex is not
     * above 0.
     */
    @Override
    protected final KeyInfo2 getHoldKey() {
        return (currentMap != null && currentMap.pressedIndex > 0) ?
                currentMap.keys[currentMap.pressedIndex] : null;
    }

    /**
     * Always aborts: clears the map's touch state and the shared tracker, then returns true.
     */
    @Override
    protected final boolean cantGoon(int eventx, int eventy) {
        if (currentMap != null) {
            currentMap.clearAll();
            KeyMap.touchTracker.reset();
        }
        return true;
    }

    /**
     * Draws only in uiMode 1 with a map. With no slide running, it draws the map in place, then
     * the candidates, pending actions and any queued handwriting popup. During a slide it paints
     * the outgoing and incoming maps into adjacent clips. Both paths finish with the mini control,
     * input flush, dialog timer and default-skin popup.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        if (ImeState.uiMode == 1 &&
                currentMap != null) {
            if (animDir == 0) {
                if (hostState.mode == 1) {
                    // In list mode the scroll bar sticks when the list needs it, which also ends
                    // the first-load state.
                    if (isListNeedStick()) {
                        setFirstLoad(false);
                        setNeedStickScrollBar(true);                    }
                    else {
                        setNeedStickScrollBar(false);
                    }
                }

                currentMap.draw(canvas, paint, 0);
                // Cleared before drawCandidates, which sets it again only if the bar is actually
                // drawn.
                candidateVisible = false;
                drawCandidates(canvas);

                if (hostState.mode == 1) {
                    // While the list scrolls or changes page, frames are reposted every 15 ms;
                    // once it settles, host flag 3 is cleared.
                    if (needScroll() || needScrollBack() || needPageChange()) {
                        postInvalidateDelayed(15L);
                    }
                    else {
                        if (needStickScrollBar() ) {
                            setFirstLoad(false);
                        }
                        hostState.setFlag((byte) 3, false);
                   }
                }
                dispatchPendingAction();
                // The popup queued by resetHW(true) is shown once, from a drawn frame.
                if (hwPending && (handView != null)) {
                    hwPending = false;
                    hwPopupShown = true;
                    showHWPopupWindow();
                }

                if (!CandidateRenderer.needsLayout && candView != null) {
                    if (candView.isDailyCheckDue()) {
                        candView.setSlideActive(true);
                    }
                }
            } else {
                // Slide frame: the canvas is first cleared to opaque black, then the two maps are
                // clipped in.
                canvas.drawColor(0xFF000000);

                final long time = System.currentTimeMillis();
                int maxOffset = ImeState.keysRight - ImeState.keysLeft;
                int offset = maxOffset;

                // The offset grows linearly from 0 to the key area width. Example: keysLeft 0,
                // keysRight 1000, duration 500 ms and 250 ms elapsed give 250 * 1000 / 500 = 500.
                // Once elapsed time reaches the duration, the offset stays at full width, the
                // slide ends and the outgoing map is dropped.
                if (time - animStartTime >= animDuration) {
                    animDir = 0;
                    hostState.setFlag((byte) 2, false);
                    keymapIdx = -1;
                } else {
                    offset = (int) (time - animStartTime) *
                            maxOffset / animDuration;
                }

                // Every slide frame shortens the duration by 15, so later frames advance further
                // than elapsed time alone would give.
                animDuration -= 15;

                // draw the old keymap
                if (animDir < 0) {
                    // For a negative direction the outgoing map moves left: its clip runs from the
                    // left edge to keysLeft + maxOffset + offset.
                    offset = 0 - offset;
                    canvas.clipRect(ImeState.keysLeft, 0,
                            ImeState.keysLeft + offset +
                                    maxOffset, ImeState.keymapHeight, Region.Op.REPLACE);              
                    } else {
                    // Positive direction: the outgoing map keeps its right part, from keysLeft +
                    // offset to keysRight, drawn shifted right by offset; with offset 500 the clip
                    // is 500 to 1000.
                    canvas.clipRect(ImeState.keysLeft + offset, 0,
                            ImeState.keysRight,
                            ImeState.keymapHeight, Region.Op.REPLACE);
                }

                // keymapIdx is -1 after the last frame, so only the new map is drawn then.
                if (animDir != 0 && keymapIdx >= 0) {
                    keymaps[keymapIdx].draw(canvas, paint, offset);
                }

                // draw the dest keymap
                if (animDir < 0) {
                    // Negative direction: with offset -500 and width 1000, the incoming map is
                    // drawn at +500 in a clip from 500 to keysRight.
                    offset += maxOffset;
                    canvas.clipRect(ImeState.keysLeft +
                            offset, 0, ImeState.keysRight,
                            ImeState.keymapHeight, Region.Op.REPLACE);
                } else {
                    // Positive direction: the incoming map is drawn at offset - maxOffset, which
                    // is -500 in the example, clipped from keysLeft to keysLeft + 500. On the
                    // final frame both directions reach offset 0, the map's rest position.
                    offset -= maxOffset;
                    canvas.clipRect(ImeState.keysLeft,
                            0, ImeState.keysLeft + offset +
                                    maxOffset, ImeState.keymapHeight, Region.Op.REPLACE);               
                    }

                currentMap.draw(canvas, paint, offset);

                // draw the background on both sides outside the keyboard area
                if (ImeState.layoutMode > 0) {
                    // REPLACE followed by UNION gives a clip made of the two side strips, so the
                    // background bitmap paints only outside the keys.
                    canvas.clipRect(0, 0, ImeState.keysLeft,
                            ImeState.keymapHeight, Region.Op.REPLACE);
                    canvas.clipRect(ImeState.keysRight, 0,
                            ImeState.keyboardViewWidth, ImeState.keymapHeight, Region.Op.UNION);
                    canvas.drawBitmap(BitmapLoader.background,
                            0, 0 - ImeState.keyboardWidth, null);
                }

                drawCandidates(canvas);

                imeCore.update();
            }

            if (!keyState.isHeldOrLocked()) {
                if (ImeState.layoutMode > 0) {
                    drawMiniCtrl(canvas, paint, ImeState.keymapHeight, true);
                }
            }

            // Mask 0x12 selects bits 1 and 4; input is flushed when bit 1 is set and bit 4 is
            // clear.
            if ((hostState.flags & 0x12) == 2) {
                imeCore.flushInput();
            }

            if (ImeState.hasPendingDialog) {
                imeCore.tickTimer();
            }
            // A type 7 popup waiting on the default skin is shown once; clearing isSkinDefault
            // stops later frames from showing it again.
            if (ImeState.isSkinDefault &&
                ImeState.keymapPopup.isShowing() == false &&
                ImeState.keymapPopup.isShown() == false &&
                ImeState.keymapPopup.getType() == 7)
            {
                ImeState.isSkinDefault = false;
                ImeState.keymapPopup.show(this);
            }
        }
    }

    /**
     * The height is keymapHeight in mode 2, the map's keyboard height otherwise, and 0 outside uiMode
     * 1 or without a map. Storing it in keyboardViewHeight gates touch handling and the pinyin mask: a
     * value of 0 disables both.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int virtualHeight = 0;
        if (ImeState.uiMode == 1) {
            if (hostState.mode == 2) {
                virtualHeight = ImeState.keymapHeight;
            } else if (currentMap != null &&
                    currentMap.keymapConfig != null) {
                virtualHeight = currentMap.keymapConfig.keyboardRect.height();
            }
        }

        ImeState.keyboardViewHeight = (short) virtualHeight;
        setMeasuredDimension(ImeState.keyboardViewWidth, virtualHeight);

        // Under flag 4, a held or locked state or a layoutMode above 0 refreshes density and
        // reapplies the mask for the current composing text.
        if (ImeState.featureFlags[4]) {
            if (keyState.isHeldOrLocked() || ImeState.layoutMode > 0) {
                imeCore.refreshDensity();
                adjustPyMask(imeCore.composingText);
            }
        }
    }

    /**
     * Does nothing until the view has height and the current map enables the mask. Null or empty
     * text clears the shared mask and redraws when the key trait is 3 or more; any other text
     * shows the mask for that text.
     */
    public final void adjustPyMask(String text) {
        if ((ImeState.keyboardViewHeight > 0) &&
                (currentMap != null) &&
                currentMap.pyMaskEnabled) {
            if (text == null || (text.length() == 0)) {
                KeyMap.clearPyMask();

                if ((keyState != null) &&
                        (keyState.keyTrait >= 3)) {
                    update();
                }
            } else {
                KeyMap.showPyMask(text);
            }
        }
    }

    @Override
    protected final void onRelease() {
        // Only the current reference is dropped; cached maps stay in keymaps.
        currentMap = null;
    }

    /**
     * Replays a down at the last recorded point of the current pointer and then updates the core;
     * nothing happens if there is no history point.
     */
    public final void reclick() {
        Point point = touch.historyAt(touch.pointerNumber);
        if (point != null) {
            dispatchTouch(0, point.x, point.y, 0);
            imeCore.update();
        }
    }

    /**
     * Returns false outside uiMode 1 and consumes every other event. Held or locked states and a
     * zero measured height swallow touches without acting on them. Routing order is input bar,
     * then candidate bar, then map and resize zones, and a touch the candidate bar handles never
     * reaches the map.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (ImeState.uiMode != 1) {
            return false;
        }

        if (keyState.isHeldOrLocked() || ImeState.keyboardViewHeight <= 0) {
            return true;
        }

        // Pointer numbers start at 1, and the current pointer's position drives all routing below.
        int x = touch.pointerAt(touch.pointerNumber).x;
        int y = touch.pointerAt(touch.pointerNumber).y;
        int what = touch.action;
        // The map receives the pointer id and end state before any of its handlers run.
        currentMap.touchEnded = touch.touchEnded;
        currentMap.pointerId = touch.pointerNumber;

        // While the input bar is shown it takes every touch from the first pointer. Release closes
        // it, resets keys and sends the map an up at (-1, -1); other actions move the hint lock to
        // x.
        if (hostState.barVisible) {
            if (touch.pointerNumber > 1) {
                return true;
            }

            switch (what) {
                case MotionEvent.ACTION_UP:
                    imeCore.updateInputBar(null, true, false);
                    resetKeys();
                    dispatchTouch(MotionEvent.ACTION_UP, -1, -1, 0);
                    break;

                default:
                    imeCore.lockHintCell(x);
                    break;
            }
            invalidate();
            return true;
        }

        // A resize zone is active only with a positive stroke width and a hover flag set; while it
        // is active, neither the candidate bar nor the map gets the touch.
        boolean inResizeZone = (ImeState.hwStrokeWidth > 0) &&
                (hoverFlags != null) &&
                (hoverFlags[0] || hoverFlags[1] || hoverFlags[2]);
        boolean processed = false;

        if (!inResizeZone && candidateVisible && !currentMap.gestureMode &&
                !currentMap.isBusy()) {
            // An 8 by 8 box extending right of and above the touch is tested against the bar.
            // Rect.intersects is strict, so with the bar's bottom at 100, y = 107 hits (box 99 to
            // 107) but y = 108 does not.
            Rect rRect = new Rect(x, y - 8, x + 8, y);
            if (Rect.intersects(candView.barRect, rRect))
            {
                if (touch.pointerNumber > 1) {
                    return true;
                }

                switch (what) {
                    case MotionEvent.ACTION_DOWN:
                        // Until a down lands on the bar, releases there cancel the bar's state and
                        // moves are ignored.
                        ImeState.isFirstLaunch = false;
                        if ((processed = candView.onTouchDown(x, y)) == true) {
                            startMedia(-1);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (ImeState.isFirstLaunch) {
                            candView.resetState(false, false);
                            processed = false;
                        } else if ((processed = candView.onTouchUp(x, y)) == true) {
                            resetKeys();
                        }
                        break;

                    default:
                        if (!ImeState.isFirstLaunch) {
                            int lastX = touch.historyAt(touch.pointerNumber).x;
                            processed = candView.onTouchMove(x, y, lastX);
                        } else {
                            processed = false;
                        }
                }
                // Any theme index other than 0 counts the touch as handled.
                processed = (ImeState.themeIndex != 0) || processed;
            } else {
                // Touches off the bar cancel its tracking, and the touch counts as handled only
                // while the host is playing.
                candView.onTouchUp(-1, -1);
                processed = hostState.isPlaying();
            }
        }

        if (processed) {
            // A handled touch clears the handwriting popup state if that popup was shown, and
            // resets the shared tracker so the map sees no partial gesture.
            if (hwPopupShown) {
                handView.popupShown = false;
                ImeState.featureFlags[8] = false;
            }

            KeyMap.touchTracker.reset();
        } else {
            // Beyond two pointers the map is not driven.
            if (touch.pointerNumber > 2) {
                return true;
            }

            if (!inResizeZone) {
                if (what == MotionEvent.ACTION_MOVE) {
                    // Moves go to each pointer from 1 up to the smaller of the pointer and history
                    // counts, setting pointerId each time; the MotionEvent's history size is
                    // passed as the count.
                    for (int i = 1; i <= Math.min(touch.pointerSize, touch.historySize); ++i) {
                        currentMap.pointerId = i;
                        x = touch.pointerAt(i).x;
                        y = touch.pointerAt(i).y;
                        dispatchTouch(what, x, y, event.getHistorySize());
                    }
                } else {
                    dispatchTouch(what, x, y, 0);
                }
            }

            if (ImeState.layoutMode > 0) {
                // Resize zones react only to one pointer with no key pending. On release, zone 0
                // flips the sign flag, zone 1 grows and zone 2 shrinks. Any other action re-tests
                // the zones, whose tops and bottoms are measured up from keymapHeight; the tests are
                // strict, so edges miss, and only the first matching zone is set.
                if (hoverFlags[3] &&
                        touch.pointerNumber == 1 && !currentMap.hasPending()) {
                    switch (what) {
                        case MotionEvent.ACTION_UP:
                            if (hoverFlags[0]) {
                                adjustSoftSize(0);
                            } else if (hoverFlags[1]) {
                                adjustSoftSize(1);
                            } else if (hoverFlags[2]) {
                                adjustSoftSize(-1);
                            }

                            hoverFlags[0] = false;
                            hoverFlags[1] = false;
                            hoverFlags[2] = false;
                            break;

                        default:
                            hoverFlags[0] = false;
                            hoverFlags[1] = false;
                            hoverFlags[2] = false;
                            Rect rRect = new Rect();
                            for (int i = 0; i < 3; ++i) {
                                rRect.left = hoverRects[i].left;
                                rRect.right = hoverRects[i].right;
                                // Example: keymapHeight 500 with a stored top of 60 and bottom of
                                // 20 gives a zone from y 440 to 480.
                                rRect.top = ImeState.keymapHeight -
                                        hoverRects[i].top;
                                rRect.bottom = ImeState.keymapHeight -
                                        hoverRects[i].bottom;
                                if (x > rRect.left && x < rRect.right &&
                                        y > rRect.top && y < rRect.bottom) {
                                    hoverFlags[i] = true;
                                    break;
                                }
                            }
                            break;
                    }
                } else {
                    hoverFlags[0] = false;
                    hoverFlags[1] = false;
                    hoverFlags[2] = false;
                }
            }
        }

        // touchPhase and touchStep restart when the gesture ends, whichever path handled it.
        if (touch.touchEnded) {
            touchPhase = 0;
            touchStep = 0;
        }

        imeCore.update();

        return true;
    }
}
