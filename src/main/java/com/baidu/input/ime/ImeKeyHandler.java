/*
 * Turns each key the keyboard reports into edits on the editor's InputConnection: composing text,
 * candidate commits, handwriting results, function-key actions and popups. update() is the entry
 * point. It runs processHardKey while a key is still down or multi-tapping, and processKeyEvent
 * once currentKey holds a finished code; processKeyEvent splits that code into a class (high bits)
 * and a key value (low 16 bits) and routes it to dispatchFunctionKey, commitCandidate,
 * handleCandidateItem, or dispatchKey and then commitCharKey. State is shared through static
 * ImeState flags, keyboardState and candidateState, so a caller that changes candidates runs
 * refreshCandidateView afterwards, and clearComposition returns everything to idle.
 */
package com.baidu.input.ime;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.baidu.BitmapLoader;
import com.baidu.CandidatePopupController;
import com.baidu.DownloadTask;
import com.baidu.ImeItem;
import com.baidu.KeyInfo2;
import com.baidu.QueryHub;
import com.baidu.ToolPanel;
import com.baidu.UpdateTask;
import com.baidu.WordStore;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.cand.ThemeOrnView;
import com.baidu.input.ime.editor.MenuDialogLayout;
import com.baidu.input.ime.editor.WordActionDialog;
import com.baidu.input.ime.keymap.KeyMap;
import com.baidu.input.noti.NotificationItem;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DataStore;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.ImeUpdateActivity;
import com.baidu.input_spec.R;

import java.io.File;
import java.util.List;

public final class ImeKeyHandler {
    /**
     * Read only by processHardKey's hint for key class 0xB0000 (720896), indexed by the low four
     * bits of the key value; index 0 holds the null char.
     */
    public static final char[] symbolChars = {'\0', '\u4e00', '\u4e28', '\u4e3f', '\u4e36', '\u3125', '*'};
    /**
     * Built on first use by function keys 21 and 24 and then reused; destroyPanels closes it and
     * sets it back to null, so the next use builds a fresh menu.
     */
    private ShortcutMenu shortcutMenu;
    /**
     * Taken once in the constructor from WordActionDialog.getInstance; destroyPanels closes it but
     * keeps the reference.
     */
    private WordActionDialog wordActionDialog;

    public ImeService imeService;
    private ImeConfig imeConfig;
    /**
     * The service's own object, so key type, language mode, the hold and lock flags and
     * pendingType read here are the same values the service changes.
     */
    public KeyState2 keyboardState;
    /**
     * The static ImeService.candidateManager, copied when this handler is built; it holds the
     * typed chars, the candidate total and the list that every composing path reads and resets.
     */
    private CandidateManager candidateState;

    /**
     * Replaced by getCurrentInputConnection on each commitText call with non-null text; the other
     * methods use whatever was stored last, which is why several of them check it for null first.
     */
    public InputConnection inputConnection;

    /**
     * Created on the first openToolPanel call and kept afterwards; later openings only call
     * refresh() on it.
     */
    public ToolPanel toolPanel;
    /**
     * Built in openToolPanel with the connection current at that moment; later openings call
     * reset() instead of building a new one. While it is open with pending input, the delete path
     * in handleSpecialKey commits an empty string.
     */
    public WordStore shortcutPanel;
    /**
     * Set back to -1 whenever shortcutActive is cleared, which happens in clearComposition and
     * when processHardKey sees a different key.
     */
    public int shortcutIndex = -1;
    /**
     * Set by function key 74, which also composes the first punctuation mark; while it is set,
     * processHardKey turns key 11 into handleSpaceKey and key 36 into clearing the composing text.
     */
    public boolean shortcutActive = false;

    /**
     * May be null; it is set through setSublist, which also hands it to the candidate bar, and
     * most readers test it before use.
     */
    public CandidateList subList;

    public boolean forceRefresh = false;

    /**
     * Cleared at the start of applyInputMode and set only on its default variation path, where the
     * saved key type is restored.
     */
    public boolean altMode;

    /**
     * Toggled by function key 61. While it is set, sendArrowKey skips its edge checks and wraps
     * the arrow in shift down and up events; commitText and most editing function keys clear it.
     */
    public boolean tabLatched;

    public boolean suppressCommit = false;

    /**
     * Set when a sub-list item in mode 3 is appended to the composition; the next candidate pick
     * on key code 16 then commits the whole composition at once. clearComposition clears it.
     */
    private boolean fusedInput;

    /**
     * Set when a delete ends a hold. The next processKeyEvent call only resets prevKey and
     * currentKey and returns, so the key that closed the hold is not typed as well; processHardKey
     * clears the flag when prevKey is empty.
     */
    private boolean keyResetPending;

    /**
     * Composition length at which keyType 35 tries an automatic commit: 4 for mode 4, and for mode
     * 5 the engine's match length, capped at 63, with 0 read as 63.
     */
    private byte matchLength;

    public int pendingCode = -1;

    public int pendingIndex = -1;

    /**
     * Text handed to the list that function keys 1, 7, 9 and 71 open; key 71 stores "commonword",
     * and key 9 leaves the value alone while hintStyle is 13.
     */
    public String pendingLabel;

    public boolean pendingTrigger = false;

    /**
     * Built by showSettingDialog; destroyPanels dismisses it and sets it to null.
     */
    public AlertDialog settingsDialog;

    /**
     * Drawable last passed to showStatusIcon, so updateStatusIcon calls the service only when the
     * icon changes; 0 means hidden, and reset() sets it to 0 so the next update shows the icon
     * again.
     */
    private int lastStatusIcon;
    /**
     * Position in cycleCodes of the char the multi-tap key shows now; processHardKey advances it
     * and wraps it to 0 at cycleCount.
     */
    private byte cycleIndex;

    /**
     * The non-null chars of the multi-tap key at keyMapIndex in slot order, filled when a new key
     * starts cycling; cycleCount is how many there are, and a count of 1 or less means no cycling.
     */
    private int[] cycleCodes;
    private int cycleCount;

    /**
     * showHint records the text and the position and sets hintPending; update() then applies them
     * once, showing the window at hintX and hintY when hintVisible is set, or redrawing the hint
     * empty when it is not.
     */
    private boolean hintVisible;
    private boolean hintPending;
    private int hintX;
    private int hintY;
    /**
     * True when the current key has changed candidates. processKeyEvent presets it from
     * shouldSyncCandidates, commitCandidate and handleCandidateItem set it, and a char typed
     * through commitCharKey clears it; it decides whether pending candidates are flushed and
     * whether refreshMode becomes 1.
     */
    private boolean keyHandled;

    /**
     * Set by commitCandidate and by a handwriting result; processKeyEvent then calls
     * flushPending(false) once, but only for a key that left keyHandled false.
     */
    private boolean needsCandRefresh;

    /**
     * Kind of preview shown as composing text: 0 none, 1 a multi-tap char from setComposingChar, 2
     * or 3 a '.' result from dispatchKey. Any value above 0 makes cancelPendingInput finish
     * composing and set it back to 0.
     */
    private byte candState;

    /**
     * Index into currentMap.keys of the key being multi-tapped, with 0 meaning none; resetKeys
     * keeps it while the keyboard is shifted, so cycling can go on across key resets.
     */
    private short keyMapIndex;

    /**
     * Created on first need in commitCandidate and posted by postSuggest; clearSuggestions cancels
     * it.
     */
    public SuggestRunner suggestRunner;

    public InputBarView inputBar;

    public ThemeOrnView themeOrnView;

    /**
     * Created on the first notifyStateChange call that passes isFeatureEnabled.
     */
    public ImeStateHelper tipHelper;

    /**
     * prevKey is the key still held or being multi-tapped, read by processHardKey for hints and
     * cycling; currentKey is the finished key that processKeyEvent handles and resets. Both are
     * allocated once and reused through reset().
     */
    public KeyState prevKey;
    public KeyState currentKey;

    public HintView hintView;

    /**
     * Composing string returned by candidateState.findAndShow in commitCandidate;
     * refreshCandidateView copies it into candidateState. While it is non-null and the input bar
     * is off, clearComposition also empties the editor's composing text.
     */
    public String composingText;

    /**
     * Popup that holds inputBar; createInputBar makes it untouchable, and showInputBar turns touch
     * on only in inline mode.
     */
    public PopupWindow inputBarPopup;

    private String lastText;

    /**
     * Copies references from the service, so imeConfig, keyboardState and the static candidate
     * manager must already exist; if the service later replaces one of those objects, this handler
     * keeps the old one.
     */
    public ImeKeyHandler(ImeService imeService) {
        this.imeService = imeService;
        imeConfig = imeService.imeConfig;
        keyboardState = imeService.keyboardState;
        candidateState = ImeService.candidateManager;
        wordActionDialog = WordActionDialog.getInstance(imeService);
        prevKey = new KeyState();
        currentKey = new KeyState();
    }

    /**
     * Does the same as commitText and then, in uiMode 1 with pref 1815 on and a frequency table
     * present, records the committed value under the current keyCategory.
     */
    private final void commitAndLog(String value) {
        commitText(value);
        if (ImeState.uiMode == 1 && ImeState.prefs.getBoolean(1815) && ImeState.wordFrequencyTable != null) {
            ImeState.wordFrequencyTable.recordEntry(value, imeConfig.keyCategory);
        }
    }

    /**
     * With the handCompose bridge active (present and featureFlags[39] set) the text goes to the
     * bridge, null included. Otherwise null or empty text clears the editor's composing text and
     * then finishes composing; with no connection nothing happens.
     */
    private final void setComposing(String text) {
        if (imeService.mainView.handCompose != null && ImeState.featureFlags[39]) {
            imeService.mainView.handCompose.inputText(text, true);
        } else if (inputConnection != null) {
            if (text == null || text.length() == 0) {
                inputConnection.setComposingText("", 1);
                finishComposing();
                return;
            }
            inputConnection.setComposingText(text, 1);
        }
    }

    /**
     * Returns true when the key is consumed here; false tells dispatchFunctionKey and
     * handleDeleteKey to run their default: a space for 38, the editor action or Enter for 39, a
     * DEL key for 36. The handCompose bridge is offered the key first. dataBuffer[3] holds 1 while
     * the bridge is asked, 2 while this switch runs, and 0 once the key falls through.
     */
    private final boolean handleSpecialKey(int code) {
        boolean handled = true;
        ImeState.dataBuffer[3] = 1;
        if (imeService.mainView.handCompose == null || !ImeState.featureFlags[39]
                || !imeService.mainView.handCompose.onSpecialKey(code)) {
            ImeState.dataBuffer[3] = 2;
            ImeState.dataBuffer[4] = (byte) code;
            switch (code) {
                // Delete. dataBuffer[11] gets a new marker before each step and goes back to 0
                // before each return, so its value shows which step was reached.
                case 36: {
                    ImeState.dataBuffer[11] = 1;
                    notifyStateChange((byte) 0, 983040, 36);
                    ImeState.dataBuffer[11] = 2;
                    // Tells the core where the delete happens: the composition's caretPos while
                    // chars are typed, else the editor's absolute cursor, selectionEnd plus
                    // startOffset. startOffset 100 and selectionEnd 5 send 105; the byte cast
                    // keeps only the low eight bits, so 300 is sent as 44.
                    if (candidateState != null && candidateState.getCharCount() > 0) {
                        ImeState.sendCoreEventTriple((byte) 18, (byte) 1, (byte) -92);
                        ImeState.sendCoreEventTriple((byte) 18, (byte) 6, (byte) candidateState.caretPos);
                    } else {
                        ImeState.sendCoreEventTriple((byte) 19, (byte) 1, (byte) -92);
                        if (inputConnection != null) {
                            ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                            if (extractedText != null) {
                                ImeState.sendCoreEventTriple((byte) 19, (byte) 6,
                                        (byte) (extractedText.selectionEnd + extractedText.startOffset));
                            }
                        }
                    }
                    ImeState.dataBuffer[11] = 3;
                    // When deleteChar returns true, the composition is rebuilt with a null key, so
                    // commitCandidate adds no char: key code 16 rebuilds in mode 2, and key code
                    // 32 restarts from caret 0 in the mode of the key type.
                    boolean deleted = candidateState.deleteChar();
                    ImeState.dataBuffer[11] = 4;
                    if (deleted) {
                        ImeState.dataBuffer[11] = 11;
                        if (keyboardState.keyCode == 16) {
                            commitCandidate(null, (byte) 2);
                        } else if (keyboardState.keyCode == 32) {
                            ImeState.caretPosition = 0;
                            if (subList != null) {
                                subList.reset();
                            }
                            commitCandidateByMode(null);
                        }
                        ImeState.dataBuffer[11] = 0;
                        return handled;
                    }
                    ImeState.dataBuffer[11] = 12;
                    // Nothing is left to delete in the composition. When candidateAreaShown is set and
                    // the cursor is still, delete only clears pending text and state and is
                    // consumed.
                    if (ImeState.candidateAreaShown && !ImeState.isCursorMoving) {
                        ImeState.dataBuffer[11] = 21;
                        if (imeConfig.holdActive) {
                            imeService.mainView.endHold();
                            keyResetPending = true;
                        }
                        ImeState.dataBuffer[11] = 22;
                        notifyStateChange((byte) 0, -1, 1);
                        commitComposingText();
                        ImeState.dataBuffer[11] = 23;
                        clearComposition();
                        ImeState.dataBuffer[11] = 24;
                        if (shortcutPanel != null && shortcutPanel.isOpen() && shortcutPanel.hasPending()) {
                            commitText("");
                        }
                        ImeState.dataBuffer[11] = 0;
                        return handled;
                    }
                    // Nothing was composed or shown. A locked list still ends composing, is
                    // cleared and consumes the key; otherwise the switch breaks, handled turns
                    // false, and the caller sends a real DEL to the editor.
                    ImeState.dataBuffer[11] = 31;
                    if (keyboardState.isLocked) {
                        commitComposingText();
                        ImeState.dataBuffer[11] = 32;
                        clearComposition();
                        ImeState.dataBuffer[11] = 0;
                        return handled;
                    }
                    ImeState.dataBuffer[11] = 0;
                    break;
                }
                // Space. With a shown handwriting result (pendingType 3) the key is always
                // consumed: keyTrait 1 or more commits the center item of the locked list or the
                // bar's first word, keyTrait 0 keeps the shown result and ends composing, and a
                // locked list is then closed with function key 4.
                case 38:
                    if (keyboardState.pendingType == 3 && ImeState.isResultShown) {
                        if (keyboardState.keyTrait >= 1) {
                            if (candidateState.candidateTotal > 0) {
                                if (keyboardState.isLocked) {
                                    ImeState.titleString.copy(imeService.candidateView.getCurrentKeyMap().getCenterItem());
                                } else {
                                    imeService.candidateBarView.copyFirstWord();
                                }
                                handleCandidateItem(ImeState.titleString);
                                if (currentKey.dirty) {
                                    dispatchFunctionKey(4);
                                }
                            } else {
                                clearComposition();
                            }
                        } else {
                            endComposing(true);
                        }
                        if (keyboardState.isLocked) {
                            dispatchFunctionKey(4);
                        }
                        return handled;
                    }
                    // Without handwriting, the key is handled only when no list is held, pressed
                    // or in cursor mode. uiMode 2 or the space-selects-first setting goes to
                    // handleSpaceKey; otherwise a composition commits the current title or the
                    // selected candidate, and with nothing composed the preview is cancelled and
                    // false lets the caller commit a plain space.
                    if (!keyboardState.isHeld && !ImeState.isCursorMoving && !keyboardState.isPressed) {
                        if (ImeState.uiMode == 2 || ImeSettings.spaceSelectsFirst) {
                            return handleSpaceKey();
                        }
                        if (ImeState.featureFlags[4]) {
                            if (candidateState.candidateTotal > 0) {
                                handleCandidateItem(ImeState.titleString);
                                if (currentKey.dirty) {
                                    dispatchFunctionKey(4);
                                }
                                return handled;
                            }
                            commitSelectedCandidate();
                            return handled;
                        }
                        cancelPendingInput();
                        clearComposition();
                    }
                    return false;
                // Enter. With handwriting, the first candidate is committed unless association
                // mode (featureFlags[9]) is on, the composition is cleared, and the break lets the
                // caller still send the editor action. A typed composition is committed through
                // commitSelectedCandidate, and the key is consumed.
                case 39:
                    if (keyboardState.pendingType == 3) {
                        if (keyboardState.keyTrait >= 1 && !ImeState.featureFlags[9]) {
                            if (candidateState.candidateTotal > 0) {
                                if (keyboardState.isLocked) {
                                    ImeState.titleString.copy(imeService.candidateView.getCurrentKeyMap().getCenterItem());
                                } else {
                                    imeService.candidateBarView.copyFirstWord();
                                }
                                handleCandidateItem(ImeState.titleString);
                            }
                        } else {
                            endComposing(true);
                        }
                        clearComposition();
                        break;
                    }
                    if (ImeState.featureFlags[4]) {
                        commitSelectedCandidate();
                        return handled;
                    }
                    // With no list held, pressed or in cursor mode, a shown candidate area or a
                    // locked list is cleared; the break then leaves handled false, so the editor
                    // still gets Enter.
                    if (!keyboardState.isHeld && !ImeState.isCursorMoving && !keyboardState.isPressed) {
                        if (ImeState.candidateAreaShown) {
                            clearComposition();
                            break;
                        }
                        if (keyboardState.isLocked) {
                            clearComposition();
                        }
                    }
                    break;
                // The enter path of handleEnterKey and function key 40. Committing an empty string
                // replaces the editor's composing region with nothing, so a shown result or
                // composition is dropped rather than typed; then the handwriting engine, or the
                // main engine with command 2, is queried and the composition cleared.
                case 40:
                    switch (keyboardState.pendingType) {
                        case 3:
                            if (!ImeState.isResultShown && !ImeState.candidateAreaShown) {
                                break;
                            }
                            commitText("");
                            if (ImeState.prefs.getBoolean(1822) && ImeState.themeManager != null) {
                                ImeState.themeManager.refresh();
                            }
                            ImeState.queryHandWriting();
                            clearComposition();
                            return handled;
                        default:
                            if (!ImeState.candidateAreaShown && !ImeState.featureFlags[4]) {
                                break;
                            }
                            commitText("");
                            synchronized (ImeState.engine) {
                                ImeState.engine.PlQueryCmd(0, 2);
                            }
                            clearComposition();
                            return handled;
                    }
                    break;
                default:
                    break;
            }
            // Only a key not consumed above reaches here; clearing dataBuffer[3] marks that the
            // default action is left to the caller.
            ImeState.dataBuffer[3] = 0;
            handled = false;
        }
        return handled;
    }

    /**
     * Shows one char as the editor's composing text, the preview of a multi-tap key, and sets
     * candState 1, so the next cancelPendingInput call finishes it as typed text and passes -1 to
     * startRunner; this method passes 1487.
     */
    private final void setComposingChar(char source) {
        setComposing(String.valueOf(source));
        candState = 1;
        imeService.startRunner(1487);
    }

    /**
     * Starts association candidates after a commit. updateCandidateMode may commit word and
     * returns the association flag; if that flag, an association hit and an active group are all
     * absent, everything is cleared instead. Otherwise suggestions are cancelled and the candidate
     * state rebuilt, using the menu labels as the list for key types 36 and 37, before
     * refreshCandidates loads words.
     */
    private final void beginComposition(String word, int wordIndex, boolean enableSubList, int[] matchInfo) {
        boolean menuMode = updateCandidateMode(word, enableSubList);
        if (!ImeState.hasAssociation && !menuMode && candidateState.activeGroup <= 0) {
            clearComposition();
        } else {
            clearSuggestions(true);
            composingText = null;
            candidateState.reset();
            if (keyboardState.keyType != 36 && keyboardState.keyType != 37) {
                candidateState.setCandidateList(null);
            } else {
                candidateState.setCandidateList(ImeState.menuLabels);
            }
            candidateState.inputType = 1;
            refreshCandidates(menuMode, word, wordIndex, matchInfo);
        }
    }

    /**
     * Handles a printable key that dispatchKey did not consume. A handwriting result first commits
     * its top candidate unless association mode is on. A typed composition submits the first
     * candidate only when the typed input is fully matched; otherwise, or with no candidates, the
     * key is ignored. The char is then committed, converted by ResourceStrings.convertPunctuation
     * in uiMode 2 with key code 32.
     */
    private final void commitCharKey(int code) {
        boolean commitString;
        switch (keyboardState.pendingType) {
            case 3:
                if (!ImeState.featureFlags[9] && candidateState.candidateTotal > 0) {
                    if (keyboardState.isLocked) {
                        ImeState.titleString.copy(imeService.candidateView.getCurrentKeyMap().getCenterItem());
                    } else {
                        imeService.candidateBarView.copyFirstWord();
                    }
                    handleCandidateItem(ImeState.titleString);
                    candidateState.resetAll();
                }
                ImeState.queryHandWriting();
                commitString = true;
                break;
            default:
                if (ImeState.featureFlags[4]) {
                    if (candidateState.candidateTotal > 0) {
                        int matchedLen;
                        // Matched length is the whole composition for key code 16 and for keyType
                        // 35 in variant mode, else the engine's PlMatchInfo(0)[1];
                        // isAtEnd(matchedLen) tells whether this reaches the end of the typed
                        // chars.
                        if (keyboardState.keyCode == 16) {
                            matchedLen = candidateState.charCount;
                        } else {
                            synchronized (ImeState.engine) {
                                matchedLen = ImeState.engine.PlMatchInfo(0)[1];
                            }
                            if (keyboardState.keyType == 35 && ImeState.variantCodeMode) {
                                matchedLen = candidateState.charCount;
                            }
                        }
                        if (candidateState.isAtEnd(matchedLen)) {
                            imeService.candidateBarView.submit(0);
                            commitString = true;
                            break;
                        }
                    }
                    return;
                }
                // Without a composition, any shown result, candidate area or candidates are
                // cleared before the char is committed.
                commitString = ImeState.isResultShown || ImeState.candidateAreaShown || candidateState.candidateTotal > 0;
                break;
        }
        if (commitString) {
            clearComposition();
        }
        String s = String.valueOf((char) code);
        if (ImeState.uiMode == 2 && keyboardState.keyCode == 32) {
            commitAndLog(ResourceStrings.convertPunctuation(s));
        } else {
            commitText(s);
        }
    }

    /**
     * Sends one arrow key to the editor. Unless tabLatched is set it drops moves that cannot go
     * anywhere: left or up at position 0, any move in empty text, and right or down once
     * selectionEnd reaches the text length. An exception from these checks, such as from a null
     * ExtractedText, is ignored and the key is sent.
     */
    private final void sendArrowKey(int keyCode) {
        if (inputConnection == null) {
            return;
        }
        if (!tabLatched) {
            try {
                ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
                CharSequence text = extractedText.text;
                if (extractedText.selectionStart == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || text == null) {
                        return;
                    }
                    if (text.length() == 0) {
                        return;
                    }
                } else {
                    if (text == null) {
                        return;
                    }
                    if (extractedText.selectionEnd >= text.length() && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // With the tab latch set, the arrow goes out between a shift down and a shift up, which
        // editors take as extending the selection.
        if (tabLatched) {
            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        }
        imeService.sendDownUpKeyEvents(keyCode);
        if (tabLatched) {
            inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        }
    }

    /**
     * Returns true when the key is consumed, and processKeyEvent then skips commitCharKey. It
     * reports the key to the core, lets uiMode 2 digits try handleNumInput, then acts on
     * keyboardState.keyLayer. Codes are chars: 48-57 digits, 97-122 lower-case letters, 39
     * apostrophe, 42 '*', 46 '.'.
     */
    private final boolean dispatchKey(KeyState state) {
        boolean handled = true;
        if (currentKey.mode == 2) {
            ImeState.sendCoreEventTriple((byte) 8, (byte) 1, (byte) currentKey.code);
        } else {
            ImeState.sendCoreEventTriple((byte) 8, (byte) 2, (byte) currentKey.code);
        }
        int code = state.code;
        // The condition short-circuits: handleNumInput runs only for an uncommitted digit in
        // uiMode 2, and the layer switch runs when it is not called or returns false.
        if (ImeState.uiMode != 2 || state.committed || code < 48 || code > 57
                || !imeService.candidateBarView.handleNumInput(code)) {
            keyboardState.computeKeyLayer();
            switch (keyboardState.keyLayer) {
                // Layer 1 composes: committed keys and letters go to commitCandidateByMode, digits
                // (while composing) and other ASCII go to handleCandidateKey, and an apostrophe or
                // '*' joins an existing composition.
                case 1:
                    if (state.committed) {
                        commitCandidateByMode(state);
                        return handled;
                    }
                    if (code >= 48 && code <= 57) {
                        if (ImeState.featureFlags[4]) {
                            handleCandidateKey(state);
                            return handled;
                        }
                        break;
                    }
                    if (code >= 97 && code <= 122) {
                        commitCandidateByMode(state);
                        return handled;
                    }
                    if (code != 39 && code != 42) {
                        if (code > 0 && code < 128 && handleCandidateKey(state)) {
                            return handled;
                        }
                        break;
                    }
                    // For keyType 35 the apostrophe, and '*' outside variant mode, become 'z'
                    // (122) before composing; in variant mode '*' is kept.
                    if (ImeState.featureFlags[4]) {
                        if (keyboardState.keyType == 35) {
                            if (code == 42) {
                                if (!ImeState.variantCodeMode) {
                                    state.code = 122;
                                }
                            } else {
                                state.code = 122;
                            }
                        }
                        commitCandidateByMode(state);
                        return handled;
                    }
                    break;
                // Layer 2 types directly: a letter is upper-cased when tag bit 1 is set ('a' 97
                // becomes 'A' 65) and falls through to commitCharKey. A '.' in languageMode 2 with
                // featureFlags[46] or [40] is instead shown as a one-candidate result, with
                // hintStyle 10 or 11 and candState 2 or 3.
                case 2:
                    if (ImeState.featureFlags[1]) {
                        resetShiftState();
                    }
                    if (code >= 97 && code <= 122) {
                        if ((state.tag & 1) != 0) {
                            state.code = code - 32;
                        }
                        break;
                    }
                    if (code == 46 && keyboardState.languageMode == 2) {
                        if (ImeState.featureFlags[46]) {
                            candState = 2;
                            candidateState.candidateTotal = 1;
                            ImeState.hintStyle = 10;
                            ImeState.isResultShown = true;
                            ImeState.shownResult = String.valueOf('.');
                            setComposing(String.valueOf('.'));
                            refreshCandidateView();
                            return handled;
                        }
                        if (ImeState.featureFlags[40]) {
                            candState = 3;
                            candidateState.candidateTotal = 1;
                            ImeState.hintStyle = 11;
                            ImeState.isResultShown = true;
                            ImeState.shownResult = String.valueOf('.');
                            setComposing(String.valueOf('.'));
                            refreshCandidateView();
                            return handled;
                        }
                    }
                    break;
                // Layer 3 composes like layer 1 but always through commitCandidate in mode 2,
                // resetting shift first for committed keys and letters when featureFlags[1] is
                // set.
                case 3:
                    if (state.committed) {
                        if (ImeState.featureFlags[1]) {
                            resetShiftState();
                        }
                        commitCandidate(state, (byte) 2);
                        return handled;
                    }
                    if (code >= 48 && code <= 57) {
                        if (ImeState.featureFlags[4]) {
                            handleCandidateKey(state);
                            return handled;
                        }
                        break;
                    }
                    if (code >= 97 && code <= 122) {
                        if (ImeState.featureFlags[1]) {
                            resetShiftState();
                        }
                        commitCandidate(state, (byte) 2);
                        return handled;
                    }
                    if (code == 39) {
                        if (ImeState.featureFlags[4]) {
                            commitCandidate(state, (byte) 2);
                            return handled;
                        }
                        break;
                    }
                    if (code > 0 && code < 128 && handleCandidateKey(state)) {
                        return handled;
                    }
                    break;
                // Layer 4 upper-cases with tag bit 1; in uiMode 1 with a shifted keyboard and a
                // mode-2 key, it shows the char as a multi-tap preview instead of typing it.
                case 4:
                    if ((state.tag & 1) != 0 && code >= 97 && code <= 122) {
                        code -= 32;
                        state.code = code;
                    }
                    if (ImeState.uiMode == 1 && keyboardState.isShifted && currentKey.mode == 2) {
                        setComposingChar((char) state.code);
                        return handled;
                    }
                    break;
                default:
                    break;
            }
            // Every break lands here, so the key goes on to commitCharKey.
            handled = false;
        }
        return handled;
    }

    /**
     * Adds a space after committed text when the autoSpace setting is on and none of
     * featureFlags[46], [28] or [40] is set; applyInputMode sets those flags for some field
     * variations. Null text adds nothing, and with skipShort text of one char or less adds nothing
     * either.
     */
    private final void commitSpaceIfNeeded(String text, boolean skipShort) {
        if (text != null) {
            boolean wantSpace = true;
            if (skipShort && text.length() <= 1) {
                wantSpace = false;
            }
            if (ImeSettings.autoSpace && wantSpace && !ImeState.featureFlags[46] && !ImeState.featureFlags[28] && !ImeState.featureFlags[40]) {
                commitText(" ");
            }
        }
    }

    /**
     * Lets a digit or symbol join the composition, only while composing in languageMode 2: key
     * code 16 needs keyFlag 1 and composes in mode 2, and key code 32 needs keyType 33 without
     * keypad pinyin and composes in mode 1. Any other case returns false so the caller goes on.
     */
    private final boolean handleCandidateKey(KeyState state) {
        if (ImeState.featureFlags[4] && keyboardState.languageMode == 2) {
            switch (keyboardState.keyCode) {
                case 16:
                    if (keyboardState.keyFlag != 1) {
                        return false;
                    }
                    commitCandidate(state, (byte) 2);
                    return true;
                case 32:
                    if (keyboardState.keyType != 33 || ImeSettings.keypadPinyin) {
                        return false;
                    }
                    commitCandidate(state, (byte) 1);
                    return true;
            }
        }
        return false;
    }

    /**
     * Opens the tool panel over the candidate bar and counts the opening in pref 1688; the word
     * store gets the current connection only when it is first built.
     */
    private final void openToolPanel() {
        if (toolPanel == null) {
            toolPanel = new ToolPanel(this);
        }
        if (shortcutPanel == null) {
            shortcutPanel = new WordStore(imeService, inputConnection);
        } else {
            shortcutPanel.reset();
        }
        imeService.candidateBarView.invalidate();
        toolPanel.refresh();
        ImeState.prefs.addCount(1688);
        candidateState.resetAll();
    }

    /**
     * Commits the composition as it stands, only when featureFlags[11] (from prepareCommit in
     * refreshCandidateView) is set and prepareCommit succeeds again with the sub-list's selected
     * label. Key types 33 and 35 commit titleString, others the composing text, and a locked list
     * is closed afterwards.
     */
    private final void commitSelectedCandidate() {
        boolean committed = false;
        String selectedText = null;
        if (ImeState.featureFlags[11]) {
            if (subList != null) {
                selectedText = subList.getSelectedLabel();
            }
            committed = candidateState.prepareCommit(selectedText, true);
        }
        if (committed) {
            if (keyboardState.keyType == 33 || keyboardState.keyType == 35) {
                selectedText = ImeState.titleString.value;
            } else {
                selectedText = candidateState.getComposing(false);
            }
            commitText(selectedText);
            clearComposition();
            if (keyboardState.isLocked) {
                dispatchFunctionKey(4);
            }
        }
    }

    /**
     * Runs while a key is still down (currentKey.code is 0), or for a 12-key hardware key that
     * multi-taps before it is handled. It updates only the hint and the multi-tap cycle from
     * prevKey; nothing is committed except through handleSpaceKey.
     */
    private final void processHardKey() {
        boolean showHint = false;
        // An empty prevKey hides the hint and drops any pending reset left by a delete.
        if (prevKey.code == 0) {
            showHint(null);
            keyResetPending = false;
            return;
        }
        // Same split as processKeyEvent: 0x0B0003 gives mode 0xB0000 (720896) and code 3, which
        // the hint shows as symbolChars[3].
        int mode = prevKey.code & 0xff0000;
        int code = prevKey.code & 0xffff;
        // Code 74 runs handleSpaceKey only when shortcut mode, featureFlags[1] and association
        // mode are all off.
        if (code == 74) {
            if (!shortcutActive && !ImeState.featureFlags[1] && !ImeState.featureFlags[9]) {
                handleSpaceKey();
            }
        } else if (shortcutActive && (code == 36 || code == 11)) {
            if (code == 11) {
                handleSpaceKey();
            } else {
                setComposing(null);
            }
        } else {
            // Any other key ends shortcut mode unless a list is held or locked, and the composed
            // punctuation is finished as typed text.
            if (shortcutActive && !keyboardState.isHeldOrLocked() && code != 11) {
                shortcutActive = false;
                shortcutIndex = -1;
                finishComposing();
            }
            // Multi-tap: repeated presses of one key cycle through its characters
            if (keyboardState.isShifted) {
                if (!prevKey.visible) {
                    // The same key again advances the cycle; a different key cancels the previous
                    // preview, clears shown candidates and loads the new key's chars.
                    if (keyMapIndex == prevKey.kind) {
                        if (cycleCount > 1) {
                            imeService.startRunner(-1);
                            if (ImeState.candidateAreaShown) {
                                clearComposition();
                            }
                            // The index wraps: with three chars it goes 0, 1, 2, 0.
                            cycleIndex++;
                            if (cycleIndex >= cycleCount) {
                                cycleIndex = 0;
                            }
                        }
                    } else {
                        cancelPendingInput();
                        if (ImeState.candidateAreaShown) {
                            clearComposition();
                        }
                        keyMapIndex = prevKey.kind;
                        // A codeLength above 65535 marks a key with no multi-tap chars, so cycling
                        // stops.
                        if (imeService.mainView.currentMap.keys[keyMapIndex].codeLength > 65535) {
                            cycleCount = 0;
                            keyMapIndex = 0;
                        } else {
                            // toChars(true) gives 15 char slots plus the count in slot 15. The
                            // non-null slots are packed into cycleCodes, and the cycle starts at
                            // the packed index of the first char from slot 5 on: with chars only
                            // in slots 4, 5 and 6, cycleCodes holds those three and cycleIndex
                            // starts at 1, the slot-5 char.
                            char[] chars = imeService.mainView.currentMap.keys[keyMapIndex].toChars(true);
                            cycleCount = chars[15];
                            cycleCodes = new int[cycleCount];
                            int savedIndex = 0;
                            int validCount = 0;
                            for (int i = 0; i < 15; i++) {
                                if (i == 5) {
                                    savedIndex = validCount;
                                }
                                if (chars[i] != '\0') {
                                    cycleCodes[validCount] = chars[i];
                                    validCount++;
                                }
                            }
                            // A key with one char or none does not cycle, so keyMapIndex goes back
                            // to 0.
                            if (cycleCount > 1) {
                                cycleIndex = (byte) savedIndex;
                            } else {
                                cycleIndex = 0;
                                keyMapIndex = 0;
                            }
                        }
                    }
                }
                // prevKey now carries the cycled char with mode 0, and candState 0 lets the hint
                // below show it.
                if (cycleCount > 1) {
                    prevKey.code = cycleCodes[cycleIndex];
                    candState = 0;
                    code = cycleCodes[cycleIndex];
                    mode = 0;
                }
            }
        }
        // A hint shows only when suggestions are on, no preview is pending and the key was not
        // committed. Mode 0 shows the char, upper-cased for tags 1 and 2, when hasCandidateInSlot
        // allows it; 0x10000 shows the key's text; 0xB0000 shows a symbolChars entry; every other
        // mode hides the hint.
        if (imeConfig.suggestEnabled && candState == 0 && !prevKey.committed) {
            String label;
            switch (mode) {
                case 0:
                    if (code == 0) {
                        label = null;
                        break;
                    }
                    if (!hasCandidateInSlot()) {
                        label = null;
                        break;
                    }
                    label = String.valueOf((char) (code >= 97 && code <= 122 && (prevKey.tag == 2 || prevKey.tag == 1) ? code - 32 : code));
                    showHint = true;
                    break;
                case 65536:
                    label = prevKey.text;
                    showHint = true;
                    break;
                case 720896:
                    label = String.valueOf(symbolChars[code & 0xf]);
                    showHint = true;
                    break;
                default:
                    label = null;
                    break;
            }
            if (showHint) {
                showHint(String.valueOf(label));
            } else {
                showHint(null);
            }
        } else {
            showHint(null);
        }
    }

    /**
     * Handles the finished key in currentKey and resets it at the end on every path except the
     * early return after a hold. The key's class picks the path; class values are multiples of
     * 0x10000, such as 0xF0000 (983040) for function keys and 0xC0000 (786432) for a handwriting
     * result.
     */
    private final void processKeyEvent() {
        String selectedLabel = null;
        int funcCode = 4;
        // One key is swallowed after a delete ended a hold, so it cannot act on the list that just
        // closed.
        if (keyResetPending) {
            keyResetPending = false;
            prevKey.reset();
            currentKey.reset();
            return;
        }
        ImeState.lastKeyCode = currentKey.code;
        // 0xF0024 splits into class 0xF0000 and key value 36, the delete function key.
        int keyClass = currentKey.code & 0xff0000;
        int keyCode = 0xffff & currentKey.code;
        // Preset from the key class; paths that change candidates set it again, and the
        // commitCharKey path clears it.
        keyHandled = shouldSyncCandidates(keyClass, keyCode);
        // A delete on an empty composition outside association mode; together with keyHandled it
        // makes refreshMode 1 below.
        boolean emptyDelete = keyCode == 36 && candidateState.getCharCount() == 0 && !ImeState.featureFlags[9];
        // In uiMode 1 with pref 1815 on, punctuation and symbol keys of class 0 are counted: codes
        // 32-47, 58-64, 91-96 and above 122, which skips digits and letters.
        if (ImeState.uiMode == 1 && keyClass == 0 && ImeState.prefs.getBoolean(1815)
                && (keyCode > 31 && keyCode < 48 || keyCode > 57 && keyCode < 65 || keyCode > 90 && keyCode < 97 || keyCode > 122)
                && ImeState.wordFrequencyTable != null) {
            ImeState.wordFrequencyTable.recordEntry(String.valueOf((char) keyCode), imeConfig.keyCategory);
        }
        // Keys not in mode 2 add to a counter per keyCategory: categories 1 to 14 map to prefs
        // 1656 to 1669, so category 3 adds to 1658.
        if (ImeState.prefs.getBoolean(1815) && ImeState.uiMode == 1 && currentKey.mode != 2) {
            int category = imeConfig.keyCategory;
            if (category > 0 && category <= 14) {
                DataStore prefs = ImeState.prefs;
                category += 1656;
                prefs.addCount(category - 1);
            }
        }
        // Buffered chars are flushed before every key except the delete function key and class
        // 0xE0000.
        if ((keyClass != 983040 || keyCode != 36) && keyClass != 917504) {
            candidateState.flushPendingChars();
        }
        switch (keyClass) {
            // Class 0x10000 is a key with a whole text, committed as is once any composition is
            // cleared, and recorded when pref 1815 is on.
            case 65536:
                clearComposition();
                if (ImeState.uiMode == 1 && ImeState.prefs.getBoolean(1815) && ImeState.wordFrequencyTable != null) {
                    ImeState.wordFrequencyTable.recordEntry(currentKey.text, imeConfig.keyCategory);
                }
                commitText(currentKey.text);
                break;
            // Class 0x20000 is a command key: its text after the first two chars goes to
            // BitmapLoader.handleCommand, and the keyboard switches to key type 52. A null text
            // does nothing.
            case 131072: {
                String command = currentKey.text;
                if (command != null) {
                    clearComposition();
                    BitmapLoader.handleCommand(command.substring(2));
                    keyboardState.setKeyTypeClearing((byte) 52);
                    imeConfig.needsUpdate = true;
                }
                break;
            }
            // Class 0x70000 is a sub-list pick, reported to the core with the caret position when
            // a sub-list exists; the composition is then rebuilt by key type with no new char.
            case 458752:
                if (subList != null) {
                    ImeState.sendCoreEventTriple((byte) 9, (byte) 1, (byte) ImeState.caretPosition);
                }
                if (ImeState.prefs.getBoolean(1815) && ImeState.caretPosition == candidateState.listCount && ImeState.caretPosition > 0
                        && candidateState.candidates[ImeState.caretPosition - 1].charAt(0) == '\u82f1') {
                    ImeState.prefs.addCount(1714);
                }
                commitCandidateByMode(null);
                break;
            // Classes 0x80000 and 0xE0000 are a picked candidate held in titleString. A held list
            // or cursor mode commits it at once; otherwise handleCandidateItem decides.
            case 524288:
            case 917504: {
                boolean listMode = keyboardState.isHeld || ImeState.isCursorMoving;
                if (currentKey.dirty) {
                    // Closing the panel reloads its pages, which moves the title to their first
                    // word, so the picked item is kept across the close.
                    CoreString picked = new CoreString();
                    picked.copy(ImeState.titleString);
                    candidateState.queryWord = null;
                    dispatchFunctionKey(4);
                    ImeState.titleString.copy(picked);
                }
                // Nothing is committed unless the title is the special index -14, which
                // handleCandidateItem handles without a value.
                if (ImeState.titleString.value == null && ImeState.titleString.index != -14) {
                    break;
                }
                if (listMode) {
                    String value = ImeState.titleString.value;
                    boolean isEmoji;
                    if (ImeState.titleString.isEmoji()) {
                        if (ImeState.eventKind != 2) {
                            ImeState.titleString.value = ImeState.emojiPanel.getEmojiText(ImeState.titleString.emojiIndex);
                        }
                        isEmoji = true;
                    } else {
                        isEmoji = false;
                    }
                    commitAndLog(ImeState.titleString.value);
                    // Pref 1881 stores 3 after an emoji commit at caret position 3, or 4 after any
                    // commit at caret position 4; function key 7 later restores the caret from it.
                    if (isEmoji && ImeState.caretPosition == 3) {
                        ImeState.prefs.setInt(1881, 3);
                    } else if (ImeState.caretPosition == 4) {
                        ImeState.prefs.setInt(1881, 4);
                    }
                    // The value read before emoji conversion goes to submitText, and the title is
                    // then emptied.
                    ImeState.inputManager.submitText(value);
                    ImeState.titleString.value = null;
                    break;
                }
                handleCandidateItem(ImeState.titleString);
                break;
            }
            // Class 0x90000 is a sub-list pick. In sub-list mode 3 the selected text, upper-cased
            // when the first char flag is 1, is appended and fusedInput set. With no char left to
            // convert, the whole composition is committed as an English word with an optional
            // space; otherwise the composition is rebuilt in mode 2.
            case 589824: {
                String currentText;
                if (subList.mode == 3) {
                    currentText = ImeState.titleString.value;
                    if (candidateState.charFlags[0] == 1) {
                        currentText = currentText.toUpperCase();
                    }
                    if (ImeState.featureFlags[1]) {
                        resetShiftState();
                    }
                    candidateState.appendText(currentText, currentText.length());
                    fusedInput = true;
                } else {
                    currentText = null;
                }
                ImeState.sendCoreEventTriple((byte) 9, (byte) 1, (byte) (subList.getSelectedIndex() + 1));
                if (candidateState.getCurrentChar() == null) {
                    candidateState.setEnglishWord(candidateState.getComposing(false), false);
                    candidateState.flushPendingChars();
                    String text = candidateState.getComposing(false);
                    commitText(text);
                    commitSpaceIfNeeded(text, false);
                    ImeState.sendCoreEventText((byte) 19, text);
                    clearComposition();
                    break;
                }
                ImeState.sendCoreEventText((byte) 17, currentText);
                commitCandidate(null, (byte) 2);
                break;
            }
            // Class 0xA0000 confirms a selection. The pendingType switch first settles the
            // candidates and reads the sub-list's selected raw label and index; the label then
            // picks the action.
            case 655360: {
                if (currentKey.dirty) {
                    dispatchFunctionKey(4);
                }
                int selectedIndex;
                switch (keyboardState.pendingType) {
                    case 1:
                    case 2:
                        // While composing, the first candidate is committed only when the typed
                        // input is fully matched (matched length as in commitCharKey); the
                        // sub-list is reset in every composing case.
                        if (ImeState.featureFlags[4]) {
                            if (candidateState.candidateTotal > 0) {
                                if (keyboardState.isLocked) {
                                    ImeState.titleString.copy(imeService.candidateView.getCurrentKeyMap().getCenterItem());
                                } else {
                                    imeService.candidateBarView.copyFirstWord();
                                }
                                int[] matchInfo;
                                synchronized (ImeState.engine) {
                                    matchInfo = ImeState.engine.PlMatchInfo(0);
                                }
                                if (keyboardState.keyType == 35 && ImeState.variantCodeMode) {
                                    matchInfo[1] = candidateState.charCount;
                                }
                                if (candidateState.isAtEnd(matchInfo[1])) {
                                    if (subList != null) {
                                        selectedLabel = subList.getSelectedRawLabel();
                                        selectedIndex = subList.getSelectedIndex();
                                        subList.reset();
                                    } else {
                                        selectedIndex = 0;
                                        selectedLabel = null;
                                    }
                                    if (ImeState.uiMode == 1 && ImeState.prefs.getBoolean(1815) && ImeState.wordFrequencyTable != null) {
                                        ImeState.wordFrequencyTable.recordEntry(ImeState.titleString.value, imeConfig.keyCategory);
                                    }
                                    handleCandidateItem(ImeState.titleString);
                                    break;
                                }
                                if (subList != null) {
                                    subList.reset();
                                }
                                selectedIndex = 0;
                                break;
                            }
                            if (subList != null) {
                                subList.reset();
                                selectedIndex = 0;
                                break;
                            }
                            selectedIndex = 0;
                            break;
                        }
                        // Without a composition the preview is cancelled and the label read; when
                        // nothing is shown and candState is 0, the sub-list keeps its items and
                        // only loses its selection.
                        cancelPendingInput();
                        if (subList != null) {
                            selectedLabel = subList.getSelectedRawLabel();
                            selectedIndex = subList.getSelectedIndex();
                            if (candState <= 0 && !ImeState.candidateAreaShown) {
                                subList.clearPendingSelection();
                                subList.clearSelection();
                                break;
                            }
                            subList.reset();
                            break;
                        }
                        selectedIndex = 0;
                        break;
                    case 3:
                        if (candidateState.candidateTotal > 0) {
                            if (keyboardState.isLocked) {
                                ImeState.titleString.copy(imeService.candidateView.getCurrentKeyMap().getCenterItem());
                            } else {
                                imeService.candidateBarView.copyFirstWord();
                            }
                        }
                        if (subList != null) {
                            selectedLabel = subList.getSelectedRawLabel();
                            selectedIndex = subList.getSelectedIndex();
                            subList.reset();
                        } else {
                            selectedIndex = 0;
                        }
                        if (candidateState.candidateTotal > 0) {
                            handleCandidateItem(ImeState.titleString);
                        }
                        ImeState.queryHandWriting();
                        break;
                    default:
                        if (subList != null) {
                            selectedLabel = subList.getSelectedRawLabel();
                            selectedIndex = subList.getSelectedIndex();
                            subList.reset();
                            break;
                        }
                        selectedIndex = 0;
                        break;
                }
                if (candidateState.candidateTotal > 0) {
                    clearComposition();
                }
                // selectedIndex is sent to the core 1-based. A label "Z+..." runs the command
                // after its first two chars, as class 0x20000 does; "F" plus a number runs that
                // function key, so "F22" pages up, while a bad or non-positive number does
                // nothing; any other label is committed, as emoji text when the emoji panel knows
                // it.
                if (selectedLabel != null) {
                    selectedIndex++;
                    ImeState.sendCoreEventTriple((byte) 9, (byte) 1, (byte) selectedIndex);
                    if (selectedLabel.startsWith("Z+")) {
                        clearComposition();
                        BitmapLoader.handleCommand(selectedLabel.substring(2));
                        keyboardState.setKeyTypeClearing((byte) 52);
                        imeConfig.needsUpdate = true;
                        break;
                    }
                    if (selectedLabel.startsWith("F")) {
                        String number = selectedLabel.substring(1);
                        int labelCode = 0;
                        try {
                            labelCode = Integer.parseInt(number);
                        } catch (Exception ignored) {
                        }
                        if (labelCode > 0) {
                            dispatchFunctionKey(labelCode);
                        }
                        break;
                    }
                    byte index = ImeState.emojiPanel.getEmojiIndex(selectedLabel);
                    commitAndLog(index > -1 ? ImeState.emojiPanel.getEmojiText(index) : selectedLabel);
                }
                break;
            }
            // Class 0xB0000 holds symbol keys composed by key type; codes 720945 to 720950 (key
            // values 49 to 54) are reported as 240 to 245.
            case 720896:
                if (currentKey.code >= 720945 && currentKey.code <= 720950) {
                    ImeState.sendCoreEventTriple((byte) 8, (byte) 1, (byte) (currentKey.code - 720945 + 240));
                }
                commitCandidateByMode(currentKey);
                break;
            case 786432: {
                // Handwriting result: switch to pending type 3. Every handwriting string becomes a
                // candidate, and the first one not skipped becomes shownResult.
                ImeState.featureFlags[9] = false;
                // A handwriting result on key type 37 also resets the map's flag and
                // featureFlags[8].
                if (keyboardState.keyType == 37) {
                    imeService.mainView.currentMap.resetFlag = 0;
                    ImeState.featureFlags[8] = false;
                }
                keyboardState.pendingType = 3;
                needsCandRefresh = true;
                if (keyboardState.keyType != 36 && keyboardState.keyType != 37) {
                    candidateState.setCandidateList(null);
                } else {
                    candidateState.setCandidateList(ImeState.menuLabels);
                }
                candidateState.candidateTotal = ImeState.candidateStrings != null ? ImeState.candidateStrings.length : 0;
                ImeState.hintStyle = 4;
                ImeState.isResultShown = true;
                ImeState.shownResult = "";
                int first;
                // Leading skipped candidates are passed over; first stops at the first index that
                // isHeartCandidate rejects.
                for (first = 0; candidateState.isHeartCandidate(first); first++) {
                }
                if (ImeState.candidateStrings != null && ImeState.candidateStrings.length > first
                        && ImeState.candidateStrings[first] != null) {
                    ImeState.shownResult = ImeState.candidateStrings[first].value;
                    if (ImeState.emojiPanel != null) {
                        byte idx = ImeState.emojiPanel.getEmojiIndex(ImeState.shownResult);
                        if (idx > -1) {
                            ImeState.shownResult = ImeState.emojiPanel.getEmojiText(idx);
                        }
                    }
                }
                // The bridge is given labels only when shownResult is longer than one char.
                if (imeService.mainView.handCompose != null && !ImeState.featureFlags[38] && ImeState.shownResult.length() > 1) {
                    if (keyboardState.keyType == 36) {
                        imeService.mainView.handCompose.showLabels(ImeState.menuLabels);
                    } else if (keyboardState.keyType == 37) {
                        imeService.mainView.handCompose.showLabels(ImeState.menuLabels);
                    }
                }
                refreshCandidateView();
                break;
            }
            // Class 0xF0000 is a function key, reported as key value plus 128. funcCode starts at
            // 4, so key 1 in cursor mode becomes 4 and leaves cursor mode instead of opening a
            // list; keyCode then follows it for notifyStateChange.
            case 983040:
                ImeState.sendCoreEventTriple((byte) 8, (byte) 1, (byte) (keyCode + 128));
                if (!ImeState.isCursorMoving || keyCode != 1) {
                    funcCode = keyCode;
                }
                dispatchFunctionKey(funcCode);
                keyCode = funcCode;
                break;
            // Any other class is a char key. dispatchKey may consume it, and in uiMode 1 with key
            // code 48 the list is then closed with function key 4; otherwise commitCharKey types
            // it and keyHandled becomes false.
            default:
                if (dispatchKey(currentKey)) {
                    if (ImeState.uiMode == 1 && keyboardState.keyCode == 48) {
                        dispatchFunctionKey(4);
                    }
                    break;
                }
                commitCharKey(currentKey.code);
                keyHandled = false;
                break;
        }
        // refreshMode 2 is never overwritten here.
        if (ImeState.refreshMode != 2 && keyHandled && emptyDelete) {
            ImeState.refreshMode = 1;
        }
        // Candidates changed but the key was not marked handled, so pending ones are flushed once.
        if (needsCandRefresh && !keyHandled) {
            candidateState.flushPending(false);
            needsCandRefresh = false;
        }
        notifyStateChange((byte) 1, keyClass, keyCode);
        currentKey.reset();
    }

    /**
     * Returns true when candidates or a composition absorb the space. uiMode 2 commits
     * titleString; other modes commit the renderer's first text candidate or, if there is none, a
     * space followed by a clear. With no candidates but a composition, commitSelectedCandidate
     * runs. Otherwise the preview is cancelled, the composition cleared, and false lets the caller
     * type a space.
     */
    private boolean handleSpaceKey() {
        if (candidateState.candidateTotal > 0) {
            if (ImeState.uiMode != 2) {
                CoreString coreString = imeService.candidateBarView.renderer.getFirstTextCandidate();
                if (coreString != null) {
                    handleCandidateItem(coreString);
                } else {
                    commitText(String.valueOf(' '));
                    clearComposition();
                }
            } else {
                handleCandidateItem(ImeState.titleString);
            }
            if (currentKey.dirty) {
                dispatchFunctionKey(4);
            }
            return true;
        } else if (ImeState.featureFlags[4]) {
            commitSelectedCandidate();
            return true;
        } else {
            cancelPendingInput();
            clearComposition();
            return false;
        }
    }

    /**
     * Puts shift back to state 0; in uiMode 1 the keyboard is also marked for update and
     * startRunner(0) is called.
     */
    private final void resetShiftState() {
        keyboardState.setShiftState((byte) 0);
        if (ImeState.uiMode == 1) {
            imeConfig.needsUpdate = true;
            imeService.startRunner(0);
        }
    }

    /**
     * Only with isResultShown: replaces the composing text with shownResult minus its last char and ends
     * composing. "abc" leaves "ab"; one char or null leaves an empty composing text.
     */
    private final void commitComposingText() {
        if (ImeState.isResultShown) {
            String value = "";
            if (ImeState.shownResult != null) {
                int len = ImeState.shownResult.length();
                if (len > 1) {
                    String shown = ImeState.shownResult;
                    len--;
                    value = shown.substring(0, len);
                }
            }
            // With pref 1822 and a theme manager, the theme is refreshed before the composing text
            // changes, as case 40 of handleSpecialKey also does.
            if (ImeState.prefs.getBoolean(1822) && ImeState.themeManager != null) {
                ImeState.themeManager.refresh();
            }
            inputConnection.setComposingText(value, 1);
            endComposing(true);
        }
    }

    /**
     * Decides whether a plain key's hint may show. A positive global hintKeyId allows it for all
     * keys; otherwise modes 5, 6 and 7 never allow it, modes 0 to 4 need a non-zero modeHintKeyIds
     * entry, and any other mode allows it. For example, mode 2 with modeHintKeyIds[2] equal to 0
     * gives false.
     */
    private final boolean hasCandidateInSlot() {
        boolean available = true;
        if (ImeState.skinManager.subConfig.hintKeyId <= 0) {
            if (prevKey.mode != 6 && prevKey.mode != 5 && prevKey.mode != 7) {
                if (prevKey.mode == 0 && ImeState.skinManager.subConfig.modeHintKeyIds[0] == 0) {
                    available = false;
                } else if (prevKey.mode == 4 && ImeState.skinManager.subConfig.modeHintKeyIds[4] == 0) {
                    available = false;
                } else if (prevKey.mode == 3 && ImeState.skinManager.subConfig.modeHintKeyIds[3] == 0) {
                    available = false;
                } else if (prevKey.mode == 2 && ImeState.skinManager.subConfig.modeHintKeyIds[2] == 0) {
                    available = false;
                } else if (prevKey.mode == 1 && ImeState.skinManager.subConfig.modeHintKeyIds[1] == 0) {
                    available = false;
                }
            } else {
                available = false;
            }
        }
        return available;
    }

    /**
     * Start of the editor's selection, or 0 with no connection or no extracted text; only the
     * input log of a delete uses it.
     */
    private final int getCursorPosition() {
        if (inputConnection != null) {
            ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
            return extractedText != null ? extractedText.selectionStart : 0;
        } else {
            return 0;
        }
    }

    /**
     * Returns true only when the update activity was launched, so the close key and function key 8
     * skip hiding the keyboard. It acts when update notices are on, the manager exists and
     * isNetworkReady is false, with notification item 16 present and not dismissed; starting the
     * UpdateTask directly still returns false.
     */
    private final boolean handleUpgradeRequest() {
        if (ImeSettings.updateNotifyEnabled && ImeState.notificationManager != null && !ImeState.isNetworkReady) {
            NotificationItem page = ImeState.notificationManager.getItem(16);
            if (page != null && !page.isDismissed) {
                DeviceUtil.updateProxySettings(imeService);
                if (ImeState.networkType == 3) {
                    // Network type 3 starts the update task directly, unless either download task is
                    // already running.
                    if (!DownloadTask.isTaskActive(68) && !DownloadTask.isTaskActive(51)) {
                        page.markRead();
                        ImeState.notificationManager.clearBadge();
                        new UpdateTask(imeService, true, false, null);
                    }
                } else if (ImeState.prefs.getInt(1883) == 0) {
                    page.markRead();
                    ImeState.notificationManager.clearBadge();
                    Intent intent = new Intent();
                    intent.setClass(imeService, ImeUpdateActivity.class);
                    intent.putExtra("from_keyboard", true);
                    intent.putExtra("type", (byte) 7);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    imeService.startActivity(intent);
                    return true;
                }
            }
        }
        // Offers the file at pendingApkPath to the package installer, then clears the name so it
        // is offered only once. This path still returns false.
        if (ImeState.pendingApkPath != null) {
            File file = new File(ImeState.pendingApkPath);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            imeService.startActivity(intent);
            ImeState.pendingApkPath = null;
        }
        return false;
    }

    /**
     * Runs from clearComposition while a handwriting result is shown: the engine's first candidate
     * is committed through queryMatchInfo(0, true), and if candidates remain the handwriting is
     * queried again.
     */
    private final void flushHardwareCandidates() {
        if (keyboardState.pendingType == 3 && ImeState.handWriting != null) {
            queryMatchInfo(0, true);
            if (ImeState.handWriting.HWCount() > 0) {
                ImeState.queryHandWriting();
            }
        }
    }

    /**
     * A media item opens its page by type and sub type; otherwise popup handler 4 opens over the
     * bar in uiMode 2 or over the keyboard in other modes. Pending words are reset and pref 1690
     * counted either way.
     */
    private final void showCandidateMenu() {
        if (candidateState.mediaItemAlt != null) {
            byte id = candidateState.mediaItemAlt.getType();
            byte subId = candidateState.mediaItemAlt.getSubType();
            candidateState.openMedia(id, subId);
        } else {
            ImeState.keymapPopup.setPopupHandler((byte) 4);
            imeService.candidateBarView.renderer.setHoverHintRect();
            imeService.candidateBarView.invalidate();
            if (ImeState.uiMode == 2) {
                ImeState.keymapPopup.show(imeService.candidateBarView);
            } else {
                ImeState.keymapPopup.show(imeService.mainView);
            }
        }
        candidateState.resetAll();
        ImeState.prefs.addCount(1690);
    }

    /**
     * Returns the association flag featureFlags[9] after the mode change. While composing,
     * momentaryText is committed first. The associate setting (hwAssociateMode while handwriting)
     * toggles the flag for 1, forces it on for 2, and leaves it as it is for other values.
     */
    private final boolean updateCandidateMode(String momentaryText, boolean followLock) {
        if (ImeState.uiMode == 1) {
            imeService.mainView.resetSubList();
        }
        if (ImeState.featureFlags[4] && momentaryText != null) {
            commitText(momentaryText);
        }
        switch (keyboardState != null && keyboardState.pendingType == 3 ? ImeSettings.hwAssociateMode : ImeSettings.associateMode) {
            case 1:
                ImeState.featureFlags[9] = !ImeState.featureFlags[9];
                break;
            case 2:
                ImeState.featureFlags[9] = true;
                break;
            default:
                break;
        }
        return ImeState.featureFlags[9];
    }

    /**
     * Resets the caret, association mode and both keys, sets hintStyle, asks for refreshMode 1 and
     * runs update() at once; function key 74 calls it with style 12.
     */
    private void resetInputState(byte statusMode) {
        ImeState.caretPosition = 0;
        ImeState.featureFlags[9] = false;
        ImeState.hintStyle = statusMode;
        currentKey.reset();
        prevKey.reset();
        imeService.candidateBarView.setStrings();
        ImeState.refreshMode = 1;
        update();
    }

    /**
     * Whether the key counts as candidate-changing. Key value 36 always does; classes 0xF0000,
     * 0xE0000 and 0x80000 do only with composed chars, or with a handwriting result or candidate
     * area shown; a handwriting result (0xC0000) always does; every other class does not. Function
     * key 38 with nothing composed or shown gives false.
     */
    private final boolean shouldSyncCandidates(int keyClass, int keyCode) {
        boolean sync = true;
        if (keyCode != 36) {
            if (keyClass != 983040 && keyClass != 917504 && keyClass != 524288) {
                if (keyClass != 786432) {
                    sync = false;
                }
            } else {
                sync = candidateState.getCharCount() > 0
                        || keyboardState.pendingType == 3 && (ImeState.isResultShown || ImeState.candidateAreaShown);
            }
        }
        return sync;
    }

    /**
     * Does nothing unless isResultShown is set. The flag is cleared first, so the clearComposition call
     * below does not flush handwriting a second time.
     */
    public final void endComposing(boolean check) {
        if (ImeState.isResultShown) {
            ImeState.isResultShown = false;
            finishComposing();
            clearComposition();
            ImeState.queryHandWriting();
        }
    }

    /**
     * Cancels the suggestion runner if there is one; clearFlag also sets dirtyCount to 0.
     */
    public final void clearSuggestions(boolean clearFlag) {
        if (clearFlag) {
            ImeState.dirtyCount = 0;
        }
        if (suggestRunner != null) {
            suggestRunner.cancel();
        }
    }

    /**
     * The one path that writes committed text to the editor. The multi-tap preview is finished
     * first so it stays ahead of the new text, the connection is fetched again, and the text goes
     * to the handCompose bridge (featureFlags[39]) or to the connection, dismissing the bridge
     * when featureFlags[38] is set. Null text skips the editor but still runs the key reset and
     * list cleanup below.
     */
    public final void commitText(String text) {
        cancelPendingInput();
        tabLatched = false;
        QueryHub.withdraw();
        if (text != null) {
            inputConnection = imeService.getCurrentInputConnection();
            if (inputConnection != null) {
                ImeState.prefs.addCount(1908);
                if (imeService.mainView.handCompose == null || !ImeState.featureFlags[39]) {
                    if (imeService.mainView.handCompose != null && ImeState.featureFlags[38]) {
                        imeService.mainView.handCompose.dismiss();
                    }
                    inputConnection.commitText(text, 1);
                } else {
                    imeService.mainView.handCompose.inputText(text, false);
                }
                // Every commit is reported to the core as event 19, counted in pref 1908, and
                // logged when pref 1813 and the log exist; key code 16 also adds the text length
                // to pref 1674 or 1672, chosen by keyFlag.
                ImeState.sendCoreEventText((byte) 19, text);
                // In fullscreen mode composing is finished after each commit.
                if (imeService.isFullscreenMode()) {
                    finishComposing();
                }
                if (keyboardState.keyCode == 16 && ImeState.prefs.getBoolean(1815)) {
                    if (keyboardState.keyFlag == 0) {
                        ImeState.prefs.addCount(1674, text.length());
                    } else {
                        ImeState.prefs.addCount(1672, text.length());
                    }
                }
                if (ImeService.inputLog != null && ImeState.prefs.getBoolean(1813)) {
                    ImeService.inputLog.append(text);
                }
            }
        }
        currentKey.reset();
        // In uiMode 1, once no list is held or pressed and the key code is not 48, the shown list
        // drops its selection when its mode is 0 or its items otherwise, on the candidate popup if
        // it is showing, else on the keyboard.
        switch (ImeState.uiMode) {
            case 1:
                if (!keyboardState.isHeld && !keyboardState.isPressed && keyboardState.keyCode != 48) {
                    if (imeService.candidateView.isShowing()) {
                        if (imeService.candidateView.candidateList != null) {
                            if (imeService.candidateView.candidateList.mode != 0) {
                                imeService.candidateView.setListItems(null);
                                return;
                            }
                            imeService.candidateView.clearListSelection();
                            return;
                        }
                        return;
                    } else if (imeService.mainView.candidateList != null) {
                        if (imeService.mainView.candidateList.mode != 0) {
                            imeService.mainView.setListItems(null);
                            return;
                        }
                        imeService.mainView.clearListSelection();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clears candidates and finishes composing; with refreshKeyboard both keys are also reset and
     * update() runs.
     */
    public final void clearAll(boolean refreshKeyboard) {
        clearComposition();
        finishComposing();
        if (refreshKeyboard) {
            resetKeys();
            update();
        }
    }

    public final void showHint(String text) {
        if (hintView != null) {
            hintPending = true;
            if (text == null) {
                hintView.setHintStr(null);
                hintVisible = false;
                return;
            }
            hintVisible = true;
            hintView.setHintStr(text);
            // The settings-section layout anchors the hint at the map's section start and at
            // keymapHeight minus sectionLength.
            if (imeConfig.useSettingsSection) {
                hintX = imeService.mainView.currentMap.sectionStart;
                hintY = ImeState.keymapHeight - imeService.mainView.currentMap.sectionLength;
            } else {
                // Centered layout: x is half of keyboardViewWidth, and y centers the hint in the space
                // below keymapHeight. For example, screenHeight 800, keymapHeight 500 and windowHeight
                // 100 give y = (800 - 500 - 100) / 2 + 500 = 600.
                hintX = ImeState.keyboardViewWidth >> 1;
                hintY = (((ImeState.displayHeight - ImeState.keymapHeight) - hintView.windowHeight) >> 1) + ImeState.keymapHeight;
            }
            // Both layouts then shift by the view's origin and window y, and x moves left by half
            // the hint width: with keyboardViewWidth 480, origin 0 and hintWidth 100, x is 240 -
            // 50 = 190.
            hintX += hintView.hintOriginX;
            hintY -= hintView.windowY;
            hintX -= hintView.hintWidth >> 1;
        }
    }

    /**
     * Runs function key fnCode. Stats are recorded in uiMode 1, and the handCompose bridge may
     * consume the key first. Most paths end by resetting currentKey and setting dataBuffer[1] back
     * to 0; the bridge's early return and the blocked return in case 15/16 skip that. Many cases
     * finish by setting imeConfig.needsUpdate, which update() reads.
     */
    public final void dispatchFunctionKey(int fnCode) {
        String label = null;
        ImeState.dataBuffer[1] = 1;
        // With pref 1815 on, every key is counted per keyCategory, with extra counters for key 22
        // and key 23.
        if (ImeState.uiMode == 1 && ImeState.prefs.getBoolean(1815)) {
            ImeState.prefs.recordKey(imeConfig.keyCategory, fnCode);
            if (fnCode == 22) {
                ImeState.prefs.addCount(1676);
            } else if (fnCode == 23) {
                ImeState.prefs.addCount(1678);
            }
        }
        ImeState.dataBuffer[1] = 2;
        if (imeService.mainView.handCompose != null && ImeState.featureFlags[39]) {
            ImeState.dataBuffer[1] = 3;
            if (imeService.mainView.handCompose.onFunctionKey(fnCode)) {
                ImeState.dataBuffer[1] = 44;
                return;
            }
        }
        ImeState.dataBuffer[1] = 4;
        ImeState.dataBuffer[2] = (byte) fnCode;
        switch (fnCode) {
            // Keys 1 and 7 open a list found with engine input type 6, only with no composition
            // and, in uiMode 1, on a key whose label is non-empty and becomes pendingLabel. Key 7
            // restores the caret from pref 1881. uiMode 2 enters cursor mode in the bar; other
            // modes hold the list with popupFlags 17.
            case 1:
            case 7:
                if (!ImeState.featureFlags[4]) {
                    if (ImeState.uiMode == 1) {
                        ImeItem item = imeService.mainView.currentMap.currentItem;
                        if (item == null) {
                            break;
                        }
                        label = item.label;
                        if (ImeState.uiMode == 1 && (label == null || label.equals(""))) {
                            break;
                        }
                    }
                    clearComposition();
                    candidateState.inputType = 6;
                    synchronized (ImeState.engine) {
                        ImeState.engine.PlFind(candidateState.charCodes, 0, candidateState.inputType);
                    }
                    candidateState.findAndShow();
                    if (fnCode == 7) {
                        ImeState.caretPosition = ImeState.prefs.getByte(1881);
                    } else if (!ImeState.featureFlags[40] && !ImeState.featureFlags[46]) {
                        ImeState.caretPosition = 0;
                    } else {
                        ImeState.caretPosition = 0;
                    }
                    if (ImeState.uiMode == 2) {
                        ImeState.isCursorMoving = true;
                        candidateState.loadSpecialList();
                        imeService.switchCandHandler();
                        refreshCandidateView();
                        subList.setSelectedIndexNow(ImeState.caretPosition);
                        break;
                    }
                    keyboardState.isHeld = true;
                    keyboardState.isPressed = false;
                    keyboardState.isLocked = false;
                    imeConfig.popupFlags = 17;
                    pendingLabel = label;
                }
                break;
            // Keys 3 and 119 switch language only if the keyboard is selectable. Key types 36 and
            // 37 swap with each other and set languageMode 1 or 2; any other type flips
            // languageMode between 1 and 2, first clearing featureFlags[1] and [2] for key code 16
            // or featureFlags[14] otherwise. Key 119 also plays a pending keymap animation once.
            case 3:
            case 119:
                if (keyboardState.isSelectable()) {
                    switch (keyboardState.keyType) {
                        case 36:
                            keyboardState.setKeyType((byte) 37);
                            keyboardState.languageMode = 1;
                            keyboardState.rememberShiftType();
                            break;
                        case 37:
                            keyboardState.setKeyType((byte) 36);
                            keyboardState.languageMode = 2;
                            keyboardState.rememberShiftType();
                            break;
                        default:
                            if (keyboardState.keyCode == 16) {
                                ImeState.featureFlags[2] = false;
                                ImeState.featureFlags[1] = false;
                            } else if (ImeState.featureFlags[14]) {
                                ImeState.featureFlags[14] = false;
                            }
                            if (keyboardState.languageMode == 2) {
                                keyboardState.languageMode = 1;
                                break;
                            }
                            keyboardState.languageMode = 2;
                            break;
                    }
                    if (fnCode == 119 && imeConfig.keymapAnim != 0) {
                        imeService.mainView.startKeymapAni(imeConfig.keymapAnim);
                        imeConfig.keymapAnim = 0;
                    }
                    clearComposition();
                    imeConfig.needsUpdate = true;
                    // The form chosen is kept: a return from English or numbers and the next field take it
                    keyboardState.saveState(false);
                }
                break;
            // Key 4 closes what is open, in this order: cursor mode ends with a clear; a locked
            // list closes by key code; an idle keyboard (not held, pressed or locked) goes back to
            // lastKeyType with its candidates dropped; a held or pressed list loses its three
            // flags and its list. Each path except cursor mode sets popupFlags 18.
            case 4:
                if (ImeState.isCursorMoving) {
                    ImeState.isCursorMoving = false;
                    clearComposition();
                    imeService.switchCandHandler();
                    break;
                }
                if (!keyboardState.isHeld && !keyboardState.isPressed) {
                    if (keyboardState.isLocked) {
                        switch (keyboardState.keyCode) {
                            case 16:
                                keyboardState.isLocked = false;
                                keyboardState.isHeld = false;
                                keyboardState.isPressed = false;
                                imeConfig.popupFlags = 18;
                                imeConfig.needsUpdate = true;
                                break;
                            // Key code 32 rebuilds candidates when the lock ends: typed chars are
                            // composed again from caret 0, an association query reloads its words
                            // with one extra slot for association, and handwriting fetches all of
                            // the engine's strings again.
                            case 32:
                                candidateState.buildCharBuffer(keyboardState.keyType);
                                ImeState.applyEngineConfig(false, keyboardState.isSpaceOnPhone());
                                switch (keyboardState.pendingType) {
                                    case 1:
                                    case 2:
                                        if (candidateState.charCount > 0) {
                                            ImeState.caretPosition = 0;
                                            commitCandidateByMode(null);
                                            break;
                                        }
                                        if (candidateState.queryWord == null && candidateState.queryIndex < 0) {
                                            break;
                                        }
                                        candidateState.loadWordsFor(candidateState.queryWord, -2, true);
                                        if (ImeState.hasAssociation) {
                                            candidateState.candidateTotal++;
                                        }
                                        ImeState.hintStyle = 1;
                                        break;
                                    case 3:
                                        if (ImeState.handWriting != null) {
                                            ImeState.handWriting.HWQueryCmd(0, 8196);
                                            int count = ImeState.handWriting.HWCount();
                                            if (count > 0) {
                                                ImeState.candidateStrings = new CoreString[count];
                                                for (int i = 0; i < count; i++) {
                                                    ImeState.candidateStrings[i] = new CoreString();
                                                    ImeState.handWriting.HWGetStr(ImeState.candidateStrings[i], i, 0);
                                                }
                                            }
                                        } else {
                                            ImeState.candidateStrings = null;
                                        }
                                        refreshCandidateView();
                                        break;
                                    default:
                                        break;
                                }
                                keyboardState.isLocked = false;
                                keyboardState.isHeld = false;
                                keyboardState.isPressed = false;
                                imeConfig.popupFlags = 18;
                                imeConfig.needsUpdate = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    candidateState.setCandidateList(null);
                    candidateState.candidateTotal = 0;
                    candidateState.inputType = 0;
                    keyboardState.setKeyType(keyboardState.lastKeyType);
                    imeConfig.popupFlags = 18;
                    imeConfig.needsUpdate = true;
                    break;
                }
                keyboardState.isLocked = false;
                keyboardState.isHeld = false;
                keyboardState.isPressed = false;
                imeConfig.popupFlags = 18;
                imeConfig.needsUpdate = true;
                candidateState.setCandidateList(null);
                break;
            // Key 6 switches to key type 49, only when nothing is composed.
            case 6:
                if (!ImeState.featureFlags[4]) {
                    clearComposition();
                    keyboardState.setKeyTypeClearing((byte) 49);
                    imeConfig.needsUpdate = true;
                }
                break;
            // Key 8 hides the keyboard unless handleUpgradeRequest opened the update activity.
            case 8:
                tabLatched = false;
                if (!handleUpgradeRequest()) {
                    imeService.hideSoft();
                }
                break;
            // Key 9 locks a list for the current map item's text, only when not already locked and
            // the text is non-empty. hintStyle 13, set by key 71, keeps the earlier pendingLabel.
            // With the input bar active, the caret moves to the end of the composition, counted in
            // code length.
            case 9:
                if (!keyboardState.isLocked) {
                    ImeItem item = imeService.mainView.currentMap.currentItem;
                    if (item != null) {
                        String text = item.text;
                        if (text != null && !text.equals("")) {
                            if (ImeState.featureFlags[9]) {
                                candidateState.setCandidateList(null);
                            }
                            if (ImeState.hintStyle != 13) {
                                pendingLabel = text;
                            }
                            imeConfig.popupFlags = 17;
                            keyboardState.isLocked = true;
                            keyboardState.isHeld = false;
                            keyboardState.isPressed = false;
                            candidateState.updateSpecialFlag();
                            if (isInputBarActive() && candidateState.getCharCount() > 0) {
                                String composition = candidateState.getComposing(true);
                                candidateState.caretPos = candidateState.countNonSpace(composition, composition.length());
                                candidateState.caretPos = candidateState.convertToCodeLength(candidateState.caretPos);
                                inputBar.postInvalidate();
                            }
                        }
                    }
                }
                break;
            // Keys 10 and 11 set shift. In uiMode 1 for key types 33 and 35 they only toggle
            // featureFlags[14]. Otherwise 10 sets shift state 1 when neither featureFlags[1] nor
            // [2] is set and 0 when either is, and 11 sets 2 unless featureFlags[2] is set, then
            // 0. With keyFlag 1 the composition is rebuilt in mode 2.
            case 10:
            case 11:
                if (ImeState.uiMode == 1 && (keyboardState.keyType == 33 || keyboardState.keyType == 35)) {
                    ImeState.featureFlags[14] = !ImeState.featureFlags[14];
                    imeConfig.needsUpdate = true;
                    break;
                }
                if (ImeState.shownResult != null) {
                    clearComposition();
                }
                if (fnCode == 10) {
                    if (!ImeState.featureFlags[1] && !ImeState.featureFlags[2]) {
                        keyboardState.setShiftState((byte) 1);
                    } else {
                        keyboardState.setShiftState((byte) 0);
                    }
                } else if (ImeState.featureFlags[2]) {
                    keyboardState.setShiftState((byte) 0);
                } else {
                    keyboardState.setShiftState((byte) 2);
                }
                imeConfig.needsUpdate = true;
                keyboardState.applyState(this);
                if (keyboardState.keyFlag == 1) {
                    commitCandidate(null, (byte) 2);
                }
                if (keyboardState.isLocked) {
                    imeService.candidateView.resetSize();
                }
                break;
            // Key 13 needs a storage directory; without one a short toast shows the sdcard_removed
            // string.
            case 13:
                if (ImeState.hasStorageDir) {
                    ActionDispatcher.dispatch(imeService, (byte) 9, null);
                    break;
                }
                Toast.makeText(imeService, imeService.getResources().getString(R.string.sdcard_removed), Toast.LENGTH_SHORT).show();
                break;
            // Keys 15 and 16 switch between the remembered shift type and shift state 0, only with
            // no input bar, cursor mode, hold or lock; otherwise the method returns without
            // resetting currentKey. Key code 16 always restores lastShiftType and key code 32
            // always goes to state 0; other key codes follow fnCode, where 16 goes to state 0 and
            // stores keyFlag == 1 in featureFlags[3].
            case 15:
            case 16:
                if (!isInputBarActive() && !ImeState.isCursorMoving && !keyboardState.isHeldOrLocked()) {
                    boolean ctrlPanel;
                    switch (keyboardState.keyCode) {
                        case 16:
                            ctrlPanel = false;
                            break;
                        case 32:
                            ctrlPanel = true;
                            break;
                        default:
                            ctrlPanel = fnCode == 16;
                            break;
                    }
                    if (ctrlPanel) {
                        keyboardState.rememberShiftType();
                        keyboardState.setShiftState((byte) 0);
                        ImeState.featureFlags[3] = keyboardState.keyFlag == 1;
                    } else {
                        keyboardState.setKeyType(keyboardState.lastShiftType);
                    }
                    keyboardState.setLanguageByKey(keyboardState.keyType);
                    clearComposition();
                    imeConfig.needsUpdate = true;
                    break;
                }
                return;
            // Key 21 opens the shortcut menu at position 1 in uiMode 1. In uiMode 2 the hand panel
            // is closed and the bar shown first, and the menu opens at 5 or 4 by key code, only if
            // the bar has a window token.
            case 21:
                if (shortcutMenu == null) {
                    shortcutMenu = new ShortcutMenu(imeService);
                }
                if (ImeState.uiMode == 2) {
                    if (imeService.mainView.handView != null) {
                        imeService.mainView.handView.dismissPanel();
                    }
                    imeService.changeCandState(true);
                    if (imeService.candidateBarView.getWindowToken() != null) {
                        clearComposition();
                        switch (keyboardState.keyCode) {
                            case 16:
                                shortcutMenu.showAt((byte) 5, keyboardState.keyFlag == 1);
                                break;
                            case 32:
                                shortcutMenu.showAt((byte) 4, false);
                                break;
                            default:
                                shortcutMenu.showAt((byte) 5, keyboardState.keyFlag != 1);
                                break;
                        }
                    }
                    break;
                }
                shortcutMenu.showAt((byte) 1, false);
                break;
            // Keys 22 and 23 page the candidate popup while it shows; with featureFlags[44] and no
            // usable title, suggestions are cancelled and the title index set to -12 first.
            case 22:
                if (imeService.candidateView.isShowing()) {
                    if (ImeState.featureFlags[44] && !ImeState.titleString.isAvailable()) {
                        clearSuggestions(false);
                        ImeState.titleString.index = -12;
                    }
                    imeService.candidateView.pageUp();
                }
                break;
            case 23:
                if (imeService.candidateView.isShowing()) {
                    if (ImeState.featureFlags[44] && !ImeState.titleString.isAvailable()) {
                        clearSuggestions(false);
                        ImeState.titleString.index = -12;
                    }
                    imeService.candidateView.pageDown();
                }
                break;
            case 24:
                if (shortcutMenu == null) {
                    shortcutMenu = new ShortcutMenu(imeService);
                }
                shortcutMenu.showAt((byte) 3, false);
                break;
            // Key 25 toggles keyFlag and stores it in ImeSettings.keyFlagOn, which applyInputMode
            // reads for the next field, then resets shift and clears the composition.
            case 25:
                if (keyboardState.keyFlag == 1) {
                    keyboardState.keyFlag = 0;
                    ImeSettings.keyFlagOn = false;
                } else {
                    keyboardState.keyFlag = 1;
                    ImeSettings.keyFlagOn = true;
                }
                ImeState.featureFlags[3] = keyboardState.keyFlag == 1;
                keyboardState.setShiftState((byte) 0);
                keyboardState.applyState(this);
                clearComposition();
                imeConfig.needsUpdate = true;
                break;
            // Key 26 asks for more candidates. Pending types 1 and 2 with key code 32 recompose
            // while composing, or run engine command 42 on an association query and recount with
            // one slot added for association. Handwriting outside association fetches the engine's
            // strings again, or null when there are none; in association it takes the engine path.
            case 26:
                switch (keyboardState.pendingType) {
                    case 1:
                    case 2:
                        if (keyboardState.keyCode == 32) {
                            if (ImeState.featureFlags[4]) {
                                commitCandidateByMode(null);
                            } else if (candidateState.queryWord == null && candidateState.queryIndex < 0) {
                                if (keyboardState.isLocked) {
                                    imeService.candidateView.resetSize();
                                }
                            } else {
                                synchronized (ImeState.engine) {
                                    ImeState.engine.PlQueryCmd(0, 42);
                                    candidateState.candidateTotal = ImeState.engine.PlCount(0);
                                }
                                if (ImeState.hasAssociation) {
                                    candidateState.candidateTotal++;
                                }
                                ImeState.hintStyle = 1;
                                refreshCandidateView();
                                if (keyboardState.isLocked) {
                                    imeService.candidateView.resetSize();
                                }
                            }
                        }
                        break;
                    case 3:
                        if (!ImeState.featureFlags[9]) {
                            ImeState.handWriting.HWQueryCmd(0, 8196);
                            int count = ImeState.handWriting.HWCount();
                            if (count > 0) {
                                ImeState.candidateStrings = new CoreString[count];
                                for (int i = 0; i < count; i++) {
                                    ImeState.candidateStrings[i] = new CoreString();
                                    ImeState.handWriting.HWGetStr(ImeState.candidateStrings[i], i, 0);
                                }
                            } else {
                                ImeState.candidateStrings = null;
                            }
                            refreshCandidateView();
                            if (keyboardState.isLocked) {
                                imeService.candidateView.resetSize();
                            }
                            break;
                        }
                        if (candidateState.queryWord == null && candidateState.queryIndex < 0) {
                            if (keyboardState.isLocked) {
                                imeService.candidateView.resetSize();
                            }
                            break;
                        }
                        synchronized (ImeState.engine) {
                            ImeState.engine.PlQueryCmd(0, 42);
                            candidateState.candidateTotal = ImeState.engine.PlCount(0);
                        }
                        if (ImeState.hasAssociation) {
                            candidateState.candidateTotal++;
                        }
                        ImeState.hintStyle = 1;
                        refreshCandidateView();
                        if (keyboardState.isLocked) {
                            imeService.candidateView.resetSize();
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Key 27 toggles the checked state in the candidate popup's map, only while a list is
            // held, pressed or in cursor mode.
            case 27:
                if (!keyboardState.isHeld && !ImeState.isCursorMoving && !keyboardState.isPressed) {
                    break;
                }
                imeService.candidateView.getCurrentKeyMap().toggleChecked(true);
                break;
            // Key 31 counts in pref 1576 and opens popup handler 2 over the keyboard.
            case 31:
                ImeState.prefs.addCount(1576);
                ImeState.keymapPopup.setPopupHandler((byte) 2);
                ImeState.keymapPopup.show(imeService.mainView);
                candidateState.resetAll();
                imeService.candidateBarView.invalidate();
                break;
            case 36:
                handleDeleteKey();
                break;
            // Key 37 deletes forward through handleEditorAction: the char after the cursor, or the
            // selection through a DEL key.
            case 37:
                tabLatched = false;
                handleEditorAction(fnCode);
                break;
            // Key 38 types a space unless handleSpecialKey consumed it.
            case 38:
                if (!handleSpecialKey(fnCode)) {
                    tabLatched = false;
                    commitText(" ");
                }
                break;
            case 39:
                if (!handleSpecialKey(fnCode)) {
                    cancelPendingInput();
                    tabLatched = false;
                    int options = imeService.imeOptions;
                    if (ImeState.prefs.getBoolean(1815) && ImeState.wordFrequencyTable != null) {
                        // For editor actions 2 (go) and 3 (search) the event text is recorded
                        // under categories 6 and 10 when pref 1815 is on.
                        if ((options & 0xff) == 2) {
                            ImeState.wordFrequencyTable.recordEntry(ImeState.eventText, (byte) 6);
                        } else if ((options & 0xff) == 3) {
                            ImeState.wordFrequencyTable.recordEntry(ImeState.eventText, (byte) 10);
                        }
                    }
                    // Actions 0 (unspecified), 1 (none) and 6 (done) send Enter (66); other
                    // actions go to performEditorAction. The action is the low byte, and the no
                    // enter action flag (0x40000000, set on multi-line fields) makes it 0.
                    switch ((options & 0x40000000) != 0 ? 0 : options & 0xff) {
                        case 0:
                        case 1:
                        case 6:
                            imeService.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
                            if (ImeState.prefs.getBoolean(1813) && ImeService.inputLog != null) {
                                ImeService.inputLog.logKey(10, 0, 0);
                            }
                            break;
                        default:
                            inputConnection.performEditorAction(options & 0xff);
                            break;
                    }
                }
                break;
            case 40:
                tabLatched = false;
                handleSpecialKey(fnCode);
                break;
            // Key 41 sends Tab unless handleSpecialKey consumed it, and logs it as 9.
            case 41:
                if (!handleSpecialKey(fnCode)) {
                    tabLatched = false;
                    imeService.sendDownUpKeyEvents(KeyEvent.KEYCODE_TAB);
                    if (ImeState.prefs.getBoolean(1813) && ImeService.inputLog != null) {
                        ImeService.inputLog.logKey(9, 0, 0);
                    }
                }
                break;
            // Key 42 puts the cursor at the start of the field.
            case 42:
                inputConnection.setSelection(0, 0);
                break;
            // Keys 43, 44 and 45 go to handleEditorAction: cursor to the end, cut and copy.
            case 43:
            case 44:
            case 45:
                handleEditorAction(fnCode);
                break;
            // Keys 46 and 47 paste and select all through context menu actions.
            case 46:
                tabLatched = false;
                inputConnection.performContextMenuAction(android.R.id.paste);
                break;
            case 47:
                inputConnection.performContextMenuAction(android.R.id.selectAll);
                break;
            // Key 48 empties the field with select all and then DEL, inside one batch edit so the
            // editor applies both together.
            case 48:
                inputConnection.beginBatchEdit();
                inputConnection.performContextMenuAction(android.R.id.selectAll);
                imeService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                tabLatched = false;
                inputConnection.endBatchEdit();
                break;
            case 49:
                if (ImeState.shownResult != null && ImeState.shownResult.length() > 0 && keyboardState.pendingType == 3) {
                    clearComposition();
                }
                // Arrow keys first drop a shown handwriting result (pending type 3 with shownResult)
                // before moving.
                sendArrowKey(KeyEvent.KEYCODE_DPAD_UP);
                break;
            case 50:
                if (ImeState.shownResult != null && ImeState.shownResult.length() > 0 && keyboardState.pendingType == 3) {
                    clearComposition();
                }
                sendArrowKey(KeyEvent.KEYCODE_DPAD_DOWN);
                break;
            case 51:
                if (isInputBarActive()) {
                    inputBar.handleLeftArrow();
                    break;
                }
                if (ImeState.shownResult != null && ImeState.shownResult.length() > 0 && keyboardState.pendingType == 3) {
                    clearComposition();
                }
                sendArrowKey(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            case 52:
                if (isInputBarActive()) {
                    inputBar.handleRightArrow();
                    break;
                }
                if (ImeState.shownResult != null && ImeState.shownResult.length() > 0 && keyboardState.pendingType == 3) {
                    clearComposition();
                }
                sendArrowKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            // Key 54 clears the composition.
            case 54:
                clearComposition();
                break;
            // Key 61 toggles the tab latch that sendArrowKey reads.
            case 61:
                if (tabLatched) {
                    tabLatched = false;
                    break;
                }
                tabLatched = true;
                break;
            // Keys 62 and 63 clear the composition and open the system input method picker.
            case 62:
            case 63:
                clearComposition();
                ((InputMethodManager) imeService.getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
                break;
            // Keys 68 and 70 pass the selected text to ActionDispatcher, as actions 4 and 3.
            case 68:
                tabLatched = false;
                handleEditorAction(fnCode);
                break;
            case 70:
                tabLatched = false;
                handleEditorAction(70);
                break;
            // Key 71 opens the common-word list as a pressed list with hintStyle 13, only when the
            // map has a current item.
            case 71:
                if (imeService.mainView.currentMap.currentItem != null) {
                    clearComposition();
                    if (ImeState.featureFlags[9]) {
                        candidateState.setCandidateList(null);
                    }
                    pendingLabel = "commonword";
                    ImeState.caretPosition = 0;
                    keyboardState.isHeld = false;
                    keyboardState.isPressed = true;
                    keyboardState.isLocked = false;
                    imeConfig.popupFlags = 17;
                    ImeState.prefs.addCount(1723);
                    ImeState.hintStyle = 13;
                }
                break;
            // Keys 72 and 73 open the tool panel and the candidate menu.
            case 72:
                openToolPanel();
                break;
            case 73:
                showCandidateMenu();
                break;
            // Key 74 toggles shortcut mode. Turning it on composes the first entry of the
            // full-width punctuation set on key code 32, of the half-width set when neither
            // featureFlags[40] nor [46] is set, or '.' otherwise, then resets input with hintStyle
            // 12.
            case 74:
                if (shortcutActive) {
                    clearComposition();
                    finishComposing();
                    break;
                }
                shortcutActive = true;
                setComposing(keyboardState != null && keyboardState.keyCode == 32 ? ImeState.fullWidthPunctuation[0]
                        : !ImeState.featureFlags[40] && !ImeState.featureFlags[46] ? ImeState.halfWidthPunctuation[0]
                        : ".");
                resetInputState((byte) 12);
                break;
            case 75:
                ImeState.prefs.addCount(1725);
                ActionDispatcher.dispatch(imeService, (byte) 42, null);
                break;
            // Keys 76 and 77 start a sub-list fling when none is pending. For 76 a started fling
            // redraws the candidate popup if it shows and the keyboard otherwise, and no fling
            // also redraws the keyboard; 77 redraws only when a fling starts.
            case 76:
                if (subList != null && !subList.hasPendingFling() && subList.prepareFlingUp()) {
                    if (imeService.candidateView.isShowing()) {
                        imeService.candidateView.postInvalidate();
                        break;
                    }
                }
                imeService.mainView.postInvalidate();
                break;
            case 77:
                if (subList != null && !subList.hasPendingFling() && subList.prepareFlingDown()) {
                    if (imeService.candidateView.isShowing()) {
                        imeService.candidateView.postInvalidate();
                        break;
                    }
                    imeService.mainView.postInvalidate();
                }
                break;
            // Keys 110 and 111 start the bar's notice animation and reset the renderer's
            // animation.
            case 110:
                if (imeService.candidateBarView != null) {
                    imeService.candidateBarView.setNotiAni();
                }
                break;
            case 111:
                if (imeService.candidateBarView != null && imeService.candidateBarView.renderer != null) {
                    imeService.candidateBarView.renderer.resetAnim();
                }
                break;
            // Keys 116 and 118 change keyboards: pending words are reset unless a list is held or
            // locked, the shift type is remembered, and key 116 plays a pending keymap animation
            // once.
            case 116:
            case 118:
                if (!keyboardState.isHeldOrLocked()) {
                    candidateState.resetAll();
                }
                keyboardState.rememberShiftType();
                if (fnCode == 116 && imeConfig.keymapAnim != 0) {
                    imeService.mainView.startKeymapAni(imeConfig.keymapAnim);
                    imeConfig.keymapAnim = 0;
                }
                clearComposition();
                imeConfig.needsUpdate = true;
                break;
            // Key 117 sets hasPending and hides the keyboard, only when the map has a title and
            // the sub-list holds only flag items.
            case 117:
                if (imeService.mainView.currentMap != null && imeService.mainView.currentMap.titleText != null && subList.isFlagOnlyList()) {
                    keyboardState.hasPending = true;
                    imeService.hideSoft();
                }
                break;
            // Key 123 opens the symbol list, in the candidate popup in uiMode 1 and in the bar in
            // uiMode 2.
            case 123:
                switch (ImeState.uiMode) {
                    case 1:
                        imeService.candidateView.switchSymList();
                        break;
                    case 2:
                        candidateState.loadSpecialList();
                        imeService.candidateBarView.setStrings();
                        imeService.candidateBarView.setEditPos((byte) 1, true);
                        break;
                    default:
                        break;
                }
                break;
            // Key 124 reloads the skin, resets the notice animation and the emoji panel, and marks
            // prefs dirty.
            case 124:
                CandidateRenderer.resetNotiAnim();
                imeService.reloadSkin(false);
                ImeState.prefs.setDirty(true);
                if (ImeState.emojiPanel != null) {
                    ImeState.emojiPanel.reset();
                }
                break;
            default:
                break;
        }
        currentKey.reset();
        ImeState.dataBuffer[1] = 0;
    }

    /**
     * hintView must already exist; it is dereferenced without a check.
     */
    public final void lockHintCell(int cellIndex) {
        hintView.lockonCell(cellIndex);
    }

    /**
     * Routes tip events to tipHelper, only when isFeatureEnabled allows eventType. Event 0, sent
     * by delete handling, checks a long press or shows tip 0; event 1 passes a function key's
     * value after it ran; event 2 with a positive keyCode marks a long press, and a later event 2
     * with 0 shows the hint; event 3 shows tip 3 when allowed. Each allowed event also sets
     * CandidateRenderer.needsLayout.
     */
    public final void notifyStateChange(byte eventType, int keyClass, int keyCode) {
        if (isFeatureEnabled(eventType)) {
            if (tipHelper == null) {
                tipHelper = new ImeStateHelper(imeService);
            }
            CandidateRenderer.needsLayout = true;
            switch (eventType) {
                case 0:
                    if (!isInputBarActive()) {
                        if (ImeState.featureFlags[4]) {
                            if (keyClass == 983040 && keyCode == 36) {
                                tipHelper.checkLongPress();
                                break;
                            }
                            if (tipHelper.pressLatched) {
                                tipHelper.showPopup((byte) 0);
                            }
                        }
                        tipHelper.resetPress();
                    }
                    break;
                case 1:
                    if (keyClass == 983040) {
                        tipHelper.onKey(keyCode);
                    }
                    break;
                case 2:
                    if (keyCode > 0) {
                        tipHelper.longPressed = true;
                        break;
                    }
                    if (tipHelper.longPressed) {
                        tipHelper.maybeShowHint(true);
                        tipHelper.longPressed = false;
                    }
                    break;
                case 3:
                    if (keyCode > 0 && tipHelper.canTrigger(eventType)) {
                        tipHelper.showPopup((byte) 3);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps key type to a compose mode: 33 to 1, 34 to 3, and 35 to 5 in variant mode or 4
     * otherwise; other types compose nothing. For example keyType 34 calls commitCandidate(key,
     * 3).
     */
    public final void commitCandidateByMode(KeyState key) {
        int mode = 0;
        switch (keyboardState.keyType) {
            case 33:
                mode = 1;
                break;
            case 34:
                mode = 3;
                break;
            case 35:
                if (ImeState.variantCodeMode) {
                    mode = 5;
                    break;
                }
                mode = 4;
                break;
            default:
                break;
        }
        if (mode > 0) {
            commitCandidate(key, (byte) mode);
        }
    }

    /**
     * Adds key to the composition (a null key only rebuilds) and refreshes candidates. Association
     * and its group are dropped first, and a key also ends a shown handwriting result and sets
     * pendingType 1 and caret 0. After findAndShow, key type 33 may start suggestions and key type
     * 35 may commit on its own; the views are then refreshed and keyHandled and needsCandRefresh
     * set.
     */
    public final void commitCandidate(KeyState key, byte mode) {
        boolean noSuggest = false;
        ImeState.hasAssociation = false;
        candidateState.activeGroup = 0;
        candidateState.inputType = mode;
        CandidateRenderer.animMode = 0;
        if (key != null) {
            endComposing(true);
            keyboardState.pendingType = 1;
            ImeState.caretPosition = 0;
            // Up to 63 keys, the most the engine takes; modes 4 and 5 lower it below.
            candidateState.maxLength = 63;
            switch (mode) {
                case 2:
                    ImeState.caretPosition = 0;
                    break;
                // Mode 4 allows 6 chars with the long-code setting and 4 without; mode 5 takes the
                // engine's match length, so a match length of 5 gives maxLength 5.
                case 4:
                    if (ImeSettings.wubiLongCode) {
                        candidateState.maxLength = 6;
                    } else {
                        candidateState.maxLength = 4;
                    }
                    matchLength = 4;
                    break;
                case 5:
                    matchLength = 0;
                    matchLength = (byte) ImeState.engine.PlGetMatchLen();
                    if (matchLength > 63) {
                        matchLength = 63;
                    } else if (matchLength == 0) {
                        matchLength = 63;
                    }
                    candidateState.maxLength = matchLength;
                    break;
                default:
                    break;
            }
            boolean restarted;
            // Key type 35 with a full code: when candidates exist and maxLength chars are already
            // typed, the composition restarts with the new key and titleString.value is committed.
            // With maxLength 4 and four chars typed, the fifth key starts a new code.
            if (keyboardState.keyType == 35 && candidateState.candidateTotal > 0 && candidateState.getCharCount() >= candidateState.maxLength) {
                candidateState.reset();
                candidateState.addChar(key);
                commitText(ImeState.titleString.value);
                restarted = true;
            } else {
                restarted = false;
            }
            if (!restarted) {
                candidateState.addChar(key);
            }
        }
        candidateState.buildCharBuffer(keyboardState.keyType);
        composingText = candidateState.findAndShow();
        ImeState.featureFlags[9] = false;
        switch (keyboardState.keyType) {
            case 33:
                // Key type 33 reports the typed chars to QueryHub and, with a suggest level above
                // 0, may start the suggestion runner. That needs featureFlags[14] and [5] off,
                // caret 0 or a selected candidate without a particular first char,
                // SuggestRunner.isEnabledFor, an available first candidate, PlIsLongJP not
                // positive (checked only in languageMode 2 without keypad pinyin) and
                // shouldSuggest on word length and unmatched chars. Any failed check cancels
                // suggestions.
                QueryHub.query(imeService, new String(candidateState.charCodes, 0, candidateState.charCount));
                if (ImeSettings.suggestLevel > 0) {
                    if (!ImeState.featureFlags[14] && !ImeState.featureFlags[5] && (ImeState.caretPosition <= 0
                            || candidateState.candidates == null || candidateState.candidates[ImeState.caretPosition - 1].charAt(0) != '\u82f1')
                            && SuggestRunner.isEnabledFor(imeService, candidateState.charCount)) {
                        CoreString word = new CoreString();
                        synchronized (ImeState.engine) {
                            ImeState.engine.PlGetStr(word, 0, 0);
                            if (word.isAvailable()) {
                                int matched = ImeState.engine.PlMatchInfo(0)[1];
                                if ((keyboardState.languageMode == 2 && !ImeSettings.keypadPinyin ? ImeState.engine.PlIsLongJP() : 0) <= 0
                                        && SuggestRunner.shouldSuggest(word.value.length(), candidateState.charCount - matched)) {
                                    if (suggestRunner == null) {
                                        suggestRunner = new SuggestRunner(imeService.getBaseContext(), this);
                                    }
                                    // The runner's input: keypad pinyin uses the selection text
                                    // only before any word is picked, languageMode 1 always uses
                                    // it, and other layouts use the raw typed chars before any
                                    // pick; after a pick it is null. Up to 16 candidates are
                                    // copied, stopping at the first unavailable one.
                                    String input;
                                    if (ImeSettings.keypadPinyin) {
                                        if (candidateState.getWordCount() <= 0) {
                                            input = candidateState.getSelectionText(imeService.mainView.currentMap.keys, true);
                                        } else {
                                            input = null;
                                        }
                                    } else if (keyboardState.languageMode == 1) {
                                        input = candidateState.getSelectionText(imeService.mainView.currentMap.keys, false);
                                    } else if (candidateState.getWordCount() <= 0) {
                                        input = new String(candidateState.charCodes, 0, candidateState.charCount);
                                    } else {
                                        input = null;
                                    }
                                    String[] availableWords = new String[16];
                                    for (int i = 0; i < 16; i++) {
                                        ImeState.engine.PlGetStr(word, i, 0);
                                        if (!word.isAvailable()) {
                                            break;
                                        }
                                        availableWords[i] = word.value;
                                    }
                                    suggestRunner.showSuggestions(input, availableWords);
                                } else {
                                    noSuggest = true;
                                }
                            } else {
                                noSuggest = true;
                            }
                        }
                    } else {
                        noSuggest = true;
                    }
                    if (noSuggest) {
                        clearSuggestions(true);
                    }
                }
                break;
            // Outside variant mode 'z' shows as '*'. While composing, with at least matchLength
            // chars, candidates, and a first candidate for which isBW_OldDef is true, that
            // candidate is committed through handleCandidateItem when it is the only one or the
            // second is unavailable; otherwise the switch breaks and the views refresh.
            case 35:
                if (!ImeState.variantCodeMode) {
                    composingText = composingText.replace('z', '*');
                }
                if (ImeState.featureFlags[4] && composingText.length() >= matchLength && candidateState.candidateTotal > 0) {
                    CoreString cand = new CoreString();
                    ImeState.engine.PlGetStr(cand, 0, 0);
                    cand.index = 0;
                    if (cand.isBW_OldDef()) {
                        ImeState.titleString.copy(cand);
                        if (candidateState.candidateTotal > 1) {
                            ImeState.engine.PlGetStr(cand, 1, 0);
                            if (!cand.isAvailable()) {
                                handleCandidateItem(ImeState.titleString);
                                return;
                            }
                            break;
                        }
                        handleCandidateItem(ImeState.titleString);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // uiMode 1 layout: a locked list resets its sub-list for key type 33 at caret 0 and
        // resizes the popup; an unlocked key type 33 adjusts the key mask to the composing text.
        if (ImeState.uiMode == 1) {
            if (keyboardState.isLocked) {
                if (keyboardState.keyType == 33 && ImeState.caretPosition == 0) {
                    imeService.candidateView.resetSubList();
                }
                if (imeService.candidateView.isShowing()) {
                    imeService.candidateView.resetSize();
                }
            } else if (keyboardState.keyType == 33) {
                imeService.mainView.adjustPyMask(composingText);
                if (ImeState.caretPosition == 0) {
                    imeService.mainView.resetSubList();
                }
            } else if (keyboardState.keyCode == 16 && keyboardState.keyFlag == 1 && ImeState.featureFlags[4] && keyboardState.languageMode == 2 && candidateState.candidateTotal == 0) {
                candidateState.candidateTotal = 1;
                ImeState.hintStyle = 7;
            }
        }
        refreshCandidateView();
        keyHandled = true;
        needsCandRefresh = true;
    }

    /**
     * Commits or follows up a chosen candidate. Negative indices mark special entries: -20 commits
     * and may start association, -19 sets the text as composing and finishes it, -18 commits it
     * after the committed prefix, -14 and -10 open the word dialog. Other entries go by emoji
     * status, then indices -13, -21 and -22 commit directly, then by pendingType. dataBuffer[5] to
     * [7] record the branch reached.
     */
    public final void handleCandidateItem(CoreString input) {
        keyHandled = true;
        ImeState.dataBuffer[5] = 0;
        ImeState.dataBuffer[6] = (byte) input.index;
        switch (input.index) {
            case -20:
                commitText(input.value);
                candidateState.setCharLength(input.value.length());
                ImeState.hasAssociation = input.hasFlag((short) 1);
                if (ImeState.hasAssociation) {
                    composingText = null;
                    candidateState.reset();
                    candidateState.setCandidateList(null);
                    candidateState.inputType = 1;
                    refreshCandidates(false, input.value, 0, null);
                } else {
                    clearComposition();
                }
                if (keyboardState.isLocked) {
                    dispatchFunctionKey(4);
                }
                break;
            case -19:
                // On the connection path, finishComposingText keeps the text just set as
                // composing, so the value stays in the editor.
                setComposing(input.value);
                finishComposing();
                clearComposition();
                break;
            case -18:
                if (input.isAvailable()) {
                    String str = "";
                    if (candidateState.getCommittedText() != null) {
                        str = "" + candidateState.getCommittedText();
                    }
                    if (input.isAvailable()) {
                        str = str + input.value;
                    }
                    // Only combined text of 1 to 8 chars is given to the engine with the raw input
                    // for PlAdjustCnWordbyUni; a prefix "ab" plus "cd" (4 chars) is passed, nine
                    // chars are not.
                    if (str.length() > 0 && str.length() <= 8) {
                        String raw = candidateState.getRawText();
                        ImeState.engine.PlAdjustCnWordbyUni(str, raw, 0);
                    }
                    commitText(str);
                    candidateState.resetPendingLen();
                    candidateState.flushPending(false);
                    if (candidateState.activeGroup > 0) {
                        composingText = null;
                        candidateState.reset();
                        candidateState.setCandidateList(null);
                        refreshCandidates(false, str, 0, null);
                        break;
                    }
                    clearComposition();
                }
                break;
            case -14:
                // Entries -14 and -10 reset pending words first when there are any.
                if (candidateState.countPendingWords() > 0) {
                    candidateState.resetAll();
                }
                imeService.candidateBarView.wordDialog.refreshIme();
                candidateState.loadCandidateList();
                break;
            case -10:
                if (candidateState.countPendingWords() > 0) {
                    candidateState.resetAll();
                }
                if (ImeState.featureFlags[39] && imeService.mainView != null && imeService.mainView.handCompose != null) {
                    imeService.mainView.handCompose.hideSuggestions();
                }
                imeService.candidateBarView.wordDialog.showContacts();
                imeService.candidateBarView.wordDialog.refreshIme();
                break;
            default: {
                ImeState.dataBuffer[5] = 1;
                // An emoji entry commits its text after any committed prefix; on key code 32 with
                // key type 33 and pending words, the prefix length is applied before the pending
                // words are reset.
                if (input.isEmoji()) {
                    ImeState.dataBuffer[5] = 11;
                    if (ImeState.featureFlags[39] && imeService.mainView != null && imeService.mainView.handCompose != null) {
                        imeService.mainView.handCompose.hideSuggestions();
                    }
                    ImeState.dataBuffer[5] = 11;
                    input.value = ImeState.emojiPanel.getEmojiText(input.emojiIndex);
                    if (ImeState.featureFlags[9] && ImeState.isResultShown) {
                        finishComposing();
                    }
                    ImeState.dataBuffer[5] = 12;
                    String commitStr = (candidateState.getCommittedText() != null ? "" + candidateState.getCommittedText() : "") + input.value;
                    ImeState.dataBuffer[5] = 13;
                    if (keyboardState.keyCode == 32 && keyboardState.keyType == 33 && candidateState.countPendingWords() > 0) {
                        if (candidateState.getCommittedText() != null) {
                            candidateState.setCharLength(candidateState.getCommittedText().length());
                        }
                        candidateState.resetAll();
                    }
                    ImeState.dataBuffer[5] = 14;
                    commitText(commitStr);
                    clearComposition();
                    ImeState.dataBuffer[5] = 0;
                    break;
                }
                ImeState.dataBuffer[5] = 3;
                String str = input.value;
                // charAt(0) needs a non-empty value; the handwriting branch below reads firstChar
                // to tell ASCII text from other text.
                char firstChar = str.charAt(0);
                if (input.index != -13 && input.index != -21 && input.index != -22) {
                    ImeState.dataBuffer[5] = 4;
                    ImeState.dataBuffer[7] = keyboardState.pendingType;
                    ImeState.dataBuffer[6] = 0;
                    switch (keyboardState.pendingType) {
                        case 1:
                        case 2: {
                            if (ImeState.uiMode == 1) {
                                imeService.mainView.adjustPyMask(null);
                                if (keyboardState.isLocked) {
                                    KeyMap.needsRelayout = true;
                                }
                            }
                            // Key code 16 appends the value to the whole composition. With
                            // fusedInput the full composition is committed as an English word with
                            // an optional space. Otherwise the engine is told about the pick,
                            // except for the raw entry -15, the committed text goes out,
                            // association may begin, and setEnglishWord then gets the value with
                            // its flag false for the raw entry.
                            if (keyboardState.keyCode == 16) {
                                candidateState.appendText(str, candidateState.charCount);
                                if (fusedInput) {
                                    String composed = candidateState.getComposing(false);
                                    candidateState.setEnglishWord(composed, false);
                                    candidateState.flushPendingChars();
                                    commitText(composed);
                                    commitSpaceIfNeeded(composed, false);
                                    ImeState.sendCoreEventText((byte) 19, composed);
                                    clearComposition();
                                    break;
                                }
                                boolean isRaw = input.index == -15;
                                if (!isRaw) {
                                    synchronized (ImeState.engine) {
                                        ImeState.engine.PlQueryCmd(input.index, 1);
                                    }
                                }
                                String committed = candidateState.getCommittedText();
                                commitText(committed);
                                commitSpaceIfNeeded(committed, false);
                                ImeState.hasAssociation = input.hasFlag((short) 1);
                                if (ImeState.hasAssociation) {
                                    composingText = null;
                                    candidateState.reset();
                                    candidateState.setCandidateList(null);
                                    refreshCandidates(false, str, 0, null);
                                } else {
                                    clearComposition();
                                }
                                candidateState.setEnglishWord(str, !isRaw);
                                break;
                            }
                            // Other key codes ask the engine how many typed chars this candidate
                            // covers. A phrase or a symbol entry commits at once, and association
                            // mode commits and starts a new association. Otherwise the pick is
                            // appended for matchInfo[1] chars (the whole input for input type 5)
                            // and the engine is told.
                            int[] matchInfo;
                            synchronized (ImeState.engine) {
                                matchInfo = ImeState.engine.PlMatchInfo(input.index);
                            }
                            if (input.isPhrase()) {
                                commitText(candidateState.getCommittedText());
                                commitText(str);
                                if (input.hasFlag((short) 1)) {
                                    ImeState.hasAssociation = true;
                                    composingText = null;
                                    candidateState.reset();
                                    candidateState.setCandidateList(null);
                                    candidateState.inputType = 1;
                                    refreshCandidates(false, str, 0, null);
                                } else {
                                    clearComposition();
                                }
                                candidateState.resetPendingLen();
                                candidateState.flushPending(false);
                                return;
                            }
                            if (input.isSymLX()) {
                                candidateState.resetAll();
                                commitText(str);
                                clearComposition();
                                return;
                            }
                            if (ImeState.featureFlags[9]) {
                                commitText(str);
                                candidateState.setCharLength(matchInfo[0]);
                                synchronized (ImeState.engine) {
                                    ImeState.engine.PlQueryCmd(input.index, 1);
                                }
                                ImeState.hasAssociation = input.hasFlag((short) 1);
                                beginComposition(input.value, input.index, true, null);
                                break;
                            }
                            if (candidateState.inputType == 5) {
                                matchInfo[1] = candidateState.charCount;
                            }
                            candidateState.appendText(str, matchInfo[1]);
                            candidateState.applyBreaks(matchInfo);
                            synchronized (ImeState.engine) {
                                ImeState.engine.PlQueryCmd(input.index, 1);
                            }
                            // With no char left to convert, a locked list closes, the char length
                            // becomes the selected count, and the committed text goes through
                            // beginComposition. With chars left, candidates are rebuilt for the
                            // rest from caret 0, so a candidate that covers only the start of the
                            // input keeps the remainder composing.
                            if (candidateState.getCurrentChar() == null) {
                                ImeState.hasAssociation = input.hasFlag((short) 1);
                                if (keyboardState.isLocked) {
                                    dispatchFunctionKey(4);
                                }
                                candidateState.setCharLength(candidateState.getSelectedCount());
                                String committed = candidateState.getCommittedText();
                                if (committed != null && committed.length() > 0) {
                                    beginComposition(committed, input.index, true, null);
                                }
                                break;
                            }
                            candidateState.candidateTotal = 0;
                            ImeState.caretPosition = 0;
                            if (ImeState.uiMode == 1) {
                                imeService.mainView.resetSubList();
                            }
                            commitCandidateByMode(null);
                            break;
                        }
                        // Handwriting. Outside association, queryMatchInfo commits the choice to
                        // the engine. In association mode symbol or ASCII entries commit and
                        // clear, and other text may start a new association depending on
                        // hwAssociateMode, hintStyle and activeGroup.
                        case 3: {
                            ImeState.isResultShown = false;
                            int[] matchInfo = queryMatchInfo(input.index, !ImeState.featureFlags[9]);
                            ImeState.hasAssociation = input.hasFlag((short) 1);
                            if (ImeState.featureFlags[9]) {
                                if (input.isSymLX()) {
                                    candidateState.resetAll();
                                    commitText(str);
                                    clearComposition();
                                } else if (firstChar > '\0' && firstChar < '\u0080') {
                                    commitText(str);
                                    clearComposition();
                                } else {
                                    commitText(str);
                                    if (ImeSettings.hwAssociateMode == 2 && ImeState.hintStyle == 1) {
                                        beginComposition(str, input.index, false, matchInfo);
                                    } else if (candidateState.activeGroup == 0) {
                                        clearComposition();
                                    } else {
                                        beginComposition(str, input.index, false, matchInfo);
                                    }
                                }
                            } else {
                                // When handwriting strings remain, the next result is shown and
                                // the first out[0] chars of it are kept in lastHandwritingText.
                                // With none left, that prefix and the value are committed
                                // together: prefix "ab" and value "c" commit "abc".
                                int count = ImeState.handWriting.HWCount();
                                if (count > 0) {
                                    ImeState.isResultShown = true;
                                    byte[] out = new byte[1];
                                    ImeState.shownResult = ImeState.handWriting.HWGetShow(0, out);
                                    ImeState.lastHandwritingText = ImeState.shownResult.substring(0, out[0]);
                                    ImeState.candidateStrings = new CoreString[count];
                                    for (int i = 0; i < count; i++) {
                                        ImeState.candidateStrings[i] = new CoreString();
                                        ImeState.handWriting.HWGetStr(ImeState.candidateStrings[i], i, 0);
                                    }
                                    setComposing(ImeState.shownResult);
                                    refreshCandidateView();
                                } else {
                                    String prefix = ImeState.lastHandwritingText != null ? ImeState.lastHandwritingText : "";
                                    ImeState.lastHandwritingText = null;
                                    commitText(prefix + str);
                                    if (ImeState.hasAssociation) {
                                        composingText = null;
                                        candidateState.reset();
                                        candidateState.setCandidateList(null);
                                        candidateState.inputType = 1;
                                        beginComposition(str, input.index, false, matchInfo);
                                    } else if (ImeSettings.hwAssociateMode > 0) {
                                        if (firstChar > '\0' && firstChar < '\u0080') {
                                            if (firstChar >= '0' && firstChar <= '9') {
                                                candidateState.candidateTotal = 9;
                                                ImeState.hintStyle = 3;
                                                ImeState.featureFlags[9] = true;
                                                refreshCandidateView();
                                            } else {
                                                clearComposition();
                                            }
                                        } else {
                                            beginComposition(str, input.index, false, matchInfo);
                                        }
                                    } else {
                                        clearComposition();
                                    }
                                    if (keyboardState.isLocked) {
                                        dispatchFunctionKey(4);
                                    }
                                }
                            }
                            // A locked list is resized unless the keyboard already needs a full
                            // update.
                            if (keyboardState.isLocked && !imeConfig.needsUpdate) {
                                imeService.candidateView.resetSize();
                            }
                            break;
                        }
                        default:
                            clearComposition();
                            break;
                    }
                    ImeState.dataBuffer[5] = 0;
                    break;
                }
                // Indices -13, -21 and -22 commit the text directly and clear everything.
                imeService.mainView.adjustPyMask(null);
                if (keyboardState.isLocked) {
                    KeyMap.needsRelayout = true;
                }
                commitText(str);
                clearComposition();
                candidateState.resetPendingLen();
                candidateState.flushPending(false);
                break;
            }
        }
    }

    /**
     * Sets candidateTotal from scratch. With isNewWord it loads words for src, through lookupWord
     * while handwriting or loadWordsFor at wordIndex otherwise; association and an active group
     * then add one slot each. isNewWord false, association on and no group give 1. A total of 0
     * clears the composition; otherwise hintStyle becomes 1 and the views refresh.
     */
    public final void refreshCandidates(boolean isNewWord, String src, int wordIndex, int[] matchInfo) {
        candidateState.candidateTotal = 0;
        if (isNewWord) {
            if (keyboardState.pendingType == 3) {
                candidateState.lookupWord(src, matchInfo, false);
            } else {
                candidateState.loadWordsFor(src, wordIndex, false);
            }
        }
        if (ImeState.hasAssociation) {
            candidateState.candidateTotal++;
        }
        if (candidateState.activeGroup > 0) {
            candidateState.candidateTotal++;
        }
        if (candidateState.candidateTotal > 0) {
            ImeState.hintStyle = 1;
            refreshCandidateView();
            if (keyboardState.isLocked && imeService.candidateView.isShowing()) {
                imeService.candidateView.resetSize();
                return;
            }
            return;
        }
        clearComposition();
    }

    /**
     * Feeds the hint bar with chars. A null list closes the bar: the chosen string is committed
     * unless isBack, and a symbol key 720945-720950 is reported as 240-245. A non-null list shows
     * the bar at the keyboard's width, at keymapHeight minus densityRect.top and the window y.
     */
    public final void updateInputBar(char[] list, boolean isFullMatch, boolean isBack) {
        if (candidateState.candidateTotal > 0 || ImeState.isResultShown) {
            clearComposition();
        }
        if (imeConfig.suggestEnabled) {
            hintView.setHintStr(null);
            hintView.dismiss();
        }
        if (imeConfig.barEnabled) {
            hintView.setBarChars(list, isFullMatch);
            if (list == null) {
                if (prevKey != null && prevKey.code >= 720945 && prevKey.code <= 720950) {
                    ImeState.sendCoreEventTriple((byte) 8, (byte) 3, (byte) (prevKey.code - 720945 + 240));
                }
                if (!isBack) {
                    commitText(hintView.getChosenStr());
                }
                imeConfig.barVisible = false;
                hintView.dismiss();
                return;
            }
            if (prevKey != null) {
                ImeState.sendCoreEventTriple((byte) 8, (byte) 3, (byte) prevKey.code);
            }
            imeConfig.barVisible = true;
            hintView.hintWidth = ImeState.keyboardViewWidth;
            hintView.updateWin(imeService.mainView, 0, (ImeState.keymapHeight - ImeState.densityRect.top) - hintView.windowY);
        }
    }

    /**
     * Runs editing actions on the extracted text; with no connection, no extracted text or no text
     * it does nothing.
     */
    public final void handleEditorAction(int actionCode) {
        if (inputConnection != null) {
            ExtractedText extractedText = inputConnection.getExtractedText(new ExtractedTextRequest(), 0);
            if (extractedText != null) {
                CharSequence text = extractedText.text;
                if (text != null) {
                    switch (actionCode) {
                        case 37:
                            if (extractedText.selectionEnd == extractedText.selectionStart) {
                                inputConnection.deleteSurroundingText(0, 1);
                                return;
                            } else {
                                imeService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                                return;
                            }
                        case 43:
                            if (text != null) {
                                int textLen = text.length();
                                inputConnection.setSelection(textLen, textLen);
                                return;
                            }
                            return;
                        case 44:
                            if (extractedText.selectionEnd != extractedText.selectionStart) {
                                tabLatched = false;
                                inputConnection.performContextMenuAction(android.R.id.cut);
                                return;
                            }
                            return;
                        case 45:
                            if (extractedText.selectionEnd != extractedText.selectionStart) {
                                inputConnection.performContextMenuAction(android.R.id.copy);
                                tabLatched = false;
                                return;
                            }
                            return;
                        case 68:
                        case 70:
                            int start = extractedText.selectionStart;
                            int end = extractedText.selectionEnd;
                            // The selection may run backwards, so the lower index comes first:
                            // start 7 and end 3 give chars 3 to 7, and an empty selection passes
                            // an empty string.
                            CharSequence selected = start == end ? "" : start > end ? text.subSequence(end, start) : text.subSequence(start, end);
                            int action = actionCode == 70 ? 3 : 4;
                            ActionDispatcher.dispatch(imeService, (byte) action, selected.toString());
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Takes DPAD_UP through DPAD_CENTER (19 to 23, the four arrows and center). With a candidate
     * area and no lock the bar handles them; in uiMode 1 with a shifted keyboard they cancel the
     * multi-tap preview; otherwise false lets the key go on.
     */
    public final boolean handleDpadKey(int keyCode) {
        if (KeyEvent.KEYCODE_DPAD_UP > keyCode || keyCode > KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        }
        if (ImeState.candidateAreaShown && !keyboardState.isLocked) {
            imeService.candidateBarView.onKeyDown(keyCode, null);
            return true;
        } else if (ImeState.uiMode != 1 || !keyboardState.isShifted) {
            return false;
        } else {
            cancelPendingInput();
            return true;
        }
    }

    /**
     * Sets up the keyboard for a new field from keyMode. The saved keyFlag, lastShiftType and key
     * code come from pref slots 164-166 in uiMode 2, 156-158 in portrait and 160-162 otherwise;
     * keyFlag is then taken from ImeSettings.keyFlagOn. Class values 2 to 4 (low four bits) force
     * key type 49; otherwise variations 16, 32 and 128/144/224 set featureFlags[46], [40] and [28]
     * with shift 0, and any other variation restores the saved type.
     */
    public final void applyInputMode(int keyMode) {
        boolean keyFlagSet = true;
        byte savedKeyCode;
        if (ImeState.uiMode == 2) {
            keyboardState.keyFlag = ImeState.prefs.getByte(165);
            keyboardState.lastShiftType = ImeState.prefs.getByte(166);
            savedKeyCode = ImeState.prefs.getByte(164);
        } else if (ImeState.isPortrait) {
            keyboardState.keyFlag = ImeState.prefs.getByte(157);
            keyboardState.lastShiftType = ImeState.prefs.getByte(158);
            savedKeyCode = ImeState.prefs.getByte(156);
        } else {
            keyboardState.keyFlag = ImeState.prefs.getByte(161);
            keyboardState.lastShiftType = ImeState.prefs.getByte(162);
            savedKeyCode = ImeState.prefs.getByte(160);
        }
        // The form of each keyboard, as the input chooser or the keyboard last saved it
        keyboardState.readStateSlots();
        keyboardState.keyFlag = ImeSettings.keyFlagOn ? (byte) 1 : (byte) 0;
        KeyStateTracker.onKeyType(keyboardState.keyType);
        ImeState.featureFlags[3] = keyboardState.keyFlag == 1;
        keyboardState.isLocked = false;
        keyboardState.isHeld = false;
        keyboardState.isPressed = false;
        ImeState.featureFlags[46] = false;
        ImeState.featureFlags[40] = false;
        ImeState.featureFlags[43] = false;
        ImeState.featureFlags[28] = false;
        ImeState.featureFlags[41] = true;
        ImeState.eventKind = 0;
        ImeState.isFullWidth = false;
        altMode = false;
        switch (keyMode & 0xf) {
            case 2:
            case 3:
            case 4:
                keyboardState.setKeyType((byte) 49);
                ImeState.featureFlags[43] = true;
                break;
            default:
                int variation = keyMode & 0xff0;
                switch (variation) {
                    case 16:
                        ImeState.featureFlags[46] = true;
                        keyboardState.setShiftState((byte) 0);
                        ImeState.featureFlags[41] = false;
                        break;
                    case 32:
                        ImeState.featureFlags[40] = true;
                        keyboardState.setShiftState((byte) 0);
                        ImeState.featureFlags[41] = false;
                        break;
                    case 128:
                    case 144:
                    case 224:
                        ImeState.featureFlags[28] = true;
                        keyboardState.setShiftState((byte) 0);
                        ImeState.featureFlags[41] = false;
                        break;
                    default:
                        if (savedKeyCode == 16) {
                            keyboardState.setShiftState((byte) 0);
                        } else {
                            keyboardState.setKeyType(keyboardState.lastShiftType);
                        }
                        altMode = true;
                        // Variation 1904 also sets eventKind 2 and full width, 3840 sets eventKind
                        // 1, and both clear featureFlags[41].
                        switch (variation) {
                            case 1904:
                                ImeState.featureFlags[41] = false;
                                ImeState.eventKind = 2;
                                ImeState.isFullWidth = true;
                                break;
                            case 3840:
                                ImeState.featureFlags[41] = false;
                                ImeState.eventKind = 1;
                                break;
                            default:
                                break;
                        }
                        break;
                }
                if (keyboardState.keyFlag != 1) {
                    keyFlagSet = false;
                }
                ImeState.featureFlags[3] = keyFlagSet;
                break;
        }
        // Key code 48 keeps the current type and sets only lastKeyType: 17 when savedKeyCode is
        // 16, otherwise lastShiftType.
        if (keyboardState.keyCode == 48) {
            if (savedKeyCode == 16) {
                keyboardState.lastKeyType = 17;
            } else {
                keyboardState.lastKeyType = keyboardState.lastShiftType;
            }
            keyboardState.setLanguageByKey(keyboardState.lastKeyType);
            return;
        }
        keyboardState.setLanguageByKey(keyboardState.keyType);
    }

    public final void forwardKeyDown(int keyCode) {
        imeService.candidateBarView.onKeyDown(keyCode, null);
    }

    public final void handleEnterKey() {
        tabLatched = false;
        handleSpecialKey(40);
    }

    /**
     * Ends a multi-tap or '.' preview: finishComposing keeps the shown char in the editor, the
     * cycle state is dropped if a key was cycling, startRunner(-1) is called, and shift resets
     * when featureFlags[1] is set. Nothing happens while candState is 0.
     */
    public final void cancelPendingInput() {
        if (candState > 0) {
            candState = 0;
            finishComposing();
            if (keyMapIndex > 0) {
                keyMapIndex = 0;
                cycleIndex = 0;
                cycleCount = 0;
            }
            imeService.startRunner(-1);
            if (ImeState.featureFlags[1]) {
                resetShiftState();
            }
        }
    }

    public final void refreshHandwriting() {
        imeService.mainView.setHWStat();
    }

    /**
     * Closes the candidate popup and clears popupFlags. In input-bar mode the bar is shown again
     * while a composition exists; otherwise it is closed.
     */
    public final void dismissPopups() {
        imeService.candidateView.dismiss();
        imeConfig.popupFlags = 0;
        if (imeConfig.inputBarMode) {
            if (inputBarPopup != null) {
                if (ImeState.featureFlags[4]) {
                    showInputBar();
                } else {
                    inputBarPopup.dismiss();
                }
            }
        } else if (inputBarPopup != null) {
            inputBarPopup.dismiss();
        }
    }

    public final void dismissHint() {
        imeConfig.barVisible = false;
        hintVisible = false;
        if (hintView != null) {
            hintView.dismiss();
        }
    }

    /**
     * Closes every panel this handler opened and resets candidates; shortcutMenu and
     * settingsDialog are dropped so they are built again, while wordActionDialog is kept.
     */
    public final void destroyPanels() {
        if (ImeState.keymapPopup != null) {
            ImeState.keymapPopup.dismiss();
        }
        if (shortcutMenu != null) {
            shortcutMenu.close();
            shortcutMenu = null;
        }
        if (wordActionDialog != null) {
            wordActionDialog.close();
        }
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        candidateState.reset();
        dismissThemeOrn();
    }

    /**
     * The ornament view is dismissed only when BitmapLoader.status is 3 and its cache has entries.
     */
    public final void dismissThemeOrn() {
        if (BitmapLoader.status == 3 && BitmapLoader.cache.count(true) > 0 && themeOrnView != null) {
            themeOrnView.dismiss();
        }
    }

    /**
     * Outside uiMode 1, shows a status bar icon for the key type: key type 17 picks by keyFlag and
     * adds 1 or 2 to the drawable id for featureFlags[1] or [2]; 33, 34 and 35 have their own;
     * other types share one. An id of 0 hides the icon.
     */
    public final void updateStatusIcon() {
        if (ImeState.uiMode != 1) {
            int icon;
            switch (keyboardState.keyType) {
                case 17:
                    if (keyboardState.keyFlag == 1) {
                        icon = R.drawable.imea1;
                    } else {
                        icon = R.drawable.imes1;
                    }
                    if (ImeState.featureFlags[1]) {
                        icon++;
                        break;
                    }
                    if (ImeState.featureFlags[2]) {
                        icon += 2;
                    }
                    break;
                case 33:
                    icon = R.drawable.imepy;
                    break;
                case 34:
                    icon = R.drawable.imebh;
                    break;
                case 35:
                    if (ImeState.variantCodeMode) {
                        icon = R.drawable.imevar;
                        break;
                    }
                    icon = R.drawable.imewb;
                    break;
                default:
                    icon = R.drawable.imesz;
                    break;
            }
            if (icon == 0) {
                imeService.hideStatusIcon();
                lastStatusIcon = 0;
            } else if (lastStatusIcon != icon) {
                imeService.showStatusIcon(icon);
                lastStatusIcon = icon;
            }
        }
    }

    /**
     * An open keymap popup is only closed. Otherwise the update check runs and, unless it opened
     * an activity, any composition or candidate area is cleared and the keyboard hidden.
     */
    public final void handleCloseKey() {
        boolean handled = false;
        if (ImeState.keymapPopup != null && ImeState.keymapPopup.isShowing()) {
            handled = true;
            ImeState.keymapPopup.dismiss();
        }
        if (!handled && !handleUpgradeRequest()) {
            if (ImeState.featureFlags[4] || ImeState.candidateAreaShown) {
                clearComposition();
            }
            imeService.hideSoft();
        }
    }

    /**
     * Creates the bar and its popup once; the popup starts with zero size, no animation, no
     * background and no touch. When the popup already exists, this call only dismisses it.
     */
    public final void createInputBar() {
        if (inputBar == null) {
            inputBar = new InputBarView(imeService);
        }
        if (inputBarPopup == null) {
            inputBarPopup = new PopupWindow(inputBar, 0, 0);
            inputBarPopup.setAnimationStyle(0);
            inputBarPopup.setTouchable(false);
            inputBarPopup.setBackgroundDrawable(null);
            return;
        }
        inputBarPopup.dismiss();
    }

    public final void destroyInputBar() {
        if (inputBarPopup != null) {
            inputBarPopup.dismiss();
            inputBarPopup = null;
        }
    }

    /**
     * Marks the runner pending and posts it to the candidate popup while a list is locked, also
     * storing the low 24 bits of the time in ms as lastTapTime (the value wraps every 16,777,216
     * ms); otherwise it posts to the keyboard view.
     */
    public final void postSuggest() {
        if (suggestRunner != null) {
            suggestRunner.pending = true;
            if (keyboardState.isLocked) {
                imeService.candidateView.post(suggestRunner);
                imeService.candidateView.lastTapTime = (int) (System.currentTimeMillis() & 0xffffffL);
                return;
            }
            imeService.mainView.post(suggestRunner);
        }
    }

    /**
     * Opens popup handler 3 over the keyboard unless a popup already shows, passing the bar's
     * slide and commit rectangles when sliding is on, and null otherwise.
     */
    public final void showPopupMenu() {
        if (!ImeState.keymapPopup.isShowing()) {
            ImeState.keymapPopup.setPopupHandler((byte) 3);
            Rect rect = null;
            Rect commitRect = null;
            if (imeService.candidateBarView.renderer.slideEnabled && imeService.candidateBarView.renderer != null) {
                rect = imeService.candidateBarView.renderer.getSlideRect();
                commitRect = imeService.candidateBarView.renderer.getCommitRect();
            }
            ((CandidatePopupController) ImeState.keymapPopup.handler).updateRects(rect, commitRect);
            ImeState.keymapPopup.show(imeService.mainView);
        }
    }

    /**
     * Entry for delete. Pending input shrinks outside association mode, the tab latch drops, pref
     * 1910 counts the key, and handleSpecialKey(36) may handle it inside the composition;
     * otherwise a real DEL goes to the editor, logged as 8 with the cursor when pref 1813 is on.
     */
    public final void handleDeleteKey() {
        if (!ImeState.featureFlags[9]) {
            candidateState.decrementPending();
        }
        tabLatched = false;
        ImeState.prefs.addCount(1910);
        if (!handleSpecialKey(36)) {
            if (ImeState.prefs.getBoolean(1813) && ImeService.inputLog != null) {
                ImeService.inputLog.logKey(8, getCursorPosition(), 0);
            }
            imeService.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
    }

    // Returns 2 when the editor is the WeChat chatting screen, otherwise 1
    public final byte detectChatScene() {
        // Chat needs all of these: eventText null or equal to the fixed package string, inputType
        // 180289, none of featureFlags[46], [28], [40], [21], [23] and [17], and the top running
        // task showing a fixed activity class name.
        boolean chatting;
        if (ImeState.eventText != null && !ImeState.eventText.equals("com.tencent.mm")) {
            chatting = false;
        } else if (imeService.inputType != 180289) {
            chatting = false;
        } else if (!ImeState.featureFlags[46] && !ImeState.featureFlags[28] && !ImeState.featureFlags[40]
                && !ImeState.featureFlags[21] && !ImeState.featureFlags[23] && !ImeState.featureFlags[17]) {
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) imeService.getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningTasks(1);
            chatting = runningTasks != null && runningTasks.size() > 0
                    ? runningTasks.get(0).topActivity.getShortClassName().equals(".ui.chatting.ChattingUI") : false;
        } else {
            chatting = false;
        }
        return chatting ? (byte) 2 : (byte) 1;
    }

    /**
     * Ends composing on the handCompose bridge when it is active, else on the connection, where
     * the composed text stays in the editor.
     */
    public final void finishComposing() {
        if (ImeState.featureFlags[39] && imeService != null && imeService.mainView != null && imeService.mainView.handCompose != null) {
            imeService.mainView.handCompose.finishInput();
        } else if (inputConnection != null) {
            inputConnection.finishComposingText();
        }
    }

    /**
     * Recomputes from candidateState whether a composition exists (featureFlags[4]) and whether
     * the candidate area shows (ImeState.candidateAreaShown), then updates lists and composing text. Run
     * it after any change to candidates, or the views do not follow.
     */
    public final void refreshCandidateView() {
        candidateState.updateSpecialFlag();
        ImeState.featureFlags[4] = candidateState.getCurrentChar() != null;
        if (!ImeState.featureFlags[4]) {
            ImeState.featureFlags[4] = candidateState.getComposing(false).length() > 0;
        }
        if (ImeState.featureFlags[4]) {
            // A sub-list label is passed only for key type 33 with the caret on an entry.
            String label = keyboardState.keyType == 33 && ImeState.caretPosition > 0 && subList != null ? subList.getSelectedLabel() : null;
            // featureFlags[11] says the composition can be committed as it stands, and [10] is its
            // opposite; without a composition [11] follows the bridge flag [39].
            ImeState.featureFlags[11] = candidateState.prepareCommit(label, false);
            ImeState.featureFlags[10] = !ImeState.featureFlags[11];
            candidateState.needsRefresh = true;
            candidateState.composingText = composingText;
            // candidateAreaShown is reassigned on every refresh. It is true with a composition;
            // otherwise true for a non-empty list outside input type 6 and hintStyle 13.
            ImeState.candidateAreaShown = true;
        } else {
            ImeState.featureFlags[10] = false;
            ImeState.featureFlags[11] = ImeState.featureFlags[39];
            candidateState.composingText = null;
            ImeState.candidateAreaShown = candidateState.candidateTotal > 0 && candidateState.inputType != 6 && ImeState.hintStyle != 13;
        }
        // An empty area still shows in cursor mode and, for a keyboard with keyTrait above 0,
        // while a handwriting result is shown; the candidate option can turn it off in every case.
        if (!ImeState.candidateAreaShown) {
            if (ImeState.isCursorMoving) {
                ImeState.candidateAreaShown = true;
            } else if (keyboardState.keyTrait > 0) {
                ImeState.candidateAreaShown = ImeState.isResultShown;
            }
        }
        ImeState.candidateAreaShown &= imeConfig.candidateEnabled;
        // uiMode 1 puts the list on the keyboard when nothing is held, locked or pressed, and on
        // the popup otherwise. uiMode 2 uses the bar, with editPos chosen from candidateStyle 1,
        // the composition and CandidateView.editMode.
        switch (ImeState.uiMode) {
            case 1:
                if (!keyboardState.isLocked && !keyboardState.isHeld && !keyboardState.isPressed) {
                    imeService.mainView.setListItems(candidateState.candidates);
                } else {
                    imeService.candidateView.setListItems(candidateState.candidates);
                }
                imeService.candidateBarView.setEditPos((byte) 2, true);
                break;
            case 2:
                if (ImeState.isCursorMoving) {
                    imeService.candidateBarView.setListItems(candidateState.candidates);
                    imeService.candidateBarView.setEditPos((byte) 2, true);
                    break;
                }
                if (ImeState.candidateStyle == 1) {
                    imeService.candidateBarView.setListItems(candidateState.candidates);
                    if (subList != null) {
                        subList.setSelectedIndexNow(ImeState.caretPosition - 1);
                    }
                    if (ImeState.featureFlags[4]) {
                        if (!candidateState.hasListItems() && !ImeState.candidateAreaShown) {
                            imeService.candidateBarView.setEditPos((byte) 0, true);
                            break;
                        }
                        if (CandidateView.editMode == 1) {
                            imeService.candidateBarView.setEditPos((byte) 1, true);
                            break;
                        }
                        imeService.candidateBarView.setEditPos((byte) 3, true);
                        break;
                    }
                    if (ImeState.candidateAreaShown) {
                        imeService.candidateBarView.setEditPos((byte) 3, true);
                        break;
                    }
                    imeService.candidateBarView.setEditPos((byte) 0, true);
                    break;
                }
                imeService.candidateBarView.setListItems(null);
                imeService.candidateBarView.setEditPos((byte) 2, true);
                break;
            default:
                break;
        }
        // With a composition or an area shown the candidate area opens. A handwriting result
        // becomes composing text; a typed composition goes to the input bar in input-bar mode,
        // except on function key 4 (0xF0004) or when popupFlags is non-zero without its 2 bit, and
        // otherwise becomes editor composing text.
        if (!ImeState.featureFlags[4] && !ImeState.candidateAreaShown) {
            imeService.changeCandState(false);
        } else {
            imeService.changeCandState(true);
            if (keyboardState.pendingType == 3) {
                if (ImeState.isResultShown) {
                    setComposing(ImeState.shownResult);
                }
            } else if (ImeState.featureFlags[4]) {
                if (imeConfig.inputBarMode) {
                    if (currentKey.code != 983044 && (imeConfig.popupFlags == 0 || (imeConfig.popupFlags & 2) != 0)) {
                        showInputBar();
                    }
                } else {
                    setComposing(candidateState.getComposing(false));
                }
            }
        }
        // When the bar shows strings they are redrawn. Otherwise, while keyMapIndex is set and
        // prevKey.kind is 0, cycleIndex is set to cycleCount, so the next same-key step in
        // processHardKey wraps it to 0, and the keyboard clicks the key again.
        if (ImeState.candidateAreaShown && keyboardState.keyCode != 48 && !keyboardState.isHeldOrLocked()) {
            imeService.candidateBarView.setStrings();
        } else if (keyboardState.isShifted && keyMapIndex > 0 && prevKey.kind == 0) {
            cycleIndex = (byte) cycleCount;
            imeService.mainView.reclick();
        }
    }

    /**
     * Bar y is keyboardWidth in uiMode 2 and keyboardViewHeight plus keyboardWidth otherwise.
     */
    public final int getPopupY() {
        return ImeState.uiMode == 2 ? ImeState.keyboardWidth : ImeState.keyboardViewHeight + ImeState.keyboardWidth;
    }

    /**
     * In uiMode 1 the bar needs a positive keyboardViewHeight. It is shown at the bottom left (gravity
     * 83) only once the anchor is attached and visible, since the popup needs the anchor's window
     * token.
     */
    public final void showInputBar() {
        if (ImeState.uiMode != 1 || ImeState.keyboardViewHeight > 0) {
            inputBar.updateHeight();
            View anchor = ImeState.uiMode == 2 ? imeService.candidateBarView : imeService.mainView;
            if (!inputBarPopup.isShowing() && anchor != null && anchor.getWindowToken() != null && anchor.isShown()) {
                inputBarPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
                if (hintView.isOn()) {
                    dismissHint();
                }
            }
            // Touch is enabled for inline mode and never turned off here; the popup is then placed
            // at barLeft and getPopupY, sized by paddingRight and paddingTop.
            if (candidateState.inlineMode && !inputBarPopup.isTouchable()) {
                inputBarPopup.setTouchable(true);
            }
            inputBarPopup.update(ImeState.barLeft, getPopupY(), ImeState.paddingRight, ImeState.paddingTop);
        }
    }

    /**
     * Returns composition, candidates, handwriting and popups to idle. Several steps read a flag
     * before a later line clears it, so their order matters: isResultShown is checked before it is
     * reset, and candidateStrings before it is nulled.
     */
    public final void clearComposition() {
        // The bridge is dismissed when flag 38 is set and flag 39 is off.
        if (imeService.mainView.handCompose != null && ImeState.featureFlags[38] && !ImeState.featureFlags[39]) {
            imeService.mainView.handCompose.dismiss();
        }
        if (tipHelper != null) {
            tipHelper.resetPress();
        }
        // Composition flags go back to idle; [11] copies the bridge flag [39], as in
        // refreshCandidateView.
        candidateState.clearCharBuffer();
        ImeState.featureFlags[4] = false;
        ImeState.featureFlags[10] = false;
        ImeState.featureFlags[11] = ImeState.featureFlags[39];
        // The editor's composing text is emptied only when this handler set it and the input bar
        // is off.
        if (!imeConfig.inputBarMode && composingText != null) {
            setComposing(null);
        }
        composingText = null;
        candidateState.reset();
        candidateState.candidateTotal = 0;
        ImeState.hintStyle = 0;
        clearSuggestions(true);
        if (imeConfig.candidateEnabled) {
            imeService.candidateBarView.setStrings();
        }
        switch (ImeState.uiMode) {
            case 1:
                if (imeService.candidateView.isShowing()) {
                    imeService.candidateView.setListItems(null);
                } else {
                    imeService.mainView.setListItems(null);
                }
                imeService.candidateBarView.setEditPos((byte) 0, true);
                break;
            case 2:
                imeService.candidateBarView.setListItems(null);
                imeService.candidateBarView.setEditPos((byte) 0, true);
                break;
            default:
                break;
        }
        // When featureFlags[1] is set, shift resets after a clear: through the service in uiMode
        // 2, through resetShiftState otherwise.
        if (ImeState.featureFlags[1]) {
            if (ImeState.uiMode == 2) {
                imeService.handleShiftStat();
            } else {
                resetShiftState();
            }
        }
        keyboardState.applyState(this);
        imeService.changeCandState(false);
        // Handwriting strings still held mean the editor may hold composing text from them, so
        // composing is finished before they are dropped.
        if (ImeState.candidateStrings != null) {
            finishComposing();
            ImeState.candidateStrings = null;
        }
        // This check must stay above the isResultShown reset below, or handwriting candidates are never
        // flushed.
        if (ImeState.isResultShown) {
            flushHardwareCandidates();
        }
        ImeState.shownResult = null;
        ImeState.lastHandwritingText = null;
        ImeState.isResultShown = false;
        ImeState.candidateAreaShown = false;
        lastText = null;
        fusedInput = false;
        ImeState.hasAssociation = false;
        candidateState.activeGroup = 0;
        candidateState.queryWord = null;
        candidateState.queryIndex = -1;
        candidateState.setCandidateList(null);
        ImeState.titleString.value = null;
        // uiMode 1 closes a held, pressed or locked list through function key 4 and marks the
        // keymap for relayout; uiMode 2 does so only in cursor mode. Both run before
        // isCursorMoving is cleared below.
        switch (ImeState.uiMode) {
            case 1:
                imeService.mainView.adjustPyMask(null);
                if (!keyboardState.isLocked && !keyboardState.isHeld && !keyboardState.isPressed) {
                    break;
                }
                KeyMap.needsRelayout = true;
                dispatchFunctionKey(4);
                break;
            case 2:
                if (ImeState.isCursorMoving) {
                    dispatchFunctionKey(4);
                }
                break;
            default:
                break;
        }
        // Ends cursor mode, association mode, the pending type and shortcut mode, then updates the
        // special flag from the cleared state.
        ImeState.isCursorMoving = false;
        ImeState.featureFlags[9] = false;
        keyboardState.pendingType = 0;
        shortcutActive = false;
        shortcutIndex = -1;
        candidateState.updateSpecialFlag();
    }

    /**
     * True only with featureFlags[45], inline mode, and a built bar whose popup is showing.
     */
    public final boolean isInputBarActive() {
        return ImeState.featureFlags[45] && candidateState.inlineMode && inputBar != null && inputBarPopup != null && inputBarPopup.isShowing();
    }

    /**
     * Returns match info for candIndex. With isChoice the handwriting engine commits that
     * candidate, after the bridge is cleared and the theme manager told when present; pending
     * chars are then synced only if the info has at least two values and no handwriting candidates
     * remain. Without isChoice the main engine's PlMatchInfo is read and synced. With no engine
     * the result is null.
     */
    public final int[] queryMatchInfo(int candIndex, boolean isChoice) {
        int[] info = null;
        boolean srcSync = true;
        if (isChoice) {
            if (imeService.mainView != null && imeService.mainView.handCompose != null) {
                imeService.mainView.handCompose.clear();
            }
            if (ImeState.handWriting != null) {
                if (ImeState.prefs.getBoolean(1822) && ImeState.themeManager != null && candIndex >= 0) {
                    ImeState.themeManager.append(candIndex);
                }
                info = ImeState.handWriting.HWQueryCommit(candIndex);
                if (info == null || info.length < 2 || ImeState.handWriting.HWCount() > 0) {
                    srcSync = false;
                }
            }
        } else if (ImeState.engine != null) {
            synchronized (ImeState.engine) {
                info = ImeState.engine.PlMatchInfo(candIndex);
            }
        }
        if (srcSync) {
            candidateState.setPendingChars(info, isChoice);
        }
        return info;
    }

    /**
     * A set bit in pref 2100 turns its feature off: feature 2 gives false with byte 0x04 and true
     * with 0x00. Features from 4 on, uiMode 2, or a BitmapLoader.status other than 0 always give
     * false.
     */
    public final boolean isFeatureEnabled(byte feature) {
        return feature < 4 && ImeState.uiMode != 2 && ImeState.isEnabled && BitmapLoader.status == 0
                ? (ImeState.prefs.getByte(2100) & 1 << feature) >> feature != 1 : false;
    }

    /**
     * Builds a settings dialog for type 25, 26 or 27, titled for those types, and attaches it to
     * the keyboard's window token as an attached application dialog, since a service has no
     * activity window. It shows only when that token exists; settingsDialog keeps it for
     * destroyPanels.
     */
    public void showSettingDialog(byte settingType) {
        MenuDialogLayout v = new MenuDialogLayout(imeService);
        v.init(settingType);
        AlertDialog.Builder builder = new AlertDialog.Builder(imeService);
        switch (settingType) {
            case 25:
                builder.setTitle(R.string.keywav);
                break;
            case 26:
                builder.setTitle(R.string.vibrate);
                break;
            case 27:
                builder.setTitle(R.string.candsize);
                break;
            default:
                break;
        }
        builder.setView(v);
        builder.setPositiveButton(R.string.bt_confirm, v);
        settingsDialog = builder.create();
        Window window = settingsDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (ImeState.uiMode == 2) {
            params.token = imeService.candidateBarView.getWindowToken();
        } else {
            params.token = imeService.mainView.getWindowToken();
        }
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(params);
        if (params.token != null && !settingsDialog.isShowing()) {
            settingsDialog.show();
        }
    }

    /**
     * Drops the multi-tap key and index and the remembered status icon.
     */
    public final void reset() {
        keyMapIndex = 0;
        cycleIndex = 0;
        lastStatusIcon = 0;
    }

    /**
     * keyMapIndex survives while the keyboard is shifted, so the next press of the same key keeps
     * cycling.
     */
    public final void resetKeys() {
        if (prevKey != null) {
            prevKey.reset();
        }
        if (currentKey != null) {
            currentKey.reset();
        }
        if (!keyboardState.isShifted) {
            keyMapIndex = 0;
        }
    }

    public final void setSublist(CandidateList list) {
        subList = list;
        imeService.candidateBarView.setSublist(list);
    }

    /**
     * Entry point for a key step. The bar's slide is stopped, the key is processed for the ui
     * mode, then the bar, input bar and hint are brought up to date. When needsUpdate or
     * popupFlags bit 0x10 is set, bit 0x10 is cleared and startRunner(0) runs instead of the popup
     * steps.
     */
    public final void update() {
        if (imeService.candidateBarView != null && imeService.candidateBarView.renderer != null) {
            imeService.candidateBarView.renderer.setSlideActive(false);
        }
        switch (ImeState.uiMode) {
            case 1:
                // currentKey.code 0 means no finished key, so only the hint and multi-tap steps
                // run.
                if (currentKey.code == 0) {
                    processHardKey();
                } else {
                    processKeyEvent();
                }
                if (imeService.candidateView.isShowing()) {
                    imeService.candidateView.postInvalidate();
                    break;
                }
                imeService.mainView.update();
                break;
            case 2:
                if (currentKey.code != 0) {
                    // On a 12-key hardware keyboard (9-key layout) a key stands for the letters of
                    // the 9-key map's key of its code, as a touch on that key does (KeyMap.press);
                    // where the map multi-taps them, a press composes the next (processHardKey).
                    KeyMap map = imeService.mainView.currentMap;
                    if (keyboardState.languageMode == 1 && map != null && map.keys != null) {
                        for (short i = 1; i < map.keys.length; i++) {
                            KeyInfo2 key = map.keys[i];
                            // A key with 2 to 65535 codes is a multi-tap key. A match marks the
                            // key committed; on a shifted keyboard it becomes prevKey, is cycled
                            // and shown as a preview, and currentKey resets so processKeyEvent
                            // does not also type it.
                            if (key != null && key.code == currentKey.code && key.codeLength > 1 && key.codeLength <= 0xFFFF) {
                                currentKey.committed = true;
                                if (keyboardState.isShifted) {
                                    prevKey.code = key.code;
                                    prevKey.kind = i;
                                    processHardKey();
                                    setComposingChar((char) prevKey.code);
                                    currentKey.reset();
                                }
                            }
                        }
                    }
                    if (currentKey.code != 0) {
                        processKeyEvent();
                    }
                    updateStatusIcon();
                }
                break;
            default:
                break;
        }
        // The bar updates when candidates are enabled, or in config mode 2 while a list is held or
        // locked.
        if (imeConfig.candidateEnabled) {
            imeService.candidateBarView.update();
        } else if (keyboardState.isHeldOrLocked() && imeConfig.mode == 2) {
            imeService.candidateBarView.update();
        }
        if (!imeConfig.needsUpdate && (imeConfig.popupFlags & 0x10) == 0) {
            if (imeConfig.inputBarMode) {
                if (inputBarPopup != null && inputBarPopup.isShowing() && imeService.mainView.getWindowToken() != null && candidateState.needsRefresh) {
                    inputBar.updateHeight();
                    inputBar.invalidate();
                }
            } else if (inputBarPopup != null && inputBarPopup.isShowing()) {
                inputBarPopup.dismiss();
            }
            if (hintPending) {
                hintPending = false;
                if (hintVisible) {
                    hintView.updateWin(imeService.mainView, hintX, hintY);
                } else {
                    // With the hint hidden, its area is redrawn after 127 ms.
                    hintView.postInvalidateDelayed(127L, 0, 0, hintView.hintWidth, hintView.windowHeight);
                }
            }
        } else {
            imeConfig.popupFlags &= ~0x10;
            imeService.startRunner(0);
        }
    }

    // Called by the keyboard view on each frame while the candidate bar animates (view flag bit 1, not bit 4):
    // the candidates view, which that frame does not draw, follows the bar.
    public final void flushInput() {
        imeService.candidateBarView.update();
    }

    // Called by the keyboard view on each frame while ImeState.hasPendingDialog is set: the result
    // of the media page (a link, or a picture's path) is committed, after the full-width space that
    // openMedia left, into a field of the input type that opened the page (kept in pendingCount);
    // a failed result (0) commits nothing.
    public final void tickTimer() {
        // The pending text is taken before the check, so resetPending clears it whether or not it
        // was committed.
        String text = ImeState.takePendingText();
        if (ImeState.pendingCount == imeService.inputType && ImeState.pendingResultType != 0) {
            commitText(text);
        }
        ImeState.resetPending();
    }

    // Called by the keyboard view when it is measured during a composition in a held list or a narrowed layout:
    // the inline input bar, when shown, is placed again over the keyboard's new height.
    public final void refreshDensity() {
        if (inputBarPopup != null && inputBarPopup.isShowing()) {
            showInputBar();
        }
    }
}
