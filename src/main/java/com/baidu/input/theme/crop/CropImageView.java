package com.baidu.input.theme.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

// Shows a bitmap fitted to the view with a crop frame of a fixed aspect ratio over it. Dragging
// inside the frame moves it; dragging near its edge grows or shrinks it around its centre.
public class CropImageView extends ImageView {
    private Bitmap bitmap;
    // bitmap to view: base fits the bitmap in the view, supp is applied on top of it
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    // the crop frame in bitmap coordinates, null while there is none
    private RectF cropRect;
    private int aspectX, aspectY;
    private Drawable widthHandle, heightHandle;
    private boolean resizing;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setImageBitmapResetBase(Bitmap bm) {
        bitmap = bm;
        suppMatrix.reset();
        setImageBitmap(bm);
        fitBase();
    }

    private void fitBase() {
        baseMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        updateMatrix();
    }

    private Matrix getDisplayMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    private void updateMatrix() {
        setImageMatrix(getDisplayMatrix());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBase();
    }

    // the zoom on top of the fitted image; 1 while unzoomed
    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void center(boolean horizontal, boolean vertical) {
        // before layout the fit done on the first size change centres the image
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getDisplayMatrix().mapRect(rect);
        float dx = 0, dy = 0;
        if (horizontal) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        }
        if (vertical) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        }
        suppMatrix.postTranslate(dx, dy);
        updateMatrix();
    }

    // puts the largest frame of aspectX:aspectY that fits in 4/5 of the image at its centre
    public void toCrop(int aspectX, int aspectY, Drawable widthHandle, Drawable heightHandle) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.widthHandle = widthHandle;
        this.heightHandle = heightHandle;
        if (bitmap == null) {
            return;
        }
        float w = bitmap.getWidth() * 4 / 5f;
        float h = w * aspectY / aspectX;
        if (h > bitmap.getHeight() * 4 / 5f) {
            h = bitmap.getHeight() * 4 / 5f;
            w = h * aspectX / aspectY;
        }
        float left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
        cropRect = new RectF(left, top, left + w, top + h);
        invalidate();
    }

    public Rect getCropRect() {
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    // drops the image and the frame, so that the bitmap may be recycled
    public void clear() {
        bitmap = null;
        cropRect = null;
        setImageBitmap(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropRect == null) {
            return;
        }
        RectF frame = new RectF(cropRect);
        getDisplayMatrix().mapRect(frame);
        // shade the image outside the frame
        Paint shade = new Paint();
        shade.setColor(0xAA000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, shade);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shade);
        int cx = (int) frame.centerX(), cy = (int) frame.centerY();
        if (widthHandle != null) {
            drawHandle(canvas, widthHandle, (int) frame.left, cy);
            drawHandle(canvas, widthHandle, (int) frame.right, cy);
        }
        if (heightHandle != null) {
            drawHandle(canvas, heightHandle, cx, (int) frame.top);
            drawHandle(canvas, heightHandle, cx, (int) frame.bottom);
        }
    }

    private static void drawHandle(Canvas canvas, Drawable d, int x, int y) {
        int hw = d.getIntrinsicWidth() / 2, hh = d.getIntrinsicHeight() / 2;
        d.setBounds(x - hw, y - hh, x + hw, y + hh);
        d.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || cropRect == null) {
            return false;
        }
        // work in bitmap coordinates
        Matrix inverse = new Matrix();
        getDisplayMatrix().invert(inverse);
        float[] p = { event.getX(), event.getY() };
        inverse.mapPoints(p);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                float slop = inverse.mapRadius(24 * getResources().getDisplayMetrics().density);
                RectF outer = new RectF(cropRect);
                outer.inset(-slop, -slop);
                if (!outer.contains(p[0], p[1])) {
                    return false;
                }
                RectF inner = new RectF(cropRect);
                inner.inset(slop, slop);
                resizing = !inner.contains(p[0], p[1]);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (resizing) {
                    resize(p[0], p[1]);
                } else {
                    move(p[0] - lastX, p[1] - lastY);
                }
                invalidate();
                break;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }

    private void move(float dx, float dy) {
        dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
        dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
        cropRect.offset(dx, dy);
    }

    // the frame's half width follows the finger's distance from its centre, the aspect is kept
    private void resize(float x, float y) {
        float cx = cropRect.centerX(), cy = cropRect.centerY();
        float halfW = Math.max(Math.abs(x - cx), Math.abs(y - cy) * aspectX / aspectY);
        halfW = Math.min(halfW, Math.min(cx, bitmap.getWidth() - cx));
        float halfH = halfW * aspectY / aspectX;
        if (halfH > Math.min(cy, bitmap.getHeight() - cy)) {
            halfH = Math.min(cy, bitmap.getHeight() - cy);
            halfW = halfH * aspectX / aspectY;
        }
        if (halfW < 16) {
            return;
        }
        cropRect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }
}
