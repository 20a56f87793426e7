/*
 * Hosts a popup window whose contents a PopupLayout handler draws and handles, with the handler
 * chosen by a type code. setPopupHandler must run before show, because show calls the handler's
 * init and reads its saved size, and onDraw and onTouchEvent forward to the same handler. dismiss
 * closes the handler and the window, releases a latched tab, resets the candidate bar's selection,
 * may reopen the handwriting popup and clears config flag 6. show sets that flag while the popup
 * is up.
 */
package com.baidu.input.ime.editor;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.PopupLayout;
import com.baidu.SettingsPopupController;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.ImeKeyHandler;
import com.baidu.input.ime.KeyStateTracker;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;

public final class KeymapPopupView extends View {
    private int offsetY;
    public PopupLayout handler;
    /**
     * When set, dismiss shows the handwriting popup after closing unless ImeSettings.hwMode is 2,
     * then clears this flag.
     */
    public boolean hwPopupPending;
    private ImeService imeService;
    private ImeKeyHandler inputHandler;
    private PopupWindow popupWindow;
    private byte popupType;

    public KeymapPopupView(ImeService imeService) {
        super(imeService, null);
        this.imeService = imeService;
        this.inputHandler = this.imeService.keyHandler;
        // This view is the window's content, so the window is drawn through onDraw.
        this.popupWindow = new PopupWindow(this);
    }

    public final void dismiss() {
        KeyStateTracker.modeMask = 3;

        if (handler != null) {
            handler.dismiss();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        if (inputHandler != null) {
            if (inputHandler.tabLatched == true) {
                inputHandler.dispatchFunctionKey(61);
            }
            if (imeService.imeConfig.candidateEnabled == true) {
                if (imeService.candidateBarView.renderer != null) {
                    imeService.candidateBarView.renderer.resetSelection(false);
                }
                if (ImeState.keyboardViewHeight > 0) {
                    inputHandler.update();
                }
            }
        }
        // Whenever candidates are enabled, the bar's tab is cleared, the bar is marked for layout
        // with pending result mode 1 and redrawn, whether or not inputHandler exists.
        if (imeService != null && imeService.candidateBarView != null &&
                imeService.imeConfig.candidateEnabled == true
                && imeService.candidateBarView.renderer != null) {
            imeService.candidateBarView.renderer.clearSelectedTab();
            CandidateRenderer.needsLayout = true;
            ImeState.pendingResultMode = 1;
            imeService.candidateBarView.update();
        }
        if (hwPopupPending) {
            hwPopupPending = false;
            if (ImeSettings.hwMode != 2 && imeService != null) {
                imeService.mainView.showHWPopupWindow();
            }
        }
        if (handler != null) {
            handler.onRefresh();
        }
        if (imeService != null && imeService.imeConfig != null) {
            imeService.imeConfig.setFlag((byte) 6, false);
        }
    }

    public final ImeService getIMEService() {
        return this.imeService;
    }

    public final byte getPopupType() {
        return popupType;
    }

    public final byte getType() {
        return popupType;
    }

    public final boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // The vertical offset handed to the handler is displayHeight minus the clip height. For
        // example, 500 - 300 gives 200.
        offsetY = ImeState.displayHeight - canvas.getClipBounds().height();
        if (imeService != null && imeService.imeConfig != null) {
            imeService.imeConfig.setFlag((byte) 6, false);
        }
        ImeState.isSkinDefault = false;
        // handler must already be set by setPopupHandler; the offset lets it place its drawing
        // relative to the full display height.
        handler.drawWithOffset(offsetY, canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        handler.onTouchEvent(event);
        // Every touch is reported as handled, so none passes to views below the popup.
        return true;
    }

    /**
     * Below an sdkVersion of 8 the animation style is left unchanged.
     */
    public void setAnimation(boolean inOut) {
        if (ImeState.sdkVersion >= 8) {
            if (inOut) {
                popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
            } else {
                popupWindow.setAnimationStyle(0);
            }
        }
    }

    public final void setPopupHandler(byte type) {
        ImeState.isSkinDefault = false;
        // Animation is turned on for every type, and type 1 turns it off again after its handler
        // is made.
        setAnimation(true);

        this.popupType = type;
        // A type outside 1 to 8 still updates popupType but keeps whatever handler was set before.
        switch (popupType) {
            case 1:
                handler = new SettingsPopupController(this);
                setAnimation(false);
                break;
            case 2:
                handler = new com.baidu.LogoMenuPanel(this);
                break;
            case 3:
                handler = new com.baidu.CandidatePopupController(this);
                break;
            case 4:
                handler = new com.baidu.EmojiPopupController(this);
                break;
            case 5:
                handler = new com.baidu.HintAnimator(this);
                break;
            case 6:
                handler = new com.baidu.SymbolPopupController(this);
                break;
            case 7:
                handler = new com.baidu.KeymapHeightPanel(this);
                break;
            case 8:
                handler = new com.baidu.KeyboardPopupController(this);
                break;
            default:
                break;
        }
    }

    public final void show(View parent) {
        show(parent, false);
    }

    public final void show(View parent, boolean reopen) {
        // With featureFlags[4] set and no reopen, no window is shown; only the candidate bar's tab
        // is cleared and the bar is laid out again.
        if (ImeState.featureFlags[4] && !reopen) {
            imeService.candidateBarView.renderer.clearSelectedTab();
            CandidateRenderer.needsLayout = true;
            imeService.candidateBarView.update();
        } else {
            if (imeService != null && imeService.imeConfig != null) {
                imeService.imeConfig.setFlag((byte) 6, true);
            }
            // init runs before savedWidth and savedHeight are read for the window size.
            handler.init();

            // showAtLocation needs an attached, visible parent with a window token. Otherwise the
            // existing window is resized in place.
            if (parent != null && parent.getWindowToken() != null && parent.isShown()) {
                popupWindow.setWidth(handler.savedWidth);
                popupWindow.setHeight(handler.savedHeight);
                popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            } else {
                popupWindow.update(0, 0, handler.savedWidth, handler.savedHeight);
            }
            // The redraw reaches the handler through onDraw with a freshly computed offsetY.
            postInvalidate();
        }
    }
}
