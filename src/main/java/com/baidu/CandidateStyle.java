package com.baidu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.input.ime.ImeSettings;

/**
 * Candidate background: a skin image patch when an image id is set, otherwise a stroked and filled
 * rectangle.
 */
public final class CandidateStyle extends StyleBase {
    public int layoutFlag = 1;
    // fill color for normal state
    public int normalFillColor = 0;
    // fill color for pressed state
    public int pressedFillColor = 0;
    // color whose alpha is used in draw mode 3
    public int pressedAlphaColor = 0;
    // stroke color
    public int strokeColor = 0;
    // stroke width
    public int strokeWidth = 0;
    public int normalImageId;
    public int pressedImageId;
    public short width;
    public Bitmap alphaMask;

    private short rawWidth;
    private short rawStrokeWidth;

    /**
     * Apply property to instance
     *
     * @param pid   property id
     * @param buff  property buffer
     * @param len   property length
     */
    public final void applyProperty(int pid, byte[] buff, int len) {
        // Width and stroke width also keep the unscaled value for scale(). Colors are halved at
        // load time, so a change of nightMode only takes effect once properties are applied again.
        switch (pid) {
            case 30:
                width = rawWidth = (short) readShort(buff, len);
                break;
            case 32:
                layoutFlag = readShort(buff, len);
                break;
            case 33:
                normalFillColor = readInt(buff, len);
                if (ImeSettings.nightMode) {
                    normalFillColor = halveColorChannels(normalFillColor);
                }
                break;
            case 34:
                strokeColor = readInt(buff, len);
                if (ImeSettings.nightMode) {
                    strokeColor = halveColorChannels(strokeColor);
                }
                break;
            case 35:
                pressedFillColor = readInt(buff, len);
                if (ImeSettings.nightMode) {
                    pressedFillColor = halveColorChannels(pressedFillColor);
                }
                break;
            case 36:
                pressedAlphaColor = readInt(buff, len);
                if (ImeSettings.nightMode) {
                    pressedAlphaColor = halveColorChannels(pressedAlphaColor);
                }
                break;
            case 51:
                strokeWidth = rawStrokeWidth = (short) readShort(buff, len);

            default:
                break;
        }
    }

    /**
     * Halve the red, green and blue channels of an ARGB color, keeping alpha.
     *
     * @param color 0xAARRGGBB color
     * @return halved color
     */
    public static final int halveColorChannels(int color) {
        // Alpha is masked separately, so it is kept. Example: 0xFF804020 gives 0xFF402010.
        int a = color & 0xFF000000;
        int r = ((color >> 16) & 0x00FF) >> 1;
        int g = ((color >> 8) & 0x0000FF) >> 1;
        int b = (color & 0x000000FF) >> 1;
        return a | (r << 16) | (g << 8) | b;
    }

    /**
     * Draw style
     *
     * @param canvas   target canvas
     * @param paint    paint brush
     * @param bound    working rectangle
     * @param pressed  pressed or not
     * @param mode     draw mode
     */
    public final void drawWithMode(Canvas canvas, Paint paint, Rect bound, boolean pressed, byte mode) {
        if (BitmapLoader.skinTable == null) {
            return;
        }
        int imageId = pressed ? pressedImageId : normalImageId;
        if (imageId != 0) {
            ImageResource ir = BitmapLoader.skinTable.getPatch(imageId);
            if (ir == null) {
                return;
            }
            switch (mode) {
                case 2:
                    if (!pressed && (normalFillColor != 0)) {
                        // The alpha byte of the color becomes the paint alpha. A color of 0 means
                        // full opacity.
                        paint.setAlpha(normalFillColor >>> 24);
                    } else {
                        paint.setAlpha(255);
                    }
                    break;
                case 3:
                    if (!pressed && (pressedAlphaColor != 0)) {
                        paint.setAlpha(pressedAlphaColor >>> 24);
                    } else {
                        paint.setAlpha(255);
                    }
                    break;
                default:
                    // Other modes use the image's own state: mode 1 selects its pressed look.
                    ir.setPressed(mode == 1);
                    paint.setAlpha(ir.getAlpha());
                    break;
            }
            paint.setStyle(Paint.Style.FILL);
            if (ir.bitmap == null) {
                if (ir.ninePatch != null) {
                    ir.ninePatch.setPaint(paint);
                    ir.ninePatch.draw(canvas, bound);
                }
            } else {
                if ((ir.bitmap.getWidth() != bound.width()) ||
                        (ir.bitmap.getHeight() != bound.height())) {
                    // The scaled copy replaces the bitmap held in the shared ImageResource. Later
                    // draws at the same size skip scaling, and another size rescales from that
                    // copy.
                    ir.bitmap = Bitmap.createScaledBitmap(ir.bitmap, bound.width(), bound.height(), true);
                }
                canvas.drawBitmap(ir.bitmap, bound.left, bound.top, paint);
            }
        } else {
            Rect rect = new Rect(bound);
            if ((strokeWidth > 0) && (strokeColor != 0)) {
                // Right and bottom are pulled in one pixel so the stroke lies inside the bound.
                // Left and top move in afterwards, so the fill sits inside the stroke.
                rect.right--;
                rect.bottom--;
                paint.setColor(strokeColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(rect, paint);
                rect.left++;
                rect.top++;
            }

            int fillColor = pressed ? pressedFillColor : normalFillColor;
            if (fillColor != 0) {
                paint.setColor(fillColor);
                if (!pressed && (mode == 1)) {
                    // about half the opacity
                    paint.setAlpha(paint.getAlpha() * 136 >> 8);
                }
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect, paint);
            }
            // The paint is shared, so alpha is reset for later draws.
            paint.setAlpha(255);
        }
    }

    /**
     * Draw image with alpha channel
     *
     * @param canvas  target canvas
     * @param paint   paint brush
     * @param bound   working rectangle
     * @param pressed pressed or not
     * @param isAlpha only extract Alpha channel or not
     */
    public final void drawAlphaImage(Canvas canvas, Paint paint, Rect bound, boolean pressed, boolean isAlpha) {
        if (BitmapLoader.skinTable == null) {
            return;
        }
        int imageId = pressed ? pressedImageId : normalImageId;
        if (imageId != 0) {
            ImageResource ir = BitmapLoader.skinTable.getPatch(imageId);
            if (ir == null) {
                return;
            }
            if (ir.bitmap == null) {
                if (ir.ninePatch != null) {
                    ir.ninePatch.draw(canvas, bound);
                }
            } else {
                if ((ir.bitmap.getWidth() != bound.width()) ||
                        (ir.bitmap.getHeight() != bound.height())) {
                    ir.bitmap = Bitmap.createScaledBitmap(ir.bitmap, bound.width(), bound.height(), true);
                }
                if (isAlpha) {
                    canvas.drawBitmap(ir.bitmap.extractAlpha(), bound.left, bound.top, paint);
                } else {
                    canvas.drawBitmap(ir.bitmap, bound.left, bound.top, paint);
                }
            }
        }
    }

    /**
     * Shrink or enlarge according to scale factor
     *
     * @param factor scale factor
     */
    public final void scale(float factor) {
        // Scaling always starts from the raw values, so repeated calls do not compound. Example:
        // raw width 40 at factor 1.5 gives 60.
        width = (short) (rawWidth * factor);
        strokeWidth = (short) (rawStrokeWidth * factor);
    }

    /**
     * Build alpha mask of the normal image
     */
    public final void buildAlphaMask() {
        // Built once and kept while alphaMask is non-null. BitmapLoader.skinTable must already be
        // set.
        if ((alphaMask == null) && (normalImageId != 0)) {
            ImageResource imageResource = BitmapLoader.skinTable.getPatch(normalImageId);
            if ((imageResource != null) && (imageResource.bitmap != null)) {
                alphaMask = imageResource.bitmap.extractAlpha();
            }
        }
    }
}
