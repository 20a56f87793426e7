package com.baidu.input.pref;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

// A row of state labels in equal cells; the current state's cell carries the switch drawable.
// A tap, while enabled, selects the state under the finger.
public class StateSwitchView extends View {
    private String[] states;
    private int state;
    private float textSize, selectedTextSize;
    private int textColor, selectedTextColor;
    private Drawable selectedDrawable, drawable;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StateSwitchView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setStates(String[] states) {
        this.states = states;
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setTextSize(float size, float selectedSize) {
        textSize = size;
        selectedTextSize = selectedSize;
        invalidate();
    }

    public void setTextColor(int color, int selectedColor) {
        textColor = color;
        selectedTextColor = selectedColor;
        invalidate();
    }

    // selected is drawn behind the current state, other (may be null) behind the rest
    public void setSwitchDrawable(Drawable selected, Drawable other) {
        selectedDrawable = selected;
        drawable = other;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (states == null || states.length == 0) {
            return;
        }
        int cell = getWidth() / states.length;
        int height = getHeight();
        for (int i = 0; i < states.length; i++) {
            boolean selected = i == state;
            Drawable d = selected ? selectedDrawable : drawable;
            if (d != null) {
                d.setBounds(i * cell, 0, (i + 1) * cell, height);
                d.draw(canvas);
            }
            paint.setTextSize(selected ? selectedTextSize : textSize);
            paint.setColor(selected ? selectedTextColor : textColor);
            float y = (height - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(states[i], i * cell + cell / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || states == null || states.length == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int i = (int) (event.getX() * states.length / getWidth());
            setState(Math.max(0, Math.min(states.length - 1, i)));
        }
        return true;
    }
}
