package com.baidu.input.ime.keymap;

/**
 * Posted 1.5 s after a scroll of the candidate panel stops: hides the scroll thumb.
 */
final class HideScrollBarTask implements Runnable {
    private final MoreCandidateWordView view;

    HideScrollBarTask(MoreCandidateWordView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        if (view.keyMap != null) {
            view.keyMap.setThumbShown(false);
        }
        view.postInvalidate();
    }
}
