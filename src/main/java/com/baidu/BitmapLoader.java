package com.baidu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.keymap.KeyMap;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The skin store: the active skin's level, theme colours, style table, images and sub
 * configuration, plus the loaders kept per slot (slot 16 holds the candidate panel's skin).
 */
public final class BitmapLoader {
    /** 0 is the default skin; above 1 the theme colours apply. */
    public static int skinType;
    public static Theme theme = new Theme();
    public static SkinTable skinTable;
    /** Drawn on the margins beside a narrowed keyboard. */
    public static Bitmap background;
    public static int panelColor;
    public static final BitmapLoader[] loaders = new BitmapLoader[17];
    /** The loader whose skin is in use. */
    public static BitmapLoader current;
    /** 0 when no theme download or change is in progress. */
    public static int status;
    public static final Cache cache = new Cache();
    private static Context context;
    /** Keyboard height preset in use, 0 to 8 (prefs 30 portrait, 31 landscape): 16 + n twentieths of the skin's height. */
    public static int heightIndex = 4;
    private static int iconHeight;

    public SubConfig subConfig;
    /** Constants and keys (numbered from 1) of the skin's keymaps, by keymap type (KeyMap.reloadSkin). */
    public KeyMap.Config[] configs;
    public KeyInfo2[][] keys;
    /** Layout of each keymap's candidate list, by keymap type. */
    public CandidateLayout[] lists;
    /** The panel each keymap opens (KeyMap.currentItem), by keymap type; null for none. */
    public ImeItem[] items;
    /** The skin's candidate bar (KeyMap.init hands it to the bar). */
    public CandidateState candidateState;
    /** The skin's icon page: icon n is its patch n + 1. */
    private NinePatchImage icons;
    private String iconPage;

    /** Colours and feature bits of the active theme. */
    public static final class Theme {
        public int flags;
        public int textColor;
        public int highlightColor;
        public int selectedTextColor;
        public int selectFillColor;
        public int selectStrokeColor;
        public int dividerColor;
        public int borderColor;
        public int firstTextColor;
        public int highlightTextColor;
        public int normalColor;
        public int pressedColor;
        public int selectedColor;

        public final boolean hasFeature(int mask) {
            return (flags & mask) != 0;
        }

        /**
         * The theme of a picture: every feature, drawn in white over a dark picture and in black
         * over a light one, with an accent for what is pressed or highlighted.
         */
        final void fill(Bitmap image) {
            panelColor = averageColor(image, new Rect(0, 0, image.getWidth(), image.getHeight()));
            boolean light = luminance(panelColor) >= 128;
            int text = light ? 0xFF000000 : 0xFFFFFFFF;
            int accent = light ? 0xFF0D47A1 : 0xFFFFD54F;
            flags = -1;
            textColor = firstTextColor = selectedTextColor = normalColor = text;
            highlightColor = highlightTextColor = pressedColor = accent;
            borderColor = selectedColor = dividerColor = selectStrokeColor = text & 0x80FFFFFF;
            selectFillColor = accent & 0x60FFFFFF;
        }
    }

    /** Theme images downloaded and waiting to be applied. */
    public static final class Cache {
        public final int count(boolean pending) {
            throw new UnsupportedOperationException("gap");
        }
    }

    public static final void setContext(Context context) {
        BitmapLoader.context = context;
        ConfigParser.setContext(context);
    }

    /** Skin image by id (0 flag, 1 more, 7 association, 8 prediction, 23 emoji strip, ...). */
    public static final Bitmap getBitmap(byte id) {
        NinePatchImage page = current != null ? current.icons : null;
        if (page == null || page.patches == null || id < 0 || id + 1 > page.patchCount
                || page.patches[id + 1] == null) {
            return null;
        }
        return page.patches[id + 1].bitmap;
    }

    /** The scroll-bar thumb, tinted with the given colour: the thumb image's shape drawn in it. */
    public static final NinePatch getNinePatch(int color) {
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.scrollbar);
        NinePatch patch = new NinePatch(thumb.extractAlpha(), thumb.getNinePatchChunk(), null);
        Paint paint = new Paint();
        paint.setColor(color);
        patch.setPaint(paint);
        return patch;
    }

    public static final byte getScrollbarWidth() {
        return (byte) BitmapFactory.decodeResource(context.getResources(), R.drawable.scrollbar).getWidth();
    }

    /** count keyboard heights in pixels, ascending: those of the presets from 0, the one in use being keymapHeight. */
    public static final int[] getHeights(int count) {
        int[] heights = new int[count];
        for (int i = 0; i < count; i++) {
            heights[i] = ImeState.keymapHeight * (16 + i) / (16 + heightIndex);
        }
        return heights;
    }

    /**
     * Runs a skin command from a "Z+" key or label: the keymap of the skin that it names becomes
     * map 0 of the keyboard's skin (key type 52), built afresh when next shown.
     */
    public static final void handleCommand(String command) {
        loaders[0].new Parser().load(ConfigParser.loadResource(
                ResourceStrings.resolveName(command, !ImeState.isSkinApplied), (byte) 2), true);
        ImeState.keyboardView.closeKeyMap((byte) 0);
    }

    /** Brightness 0-255 of a colour, weighted (2R + 5G + B) / 8 as ThemeKeyMap weighs it. */
    public static final int luminance(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        return ((r << 1) + g * 5 + b) >> 3;
    }

    /** Mean colour of the part of the bitmap inside rect; 0 when nothing of it is inside. */
    public static final int averageColor(Bitmap bitmap, Rect rect) {
        if (bitmap == null || rect == null) {
            return 0;
        }
        Rect area = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (!area.intersect(rect)) {
            return 0;
        }
        int w = area.width();
        int h = area.height();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, area.left, area.top, w, h);
        long a = 0, r = 0, g = 0, b = 0;
        for (int p : pixels) {
            a += (p >>> 24);
            r += (p >> 16) & 0xFF;
            g += (p >> 8) & 0xFF;
            b += p & 0xFF;
        }
        int n = pixels.length;
        return (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /**
     * Background of a bar region drawn in the theme's colours instead of the style's images: a
     * light wash of the normal colour over the theme's picture, a stronger one of the pressed
     * colour while pressed.
     */
    public static final void drawThemedBackground(Canvas canvas, Paint paint, Rect rect,
            boolean pressed, CandidateStyle style) {
        paint.setColor(pressed ? theme.pressedColor : theme.normalColor);
        paint.setAlpha(pressed ? 0x60 : 0x20);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        paint.setAlpha(255);
    }

    /** A button (or key) in the theme: its background, framed in the theme's border colour. */
    public static final void drawThemedButton(Canvas canvas, Paint paint, Rect rect,
            CandidateStyle style, boolean pressed) {
        drawThemedBackground(canvas, paint, rect, pressed, style);
        paint.setColor(theme.borderColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect.left, rect.top, rect.right - 1, rect.bottom - 1, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the theme's icon of the given key, centred in rect, with the paint's colour: the shape
     * of the skin image of the bar button with that key (its foreground style), when no icon is given.
     */
    public static final void drawThemedIcon(Canvas canvas, Paint paint, Rect rect, Bitmap icon,
            int key) {
        CandidateState.Layout layout = current != null && current.candidateState != null
                ? current.candidateState.layout : null;
        for (int i = 0; icon == null && layout != null && layout.buttons != null && i < layout.buttons.length; i++) {
            CandButton button = layout.buttons[i];
            CandidateStyle style = button != null && button.key == key ? skinTable.getEntry(button.fgStyleId) : null;
            ImageResource image = style != null ? skinTable.getPatch(style.normalImageId) : null;
            icon = image != null ? image.bitmap : null;
        }
        iconHeight = icon == null ? 0 : icon.getHeight();
        if (icon != null) {
            canvas.drawBitmap(icon.extractAlpha(), rect.centerX() - icon.getWidth() / 2,
                    rect.centerY() - iconHeight / 2, paint);
        }
    }

    /** Height of the theme's key icons: that of the icon drawn last. */
    public static final int iconHeight() {
        return iconHeight;
    }

    /** Badge image (64 left badge, 65 badge, 67 extra mark), an icon of the skin's icon page like the others. */
    public static final Bitmap getBadge(byte id) {
        return getBitmap(id);
    }

    /**
     * Copies the built-in skin from the assets into the installed skin folder, where the skin in
     * use is read while ImeState.isSkinApplied is false, then the files of the skin chosen on the
     * skin screen (SKT1, a folder of the skin folder on storage) over them; with none chosen, the
     * built-in skin is applied.
     */
    public static final void install(Context context) {
        String dir = ResourceStrings.resolveName("", false);
        new File(ResourceStrings.resolveName("", true)).mkdirs();
        try {
            for (String file : context.getAssets().list(dir.substring(0, dir.length() - 1))) {
                AssetUtil.writeFile(ResourceStrings.resolveName(file, true),
                        AssetUtil.readAsset(context, dir + file));
            }
        } catch (IOException e) {
        }
        String skin = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE).getString("SKT1", null);
        File[] files = skin == null ? null
                : new File(ResourceStrings.strings[8] + ResourceStrings.strings[11] + skin).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            AssetUtil.writeFile(ResourceStrings.resolveName(files[i].getName(), true),
                    AssetUtil.readFile(files[i].getPath(), false));
        }
        // The built-in skin, unchanged, is read from the assets; a chosen one from the installed folder.
        ImeState.isSkinApplied = files == null;
    }

    /**
     * Loads the skin of the given name (its keymaps and sub config, a section config) into this
     * loader's slot; apply makes it the skin in use, with the style table and its images.
     */
    public final void load(byte slot, String name, boolean apply) {
        if (apply) {
            int key = ImeState.isPortrait ? 30 : 31;
            heightIndex = ImeState.prefs.getInt(key);
            // Until one is chosen, the screen's default
            if (heightIndex < 0) {
                heightIndex = ImeState.prefs.indexForRatio((float) ImeState.displayHeight / ImeState.displayWidth);
                ImeState.prefs.setInt(key, heightIndex);
            }
            // which the settings' SOFTH shows, as that of the orientation in use
            SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + "_preferences",
                    Context.MODE_PRIVATE);
            if (settings.getInt("SOFTH", -1) != heightIndex) {
                settings.edit().putInt("SOFTH", heightIndex).commit();
            }
        }
        loaders[slot] = this;
        configs = new KeyMap.Config[16];
        keys = new KeyInfo2[16][];
        lists = new CandidateLayout[16];
        items = new ImeItem[16];
        candidateState = null;
        subConfig = new SubConfig();
        iconPage = null;
        new Parser().load(ConfigParser.loadResource(name, (byte) 2), true);
        subConfig.init();
        icons = null;
        if (iconPage != null) {
            icons = new NinePatchImage();
            icons.loadFromFile(iconPage);
        }
        if (apply) {
            current = this;
            skinType = subConfig.level;
            // A picture in the installed folder (the crop that the skin screen applied) makes the
            // skin a theme (level 2): the keyboard is drawn over it, in colours taken from it.
            byte[] picture = AssetUtil.readFile(ResourceStrings.resolveName(ResourceStrings.strings[29], true), false);
            Bitmap image = picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
            background = null;
            if (image != null) {
                int height = 0;
                for (KeyMap.Config config : configs) {
                    height = config != null && config.keyboardRect != null ? Math.max(height, config.keyboardRect.bottom) : height;
                }
                background = Bitmap.createScaledBitmap(image, ImeState.keyboardViewWidth, height, true);
                theme.fill(image);
                skinType = 2;
            }
            ImeState.skinManager = subConfig;
            skinTable = new SkinTable();
            skinTable.init();
            if (skinTable.entries != null) {
                skinTable.scaleEntries(ImeState.densityScale);
            }
            for (KeyMap.Config config : configs) {
                if (config != null) {
                    ImeState.keymapHeight = (short) config.keyboardRect.height();
                    break;
                }
            }
        }
    }

    /** Drops the keymaps; the sub config stays, as a reload of the loader in use copies it (SubConfig). */
    public final void clean() {
        configs = null;
        keys = null;
        lists = null;
        items = null;
    }

    /**
     * Reads a skin: [GLO] the sub config and the icon page, [CND] the candidate bar, [BTN n] its button n,
     * [MAP n] the constants of keymap type n, [KEY n] key n of the map above it, [LST n] the candidate list of keymap type n. Lengths are at density scale 1 and are scaled to the screen here.
     */
    private final class Parser extends ConfigParser {
        private int map;

        /** Heights and y are also scaled to the height preset. */
        private Rect readRect(int len) {
            int[] v = parseIntList(len, 4);
            float s = ImeState.densityScale;
            float h = s * (16 + heightIndex) / 20;
            return new Rect((int) (v[0] * s), (int) (v[1] * h), (int) (v[2] * s), (int) (v[3] * h));
        }

        /**
         * On the narrowed keyboard (ImeState.layoutMode above 0) the keys take |pref 68| percent of the
         * screen's width, at its right edge, or at its left one while pref 68 is negative; their extent is
         * ImeState.keysLeft to keysRight.
         */
        private Rect narrow(Rect key) {
            if (ImeState.layoutMode > 0) {
                int size = ImeState.prefs.getInt(68);
                int width = ImeState.keyboardViewWidth * Math.abs(size) / 100;
                int left = size < 0 ? 0 : ImeState.keyboardViewWidth - width;
                ImeState.keysLeft = (short) left;
                ImeState.keysRight = (short) (left + width);
                key.left = left + key.left * width / ImeState.keyboardViewWidth;
                key.right = left + key.right * width / ImeState.keyboardViewWidth;
            }
            return key;
        }

        @Override
        protected void onKey(int id) {
            if (id == 0x434E44) { // "CND"
                candidateState = new CandidateState();
                candidateState.layout = new CandidateState.Layout();
                candidateState.layout.config = new CandidateState.Config();
            } else if (id == 0x42544E && candidateState != null && candidateState.layout.regions != null
                    && sectionIndex < candidateState.layout.regions.length) { // "BTN"
                candidateState.layout.regions[sectionIndex] = new CandButton();
            } else if (id == 0x4C5354) { // "LST"
                lists[sectionIndex] = new CandidateLayout();
            } else if (id == 0x4D4150) { // "MAP"
                map = sectionIndex;
                configs[map] = new KeyMap.Config();
            } else if (id == 0x4B4559 && keys[map] != null && sectionIndex < keys[map].length) { // "KEY"
                keys[map][sectionIndex] = new KeyInfo2();
                keys[map][sectionIndex].codeLength = 0x10000;
            }
        }

        @Override
        protected void onEntry(int id, int code, int len) {
            if (id == 0x474C4F) { // "GLO"
                if (code == 11) { // icons: the name of the icon page
                    iconPage = new String(lineBuffer, 0, len, StandardCharsets.UTF_8);
                }
                subConfig.applyProperty(code, lineBuffer, len);
            } else if (id == 0x434E44) {
                CandidateState.Config config = candidateState.layout.config;
                switch (code) {
                    case 5: // rect
                        candidateState.bounds = readRect(len);
                        break;
                    case 10: // styles: text, background, first candidate's text, selection, separator,
                        // then the tabs' text, tab, border and selected tab
                        int[] ids = parseIntList(len, 9);
                        config.textStyleId = (short) ids[0];
                        config.backgroundStyleId = (short) ids[1];
                        config.firstTextStyleId = (short) ids[2];
                        config.selectedBgStyleId = (short) ids[3];
                        config.itemStyleId = (short) ids[4];
                        candidateState.layout.tabTextStyleId = (short) ids[5];
                        candidateState.layout.tabStyleId = (short) ids[6];
                        candidateState.layout.tabBorderStyleId = (short) ids[7];
                        candidateState.layout.activeTabStyleId = (short) ids[8];
                        break;
                    case 28: // count: the buttons, [BTN 1] to [BTN count]
                        config.regionCount = config.maxButtonId = (short) parseDecimal(len);
                        candidateState.layout.regions = new CandButton[config.regionCount + 1];
                        candidateState.layout.buttons = candidateState.layout.regions;
                        break;
                    case 16: // bar: width of the next-page arrow at the strip's right end
                        config.sidebarWidth = (int) (parseDecimal(len) * ImeState.densityScale);
                        break;
                    case 18: // barcell: room added beside each candidate
                        config.candPadding = (int) (parseDecimal(len) * ImeState.densityScale);
                        break;
                    case 12: // padding
                        Rect padding = readRect(len);
                        config.padding = new int[] {padding.left, padding.top, padding.right, padding.bottom};
                        break;
                    case 22: // gap between candidates
                        config.itemGap = (short) (parseDecimal(len) * ImeState.densityScale);
                        break;
                }
            } else if (id == 0x42544E && candidateState != null && candidateState.layout.regions != null
                    && sectionIndex < candidateState.layout.regions.length
                    && candidateState.layout.regions[sectionIndex] != null) {
                CandButton button = candidateState.layout.regions[sectionIndex];
                switch (code) {
                    case 7: // code: the key it presses
                        button.key = parseDecimal(len);
                        break;
                    case 13: // position: the bar's grid point (1..9) it is placed from
                        button.anchor = parseDecimal(len);
                        break;
                    case 5: // rect: offset from that point, width, height
                        Rect rect = readRect(len);
                        button.offset = new int[] {rect.left, rect.top};
                        button.size = new int[] {rect.right, rect.bottom};
                        break;
                    case 10: // styles: background, foreground
                        int[] ids = parseIntList(len, 2);
                        button.bgStyleId = (short) ids[0];
                        button.fgStyleId = (short) ids[1];
                        break;
                    case 32: // flag: when it shows (CandButton.isVisible)
                        button.visibility = (byte) parseDecimal(len);
                        break;
                }
            } else if (id == 0x4C5354) {
                CandidateLayout list = lists[sectionIndex];
                switch (code) {
                    case 28: // count: items a page
                        list.pageSize = parseDecimal(len);
                        break;
                    case 30: // size of an item
                        Rect size = readRect(len);
                        list.itemSize = new int[] {size.left, size.top};
                        break;
                    case 13: // position of the first item
                        Rect origin = readRect(len);
                        list.origin = new int[] {origin.left, origin.top};
                        break;
                    case 12: // padding
                        Rect padding = readRect(len);
                        list.padding = new int[] {padding.left, padding.top, padding.right, padding.bottom};
                        break;
                    case 10: // styles: highlight, background, label
                        int[] ids = parseIntList(len, 3);
                        list.highlightStyle = (short) ids[0];
                        list.backgroundStyle = ids[1];
                        list.labelStyle = ids[2];
                        break;
                }
            } else if (id == 0x4D4150) {
                KeyMap.Config config = configs[map];
                switch (code) {
                    case 5: // rect
                        config.keyboardRect = readRect(len);
                        break;
                    case 10: // styles: key face, bottom border, left border, key label
                        int[] ids = parseIntList(len, 4);
                        config.normalStyleKey = ids[0];
                        config.bottomBorderKey = ids[1];
                        config.leftBorderKey = ids[2];
                        config.textStyleKey = ids[3];
                        break;
                    case 28: // count
                        config.keymapCount = parseDecimal(len);
                        keys[map] = new KeyInfo2[config.keymapCount + 1];
                        break;
                    case 24: // grid: rows, columns of the candidate grid
                        config.gridSize = parseIntList(len, 2);
                        break;
                    case 23: // label: the panel's skin that function keys 1 and 7 open
                    case 9: // text: the locked panel's skin (function key 9)
                        if (items[map] == null) {
                            items[map] = new ImeItem();
                        }
                        String name = new String(lineBuffer, 0, len, StandardCharsets.UTF_8);
                        if (code == 23) {
                            items[map].label = name;
                        } else {
                            items[map].text = name;
                        }
                        break;
                }
            } else if (id == 0x4B4559 && keys[map] != null && sectionIndex < keys[map].length) {
                KeyInfo2 key = keys[map][sectionIndex];
                switch (code) {
                    case 5: // rect
                        key.rect = narrow(readRect(len));
                        break;
                    case 7: // code
                        key.code = parseDecimal(len);
                        break;
                    case 8: // chars
                        String chars = new String(lineBuffer, 0, len, StandardCharsets.UTF_8);
                        key.codes = new int[chars.length()];
                        for (int i = 0; i < key.codes.length; i++) {
                            key.codes[i] = chars.charAt(i);
                        }
                        // Only a character key cycles through its characters; those of a text,
                        // command or stroke key are its text, command or stroke.
                        key.codeLength = (key.code & 0xFF0000) == 0 ? key.codes.length : 0x10000;
                        if (key.label == null) {
                            key.label = chars;
                        }
                        break;
                    case 9: // text
                        key.label = new String(lineBuffer, 0, len, StandardCharsets.UTF_8);
                        break;
                }
            }
        }
    }
}
