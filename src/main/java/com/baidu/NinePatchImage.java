/*
 * Loads one skin image page, made of a text descriptor whose GLO and IMG sections define numbered
 * patches and a picture that is cut into those patches. loadFromFile and loadFromResource both
 * parse the descriptor with load. That call runs onKey and onEntry to fill the 1-based patches
 * array, after which the picture is decoded and splitPatches runs. splitPatches cuts out each
 * patch's window and wraps it in a NinePatch when the patch has a stretch rectangle. The static
 * ninePatchChunk, scratchBytes and nightPixels buffers are shared by all instances. The first two
 * are dropped after each load, while nightPixels is reused across pages and released by SkinTable.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;

import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ResourceStrings;

public final class NinePatchImage extends ConfigParser {
    /**
     * Highest patch number; patches has patchCount + 1 slots, and slot 0 is never filled.
     */
    public int patchCount = 0;
    private Bitmap bitmap;
    public String filename;
    
    private static final byte[] chunkSignature = new byte[] {1, 2, 2, 9};
    /**
     * Rebuilt by buildChunk for each patch and read at once by the NinePatch constructor.
     */
    public static byte[] ninePatchChunk;
    public static byte[] scratchBytes;
    public static int[] nightPixels;
    public ImageResource[] patches;

    /**
     * Both bounds and stretchRect are in whole-image coordinates, and the stretch area is shifted
     * to window-local coordinates before the chunk is built. A patch whose window lies outside the
     * image, or whose stretch area starts before the window or is empty after clipping, is left
     * without a bitmap or nine-patch.
     */
    private final void splitPatches() {
        if (bitmap == null || patches == null) return;
        boolean unique = false;
        // Set when a patch is the decoded image itself (Bitmap.createBitmap returns it for a
        // window over the whole image).
        boolean kept = false;
        Rect win = null;
        for (int n = 1; n <= patchCount; n ++) {
            if (patches[n] == null) continue;
            win = patches[n].bounds;
            if (win == null) continue;
            // unique is only evaluated for a single-patch image; with several patches, every
            // window is copied out.
            if (patchCount == 1) {
                if (bitmap.getWidth() == win.width() &&
                    bitmap.getHeight() == win.height()) unique = true;
                else unique = false;
            }
            Bitmap source;
            if (unique) source = bitmap;
            else {
                if (win.left < 0 || win.top < 0 ||
                    win.width() <= 0 || win.height() <= 0 ||
                    win.right > bitmap.getWidth() ||
                    win.bottom > bitmap.getHeight()) continue;
                source = Bitmap.createBitmap(
                    bitmap, win.left, win.top, win.width(), win.height());
            }
            kept |= source == bitmap;
            Rect slice = patches[n].stretchRect;
            if (slice == null) {
                patches[n].bitmap = source;
                continue;
            }
            // Right and bottom edges are clipped in place to the window, which changes the stored
            // stretchRect.
            if (slice.right > win.right) slice.right = win.right;
            if (slice.bottom > win.bottom) slice.bottom = win.bottom;
            if (slice.left < win.left || slice.top < win.top) continue;
            if (slice.width() <= 0 || slice.height() <= 0) continue;
            // Samples the pixel at the stretch area's centre, e.g. a slice spanning x 10..30 in a
            // window starting at 0 gives x = 20.
            patches[n].centerColor = source.getPixel(
                slice.centerX() - win.left, slice.centerY() - win.top);
            buildChunk( // calc. nine patch metrics
                slice.left - win.left, slice.right - win.left,
                slice.top - win.top, slice.bottom - win.top,
                win.width(), win.height());
            patches[n].ninePatch = new NinePatch(source, ninePatchChunk, null);
        }
        // The decoded image is only kept when it serves directly as a patch.
        if (!kept) {
            bitmap.recycle();
        }
    }
    
    /**
     * Writes value little-endian into the 4-byte scratch buffer, e.g. 258 (0x102) becomes 2, 1, 0,
     * 0.
     */
    private static final void putIntToScratch(int value) {
        if (scratchBytes == null) scratchBytes = new byte[4];
        scratchBytes[3] = (byte)(value >> 24);
        scratchBytes[2] = (byte)(value >> 16);
        scratchBytes[1] = (byte)(value >> 8);
        scratchBytes[0] = (byte)value;
    }

    /**
     * Fills an 84-byte chunk in this order: the 4-byte signature, then 8 zero bytes. Next come
     * little-endian ints at offsets 12 to 44: left, width - right, top, height - bottom, 0, left,
     * right, top, bottom. Last are nine 4-byte slots from 48 to 80, each with its first byte set
     * to 1. Example: left 10, right 30 and width 40 put 10 at offsets 12 and 16 and 30 at offset
     * 36.
     */
    public static final void buildChunk(
        int left, int right, int top, int bottom, int width, int height) {
        ninePatchChunk = new byte[84];
        System.arraycopy(chunkSignature, 0, ninePatchChunk, 0, 4);
        int ck = 12;
        while (ck < ninePatchChunk.length) {
            switch (ck) {
                case 12: case 32: putIntToScratch(left); break;
                case 16: putIntToScratch(width - right); break;
                case 20: case 40: putIntToScratch(top); break;
                case 24: putIntToScratch(height - bottom); break;
                case 28: putIntToScratch(0); break;
                case 36: putIntToScratch(right); break;
                case 44: putIntToScratch(bottom); break;
                // Offsets 48 to 80 land here, and the other three bytes of each slot stay zero.
                default: ninePatchChunk[ck] = 1; ck += 4; continue;
            }
            System.arraycopy(scratchBytes, 0, ninePatchChunk, ck, 4);
            ck += 4;
        }
    }

    public final void clean() {
        if (patches != null) {
            // Slots are 1-based up to patchCount, matching the allocation in onEntry.
            for (int n = 1; n <= patchCount; n ++) {
                if (patches[n] == null) continue;
                patches[n].clean();
                patches[n] = null;
            }
            patches = null;
        }
    }
    
    @Override
    protected final void onKey(int id) {
        switch (id) {
            case 0x494D47: // "IMG"
                // A slot is only created inside the range allocated by the GLO entry; an IMG
                // section that comes first or has an out-of-range number is ignored.
                if (patches != null && sectionIndex >= 0 &&
                    sectionIndex <= patchCount)
                    patches[sectionIndex] = new ImageResource();
                break;
        }
    }
        
    @Override
    protected final void onEntry(int id, int code, int len) {
        switch (id) {
            case 0x474C4F: // "GLO"
                switch (code) {
                    case 43:
                        // A negative count becomes zero, leaving an array with only the unused
                        // slot 0.
                        patchCount = parseDecimal(len);
                        if (patchCount < 0) patchCount = 0;
                        patches = new ImageResource[patchCount + 1]; // 1 based
                        break;
                }
                break;
            case 0x494D47: // "IMG"
                // Properties reach a patch only after onKey has created the slot for the current
                // section.
                if (patches != null && sectionIndex >= 0 &&
                    sectionIndex <= patchCount &&
                    patches[sectionIndex] != null)
                    patches[sectionIndex].setProperty(code, lineBuffer, len);
                break;
        }
    }

    public final void loadFromFile(String name) {
        filename = name;
        // The descriptor (type 2) is parsed before the picture (type 4) is read, so the patches
        // exist when splitPatches runs.
        String bin = ResourceStrings.resolveName(name, !ImeState.isSkinApplied);
        sourceBytes = loadResource(bin, (byte)2);
        load(sourceBytes, true);
        sourceBytes = loadResource(bin, (byte)4);
        bitmap = BitmapFactory.decodeByteArray(
            sourceBytes, 0, sourceBytes.length);
        if (ImeSettings.nightMode && bitmap != null) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int len = w * h;
            // The shared pixel buffer only grows, so later pages reuse it when they fit.
            if (nightPixels == null || nightPixels.length < len)
                nightPixels = new int[len];
            bitmap.getPixels(nightPixels, 0, w, 0, 0, w, h);
            bitmap = null;
            // The engine receives the pixels, and the bitmap is then rebuilt from the same array.
            ImeState.engine.GlSetNight(nightPixels, len);
            bitmap = Bitmap.createBitmap(
                nightPixels, w, h, Bitmap.Config.ARGB_8888);
        }
        splitPatches();
        // Patches keep their own bitmaps or NinePatch objects. The whole image and the static
        // chunk and scratch buffers are dropped, so they are allocated again on the next load.
        bitmap = null;
        ninePatchChunk = null;
        scratchBytes = null;
    }
    
    public final void loadFromResource(String name) {
        // Same steps as loadFromFile, but both files are read from the asset directory and there
        // is no night-mode pass.
        String bin = AssetUtil.getAssetDir() + name;
        sourceBytes = AssetUtil.readAsset(appContext, ResourceStrings.buildPath(bin, (byte)2));
        load(sourceBytes, true);
        sourceBytes = AssetUtil.readAsset(appContext, ResourceStrings.buildPath(bin, (byte)4));
        bitmap = BitmapFactory.decodeByteArray(
            sourceBytes, 0, sourceBytes.length);
        splitPatches();
        bitmap = null;
        ninePatchChunk = null;
        scratchBytes = null;
    }
}
