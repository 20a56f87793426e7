package com.baidu.input.ime;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

// The inline input bar: the composition with its caret, shown in a popup above the keyboard.
public final class InputBarView extends View {
    private final Paint paint = new Paint();
    private final int padding;

    public InputBarView(ImeService imeService) {
        super(imeService);
        paint.setAntiAlias(true);
        paint.setTextSize(ImeState.baseTextSize * ImeState.densityX);
        padding = (int) (4 * ImeState.densityX);
    }

    // Sizes the bar's popup (ImeState.paddingRight by paddingTop): one text line across the keyboard.
    public void updateHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        ImeState.paddingRight = ImeState.keyboardViewWidth - ImeState.barLeft;
        ImeState.paddingTop = fm.bottom - fm.top + 2 * padding;
    }

    public void handleLeftArrow() {
        CandidateManager cm = ImeService.candidateManager;
        if (cm.caretPos > 0) {
            cm.caretPos--;
            invalidate();
        }
    }

    public void handleRightArrow() {
        CandidateManager cm = ImeService.candidateManager;
        String text = cm.getComposing(true);
        if (cm.caretPos < cm.convertToCodeLength(cm.countNonSpace(text, text.length()))) {
            cm.caretPos++;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CandidateManager cm = ImeService.candidateManager;
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        int baseline = padding - paint.getFontMetricsInt().top;
        canvas.drawText(cm.getComposing(true), padding, baseline, paint);
        // The caret stands after the part of the composition that covers caretPos units.
        float x = padding + paint.measureText(cm.getPrefixText(cm.caretPos));
        canvas.drawLine(x, padding, x, getHeight() - padding, paint);
    }
}
