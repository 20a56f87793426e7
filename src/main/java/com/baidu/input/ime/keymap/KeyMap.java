package com.baidu.input.ime.keymap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.BitmapLoader;
import com.baidu.CandidateStyle;
import com.baidu.ImeItem;
import com.baidu.KeyInfo2;
import com.baidu.input.ime.CandidateList;
import com.baidu.input.ime.CandidateManager;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.KeyState;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One keyboard layout of the skin: its keys, its list and candidate areas, and the touch handling
 * that turns a press and release on a key into that key's code in the handler's current key.
 * Subclasses hook into showing, drawing and tapping.
 */
public class KeyMap {
    /** The map shown last. */
    public static KeyMap current;
    public static final TouchTracker touchTracker = new TouchTracker();
    /** Set when the pinyin mask changed the key labels. */
    public static boolean needsRelayout;
    /** The key a release produces: the handler's current key. */
    static KeyState touchEvent;
    /** The key held down: the handler's previous key, whose hint and multi-tap cycle it shows. */
    static KeyState pressEvent;

    /** Keymap type: the slot in SoftKeyboardView (12 and 13 are symbol maps). */
    public final byte type;
    /** Hint mode of the map, 0 to 4. */
    public byte mode;
    public Config keymapConfig;
    /** Keys numbered from 1 to keymapConfig.keymapCount. */
    public KeyInfo2[] keys;
    public byte pressedIndex;
    public CandidateList candidateList;
    public CandidateRenderer renderer;
    public CandidateManager core;
    public String[] listItems;
    public String[] listItemsCopy;
    /** No key is held: feedback and hold timers get no key. */
    public boolean gestureMode;
    public boolean listMode;
    public boolean layoutReady;
    public boolean touchEnded;
    public int pointerId;
    /** The panel item opened from this map (label by fn 1/7, text by fn 9). */
    public ImeItem currentItem;
    public String titleText;
    /** Hint x and height offset used when ImeConfig.useSettingsSection is set. */
    public int sectionStart;
    public int sectionLength;
    public int resetFlag;
    public int touchMode;
    public int loaderIndex;
    public boolean pyMaskEnabled;
    /** Pinyin mask: 1 at c - 'a' for a key c that cannot follow the typed pinyin. */
    public byte[] maskedKeys;
    public boolean maskDirty;
    public int themeColor;
    /** What the keys stand for (refreshPyMask): the keys of finals; per key, its initials as ",b,". */
    private String finalKeys;
    private String[] initials;

    /** Layout constants of a map, read from the skin. */
    public static final class Config {
        public byte screenType;
        public int layoutType;
        public Rect keyboardRect;
        public int keymapCount;
        /** rows, columns of the candidate grid */
        public int[] gridSize;
        public int normalStyleKey;
        public int bottomBorderKey;
        public int leftBorderKey;
        public int textStyleKey;
    }

    /** State of the finger across the maps. */
    public static final class TouchTracker {
        public boolean moving;
        boolean pressed;

        public final void reset() {
            moving = false;
            pressed = false;
        }
    }

    public KeyMap() {
        this((byte) 0);
    }

    /** Reads the map's layout at once: SoftKeyboardView reads its constants before init. */
    public KeyMap(byte type) {
        this.type = type;
        reloadSkin();
    }

    /** Binds the map to the service and shows it; the layout is read from the skin once. */
    public final void init() {
        current = this;
        ImeService ime = ImeState.imeService;
        touchEvent = ime.keyHandler.currentKey;
        pressEvent = ime.keyHandler.prevKey;
        core = ImeService.candidateManager;
        if (ime.candidateBarView != null) {
            renderer = ime.candidateBarView.renderer;
            BitmapLoader loader = BitmapLoader.loaders[loaderIndex];
            if (loader != null && loader.candidateState != null) {
                renderer.setCandidateState(loader.candidateState);
                renderer.init();
                renderer.updateSlideColors();
                // init empties the bar; the words in use show again, as after the reload that closes a panel
                ime.candidateBarView.setStrings();
            }
        }
        if (keys == null) {
            reloadSkin();
        }
        prepare();
        onShow();
    }

    /** Reads keys, constants and the list style of this type from the skin in loaderIndex. */
    public final void reloadSkin() {
        BitmapLoader loader = BitmapLoader.loaders[loaderIndex];
        if (loader != null && loader.configs != null) {
            keymapConfig = loader.configs[type];
            keys = loader.keys[type];
            currentItem = loader.items[type];
            if (loader.lists[type] != null) {
                candidateList = new CandidateList();
                candidateList.setStyle(loader.lists[type]);
            }
        }
        pyMaskEnabled = ImeSettings.pyMask;
    }

    public final void clean() {
        keys = null;
        keymapConfig = null;
        candidateList = null;
        layoutReady = false;
        pressedIndex = 0;
        if (current == this) {
            current = null;
        }
    }

    /**
     * Shows the items in the map's list; null shows the map's own list again (listItemsCopy, the
     * keys of a URL or password field that SoftKeyboardView gives it).
     */
    public final void setListItems(String[] items) {
        listItems = items != null ? items : listItemsCopy;
        if (candidateList != null) {
            candidateList.updateLabels(listItems, false);
        }
    }

    /** Index of the first key whose code (KeyInfo2.code) is code, or -1; codeIndex is not read. */
    public final int indexOf(byte codeIndex, int code) {
        if (keys != null) {
            for (int i = 1; i < keys.length; i++) {
                if (keys[i] != null && keys[i].code == code) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Index of the key containing the point, or 0. */
    private final byte keyAt(int x, int y) {
        if (keys != null) {
            for (int i = 1; i < keys.length; i++) {
                if (keys[i] != null && keys[i].rect != null && keys[i].rect.contains(x, y)) {
                    return (byte) i;
                }
            }
        }
        return 0;
    }

    /**
     * The key under the finger becomes the pressed key: its code, its index (ImeKeyHandler reads
     * kind as the key number), its characters as text and the first of them as cursor (the stroke
     * that a stroke key gives the engine). A key of several letters stands for all of them (9-key
     * input, committed) unless the map cycles through them (KeyState2.isShifted).
     */
    private void press(byte index) {
        pressedIndex = index;
        pressEvent.reset();
        if (index > 0) {
            KeyInfo2 key = keys[index];
            pressEvent.code = key.code;
            pressEvent.kind = index;
            if (key.codes != null) {
                pressEvent.text = new String(key.codes, 0, key.codes.length);
                pressEvent.cursor = key.codes[0];
                pressEvent.committed = key.codeLength > 1 && key.codeLength <= 0xFFFF
                        && !ImeState.imeService.keyboardState.isShifted;
            }
        }
    }

    public final void onTouchDown(int x, int y) {
        touchTracker.pressed = true;
        press(keyAt(x, y));
    }

    /** A slide onto another key presses that one; on the same key the press is already shown. */
    public final void onTouchMove(int x, int y, int history) {
        touchTracker.moving = true;
        byte index = keyAt(x, y);
        if (index != pressedIndex) {
            press(index);
        } else {
            pressEvent.visible = true;
        }
    }

    /**
     * A release inside the map's own area taps it; one on the pressed key types the pressed key as
     * the press left it (a multi-tap cycle puts the character it reached in its code), with the
     * map's hint mode; a multi-tap key keeps the press's mode 2, in which the handler composes it.
     */
    public final void onTouchUp(int x, int y) {
        if (touchTracker.pressed) {
            if (isInside(x, y)) {
                onTap(x, y);
            } else {
                byte index = keyAt(x, y);
                if (index > 0 && index == pressedIndex) {
                    touchEvent.copyFrom(pressEvent);
                    if (!ImeState.imeService.keyboardState.isShifted) {
                        touchEvent.mode = mode;
                    }
                }
            }
        }
        touchTracker.reset();
        pressedIndex = 0;
        pressEvent.reset();
    }

    public final void draw(Canvas canvas, Paint paint, int offset) {
        canvas.save();
        canvas.translate(offset, 0);
        drawKeys(canvas, paint);
        onDraw(canvas, offset);
        canvas.restore();
    }

    /** Draws the key backgrounds and labels with the skin's styles. */
    private final void drawKeys(Canvas canvas, Paint paint) {
        if (keys == null || BitmapLoader.skinTable == null) {
            return;
        }
        CandidateStyle face = BitmapLoader.skinTable.getEntry(keymapConfig.normalStyleKey);
        CandidateStyle label = BitmapLoader.skinTable.getEntry(keymapConfig.textStyleKey);
        // A theme's picture lies under its keys, which it draws in its colours.
        if (BitmapLoader.background != null) {
            canvas.drawBitmap(BitmapLoader.background, 0, 0, null);
        }
        boolean themed = BitmapLoader.skinType > 1 && BitmapLoader.theme.hasFeature(3145728);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 1; i < keys.length; i++) {
            KeyInfo2 key = keys[i];
            if (key == null || key.rect == null) {
                continue;
            }
            boolean pressed = i == pressedIndex;
            if (themed) {
                BitmapLoader.drawThemedButton(canvas, paint, key.rect, face, pressed);
            } else if (face != null) {
                face.drawWithMode(canvas, paint, key.rect, pressed, (byte) 2);
            }
            if (label != null && key.label != null) {
                boolean masked = pyMaskEnabled && maskedKeys != null && key.code >= 'a' && key.code <= 'z'
                        && maskedKeys[key.code - 'a'] != 0;
                paint.setColor(masked ? themeColor
                        : themed ? (pressed ? BitmapLoader.theme.pressedColor : BitmapLoader.theme.normalColor)
                        : pressed ? label.pressedFillColor : label.normalFillColor);
                paint.setTextSize(label.width);
                // A label wider than its key, as on the narrowed keyboard, is drawn smaller to fit.
                float wide = paint.measureText(key.label);
                if (wide > key.rect.width() * 7 / 8) {
                    paint.setTextSize(label.width * (key.rect.width() * 7 / 8) / wide);
                }
                paint.setAntiAlias(label.layoutFlag == 1);
                canvas.drawText(key.label, key.rect.exactCenterX(),
                        key.rect.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }

    public final boolean contains(int x, int y) {
        return keymapConfig != null && keymapConfig.keyboardRect != null
                && keymapConfig.keyboardRect.contains(x, y);
    }

    public final void resetKeys() {
        pressedIndex = 0;
        touchTracker.reset();
    }

    public final void clearAll() {
        resetKeys();
        touchEnded = false;
        if (candidateList != null) {
            candidateList.reset();
        }
    }

    /** A finger is sliding over the map. */
    public final boolean isBusy() {
        return touchTracker.moving;
    }

    /** A key is pressed and not yet released. */
    public final boolean hasPending() {
        return pressedIndex > 0;
    }

    /** Clears the pinyin mask so every key shows again. */
    public static final void clearPyMask() {
        KeyMap map = current;
        if (map != null && map.maskedKeys != null) {
            Arrays.fill(map.maskedKeys, (byte) 0);
            map.maskDirty = false;
            needsRelayout = true;
        }
    }

    /**
     * Dims the keys that cannot follow the typed pinyin: while the syllable being typed (the letters at
     * the end of text) is only an initial, the keys that stand for no final, but for one that goes on
     * with the initial (z, c or s and h).
     */
    public static final void showPyMask(String text) {
        KeyMap map = current;
        if (map == null || map.maskedKeys == null) {
            return;
        }
        if (map.finalKeys == null) {
            map.refreshPyMask();
        }
        int start = text.length();
        while (start > 0 && text.charAt(start - 1) >= 'a' && text.charAt(start - 1) <= 'z') {
            start--;
        }
        String syllable = text.substring(start);
        boolean initialOnly = syllable.length() > 0 && map.initials[syllable.charAt(0) - 'a'].contains("," + syllable + ",");
        for (char c = 'a'; c <= 'z'; c++) {
            boolean masked = initialOnly && map.finalKeys.indexOf(c) < 0
                    && !map.initials[syllable.charAt(0) - 'a'].contains("," + syllable + c + ",");
            map.maskedKeys[c - 'a'] = (byte) (masked ? 1 : 0);
        }
        map.maskDirty = true;
        needsRelayout = true;
    }

    /** Reads again from the engine, after a change of the double pinyin setting, what each key stands for. */
    protected final void refreshPyMask() {
        byte[] buf = new byte[128];
        StringBuilder finals = new StringBuilder();
        initials = new String[26];
        for (char c = 'a'; c <= 'z'; c++) {
            int len = ImeState.engine.PlGetSPMapSheng((byte) c, buf);
            initials[c - 'a'] = "," + new String(buf, 0, len, StandardCharsets.US_ASCII) + ",";
            if (ImeState.engine.PlGetSPMapYun((byte) c, buf) > 0) {
                finals.append(c);
            }
        }
        finalKeys = finals.toString();
    }

    /** Sets themeColor from the theme's key colour (level 3), or 0 when no theme applies. */
    protected final void fillTheme(byte level) {
        themeColor = level == 3 && BitmapLoader.skinType > 1 ? BitmapLoader.theme.normalColor : 0;
    }

    /** Hook run by init before the map is shown. */
    protected void prepare() {
    }

    /** Hook run by init when the map is shown. */
    protected void onShow() {
    }

    /** Hook drawing the map's own area after the keys. */
    protected void onDraw(Canvas canvas, int offset) {
    }

    /** Whether the point lies in the map's own area (none in a plain map). */
    public boolean isInside(int x, int y) {
        return false;
    }

    /** Hook for a release inside the map's own area. */
    protected void onTap(int x, int y) {
    }

    /** Hook selecting the given item of the map's list. */
    public void setSelection(int position) {
    }
}
