package com.baidu.input.ime;

import com.baidu.input.multimedia.MediaItem;
import com.baidu.input.pub.ImeState;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.R;

/**
 * State of the candidate bar's two tabs: 1 is the candidate tab, 2 the multimedia tab.
 */
public final class CandTabs {
    private static int selected = 1;

    public static final boolean isSelected(int tab) {
        return selected == tab;
    }

    /** Label 0 belongs to tab 1; tab 2 is labelled by the renderer itself. */
    public static final String getLabel(int index) {
        return index == 0 ? ImeState.imeService.getString(R.string.cand_tab_label) : null;
    }

    /**
     * Values other than 1 and 2 (no tab, or the notice) leave the selection as it is. On the
     * multimedia tab the bar's menu button (function key 73) opens the map page (media type 1,
     * started locating: 2) in place of its menu.
     */
    public static final void select(int tab) {
        if (tab == 1 || tab == 2) {
            selected = tab;
            ImeService.candidateManager.mediaItemAlt = tab == 2 ? new MediaItem((byte) 1, (byte) 0, (byte) 2) : null;
        }
    }
}
