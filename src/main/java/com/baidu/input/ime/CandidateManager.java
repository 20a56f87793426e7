/*
 * Tracks one composition session of the input method and drives a shared native engine,
 * ImeState.engine, to turn typed keys into candidates. Keys are kept as KeyState objects in
 * inputChars. buildCharBuffer turns the unconsumed keys into a zero-terminated byte buffer,
 * findAndShow runs the engine search and records per-word display lengths, and fillCandidates
 * pages the results, mixing in marker rows laid out by buildMenuOrder. Picking a candidate goes
 * through appendText, which consumes keys from cursor, grows committedText and pushes an edit
 * record; appendSegment pushes a second kind of record, and undoLastSegment, deleteChar and
 * removeSpecial pop or trim them. cursor, lastPos, the parallel segment arrays, editRecords and
 * wordLengths must stay consistent, and reset drops them all together.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.BitmapLoader;
import com.baidu.KeyInfo2;
import com.baidu.WordEntry;
import com.baidu.WordStore;
import com.baidu.input.multimedia.MediaItem;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.ImeMultiMediaActivity;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Most engine calls here synchronize on ImeState.engine, so each multi-step exchange with the
 * engine is serialized against other code that locks that same object. Nearly all state is held in
 * fields that other classes read and write directly, so changing a field's meaning affects callers
 * as well.
 */
public final class CandidateManager {
    /**
     * Holds a word waiting to be reported to the engine by flushPendingChars. setPendingChars
     * copies at most 8 chars into it, and setEnglishWord copies the whole English word.
     */
    private char[] pendingChars;
    /**
     * Count of pending units to report. Zero means flushPendingChars has nothing to do. When
     * useHwLookup is set, only the length is kept and pendingChars is not filled.
     */
    private int pendingLen;
    /**
     * Running total of lengths handed over by flushPendingChars. flushPending forces an engine
     * flush and clean once it reaches 512, then restarts it at 0.
     */
    private short pendingCount;

    /**
     * When above zero, getGroupWidth measures icons picked by getTypeCode, buildMenuOrder adds a
     * -14 row, and flushPendingChars counts one extra candidate for that row.
     */
    public byte activeGroup;
    public boolean committed;
    public boolean handled;
    /**
     * addChar ignores every key once inputChars already holds this many entries.
     */
    public byte maxLength;
    /**
     * Passed to the engine's PlFind. A value of 1 makes findAndShow call appendSegment and lets
     * loadCandidateList choose between two list commands. A value of 6 gives the emoji-tab list
     * layout, and 3 exempts apostrophes from addChar's adjacency check.
     */
    public byte inputType;
    /**
     * Set by loadCandidateList: 0 unless inputType is 1, then 1 or 2 depending on isPendingEmpty.
     * appendSegment uses 1 to choose its engine command and to decide whether to record a segment.
     */
    public byte inputMode;

    public MediaItem mediaItem;
    public MediaItem mediaItemAlt;
    public String[] candidates;
    public int listCount;
    public String queryWord;
    public String composingText;
    /**
     * Set to -1 by lookupWord and to the start index by loadWordsFor, so it shows which of the two
     * lookups ran last.
     */
    public int queryIndex;

    /**
     * charFlags, charCodes and charCount are rebuilt by buildCharBuffer. charCodes is
     * zero-terminated after charCount codes, and charFlags is always passed to the engine in full.
     */
    public byte[] charFlags;
    public byte[] charCodes;
    public byte charCount;

    /**
     * Number of candidate rows the current source offers. fillCandidates lowers it to the first
     * slot the engine or list can no longer fill, which stops paging at that point.
     */
    public int candidateTotal;
    // Slots of one candidate bar page; the bar sets it from its candidate array.
    public int candsPerPage;
    /**
     * Filled once by loadKeySegments from the bytes that follow the key segment table in the same
     * asset.
     */
    public char[] extraChars;

    /**
     * Picks the English learning call in flushPendingChars. setEnglishWord sets it, while
     * setPendingChars and setCharLength clear it.
     */
    private boolean enWord;
    /**
     * Concatenated text of every segment chosen so far. Each appendText call adds one segment, and
     * undo or delete trims it from the end. It is null rather than empty when nothing is
     * committed.
     */
    private StringBuilder committedText;

    public boolean needsRefresh;
    /**
     * Recomputed by updateSpecialFlag. When set, keys are inserted and deleted at caretPos instead
     * of at the end, and getComposing may split the display with a space.
     */
    public boolean inlineMode;
    /**
     * Caret position in display units, where each committed char and each remaining key counts as
     * one. toCharPos turns it into an index in inputChars.
     */
    public int caretPos;
    /**
     * Every key of the session in order, created lazily by addChar and set to null by reset.
     * Indices below cursor belong to committed segments.
     */
    private List inputChars;
    /**
     * For each selected char, the number of keys it consumed, indexed by selectedCount. deleteChar
     * uses it in inline mode to remove exactly the keys behind the char it deletes.
     */
    private int[] segmentBreaks;
    private int selectedCount;
    /**
     * segmentCharLens and segmentByteLens run in parallel, one entry per appendText segment, up to
     * 64 entries. The first holds the keys consumed and the second the length of the text
     * produced. segmentCount is the number of entries in use.
     */
    private byte[] segmentByteLens;
    private byte[] segmentCharLens;
    private int segmentCount;
    /**
     * When set, flushPendingChars reports pending words through engine commands instead of passing
     * pendingChars.
     */
    private boolean useHwLookup;
    /**
     * Index in inputChars up to which keys are covered by committed segments or by kind-1 records.
     * It is never meant to fall below cursor.
     */
    private int lastPos;
    /**
     * Undo stack of TextSegment records. appendText pushes kind 0 and appendSegment pushes kind 1.
     * For kind 1, end is read as the start index in inputChars and length as the key count.
     */
    private List editRecords;
    /**
     * Tells deleteChar, outside inline mode, to undo the last record instead of removing a key.
     * appendSegment and applyBreaks set it, and addChar clears it.
     */
    private boolean canUndo;
    /**
     * Number of keys consumed by committed segments. Only appendText moves it forward, and undo or
     * delete moves it back.
     */
    private int cursor;
    /**
     * Text of the unconsumed keys as built by buildCharBuffer. prepareCommit reuses it to form the
     * raw part of the title.
     */
    private StringBuilder rawText;
    /**
     * Display length of each word in the engine's show string, indexed relative to cursor.
     * findAndShow allocates it with 64 entries or zeroes it before PlGetShow fills it.
     */
    private byte[] wordLengths;
    /**
     * menuOrder maps the first menuCount candidate slots to engine indices or negative marker
     * rows. menuNext is the engine index that comes right after them, and menuMark remembers how
     * many slots precede the hint row.
     */
    private byte[] menuOrder;
    private byte menuNext;
    private byte menuCount;
    public int menuMark;
    /**
     * Tables loaded once by loadKeySegments: a char array per entry plus two bytes for each entry.
     */
    public char[][] segmentChars;
    public byte[] segmentFirst;
    public byte[] segmentSecond;
    private ImeService imeService;
    /**
     * Lookup table built by loadCodeTable. mapCodeIndex turns a value's position in it into the
     * number written by codeToString.
     */
    public int[] codeTable;
	/**
	 * Loaded lazily from resources the first time fillCandidates serves source 10 or 11, then
	 * reused.
	 */
	private String[] candidateUrls;

    /**
     * charCodes gets 64 slots so that buildCharBuffer's zero terminator still fits after 63 codes.
     * The InputManager held in ImeState is shared between instances: only the first instance to
     * find it null creates and initializes it.
     */
    public CandidateManager(ImeService imeMainService) {
        activeGroup = 0;
        committed = false;
        handled = false;
        pendingChars = new char[63];
        charFlags = new byte[64];
        charCodes = new byte[64];
        charCount = 0;
        pendingCount = 0;
        pendingLen = 0;
        candidateTotal = 0;

        imeService = imeMainService;

        if (ImeState.inputManager == null) {
            ImeState.inputManager = new InputManager();
            ImeState.inputManager.init(imeService);
        }
    }

    /**
     * idx is relative to cursor, so index 0 is the first word after the committed keys.
     */
    private final int wordLengthAt(int idx) {
        return wordLengths[idx];
    }

    /**
     * Turns a display position into an index in inputChars by swapping each segment's text length
     * for its key count. For example, with one segment of 6 keys that produced 2 chars, caretPos 3
     * becomes 3 + 6 - 2 = 7.
     */
    private final int toCharPos(int pos) {
        return pos + sumSegmentChars() - sumSegmentBytes();
    }

    /**
     * Asks the engine for two byte lists for one code and joins the mapped numbers with '|'. In
     * each list, bytes up to the next byte 44 (ASCII comma) are packed big-endian into one value,
     * so bytes 0x61 0x69 give 0x6169. mapCodeIndex turns each value into an int, which is appended
     * in decimal. Every entry of the first list is followed by '|', and the last entry of the
     * second list is not.
     */
    private String codeToString(int code) {
        StringBuilder sb = new StringBuilder();
        byte buf[] = new byte[128];
        int val = 0;
        int len = ImeState.engine.PlGetSPMapSheng((byte) code, buf);
        for (int j = 0; j < len; j++) {
            if (44 == buf[j]) {
                sb.append(mapCodeIndex(val));
                sb.append('|');
                val = 0;
            } else {
                val = val << 8 | buf[j] & 0xff;
            }
        }
        // Flushes the entry that ends the first list without a comma. This also leaves val at zero
        // before the second list is packed.
        if (val != 0) {
            sb.append(mapCodeIndex(val));
            sb.append('|');
            val = 0;
        }
        len = ImeState.engine.PlGetSPMapYun((byte) code, buf);
        for (int j = 0; j < len; j++) {
            if (44 == buf[j]) {
                sb.append(mapCodeIndex(val));
                sb.append('|');
                val = 0;
            } else {
                val = val << 8 | buf[j] & 0xff;
            }
        }
        if (val != 0) {
            sb.append(mapCodeIndex(val));
        }
        return sb.toString();
    }

    /**
     * Returns 0x81 + j for positions 0 to 0x17 and 0x99 + j from 0x18 on, so position 0 gives 0x81
     * and position 0x18 gives 0xB1. It returns -1 when the table is not loaded or does not hold
     * the value.
     */
    private int mapCodeIndex(int code) {
        int result = -1;
        if (codeTable == null)
            return result;
        for (int j = 0; j < codeTable.length; j++) {
            if (codeTable[j] != code)
                continue;
            return j >= 0x18 ? 0x99 + j : 0x81 + j;
        }
        return -1;
    }

    /**
     * Without a positive caret it returns ImeState.caretPosition unchanged. Otherwise it returns
     * the engine's answer for the key before the caret. In input mode 1, an answer from 1 to 63
     * becomes a kind-1 record of that many keys starting at lastPos, lastPos moves past them, the
     * shared caret goes back to 0 and undo is enabled.
     */
    private final int appendSegment() {
        int saved = ImeState.caretPosition;
        ImeState.engine.PlQueryCmd(0, 34);
        if (ImeState.caretPosition > 0) {
            saved = ImeState.engine.PlQueryCmd(
                    ImeState.caretPosition - 1, inputMode == 1 ? 0x1f : 0x21);
            if (inputMode == 1 && saved > 0 && saved < 0x40) {
                editRecords.add(new TextSegment(this, (byte) 1,
                        ImeState.caretPosition - 1, lastPos, saved));
                lastPos += saved;
                // featureFlags[45] ensures the (18, 9, 3) event goes out once. resetSpecialState
                // sends the matching (18, 9, 4) event and clears the flag.
                if (imeService.keyHandler.inputBar != null && !ImeState.featureFlags[45]) {
                    ImeState.sendCoreEventTriple((byte) 18, (byte) 9, (byte) 3);
                    ImeState.featureFlags[45] = true;
                }
                // In inline mode the caret is placed at the end of the new display, measured
                // without spaces and converted by convertToCodeLength.
                if (inlineMode) {
                    String text = getComposing(true);
                    caretPos = countNonSpace(text, text.length());
                    caretPos = convertToCodeLength(caretPos);
                }
                ImeState.caretPosition = 0;
                canUndo = true;
            }
        }

        return saved;
    }

    /**
     * Returns true when no keys lie past lastPos, or when any key from lastPos onward carries the
     * committed flag. It returns false only if keys remain and none of them is flagged.
     * loadCandidateList picks the list command from this.
     */
    private final boolean isPendingEmpty() {
        if (inputChars == null || inputChars.size() <= lastPos)
            return true;
        for (int j = lastPos; j >= 0 && j < inputChars.size(); j++) {
            if (((KeyState) inputChars.get(j)).committed)
                return true;
        }
        return false;
    }

    /**
     * Undoes what appendSegment and appendText switched on for the input bar: the popup stops
     * taking touches, and the flag 45 event is sent only if the flag was set. paddingTop is
     * cleared on every call.
     */
    private void resetSpecialState() {
        if (imeService.keyHandler.inputBar != null && inlineMode) {
            if (imeService.keyHandler.inputBarPopup != null && imeService.keyHandler.inputBarPopup.isShowing()
                    && imeService.keyHandler.inputBarPopup.isTouchable()) {
                imeService.keyHandler.inputBarPopup.setTouchable(false);
                imeService.keyHandler.inputBarPopup.update();
            }
            if (ImeState.featureFlags[45]) {
                ImeState.featureFlags[45] = false;
                ImeState.sendCoreEventTriple((byte) 18, (byte) 9, (byte) 4);
            }
        }
        ImeState.paddingTop = 0;
    }

    private final int sumSegmentChars() {
        int result = 0;
        if (segmentCount > 0) {
            for (int i = 0; i < segmentCount; i++)
                result += segmentCharLens[i];

        }
        return result;
    }

    private final int sumSegmentBytes() {
        int result = 0;
        if (segmentCount > 0) {
            for (int i = 0; i < segmentCount; i++)
                result += segmentByteLens[i];

        }
        return result;
    }

    /**
     * Builds the display text: committedText first. Then, in inline mode with flag 45, the part of
     * composingText that covers the kind-1 keys between cursor and lastPos, an optional space, and
     * the rest. For example, committedText "X", wordLengths 1 and 2 for keys cursor to lastPos,
     * and composingText "abcde" give "Xabc de" with withSpace set. If the summed length does not
     * fit, the whole composingText counts as the rest.
     */
    public final String getComposing(boolean withSpace) {
        StringBuilder sb = new StringBuilder();
        boolean needSpace = false;
        if (committedText != null && committedText.length() != 0) {
            sb.append(committedText);
            needSpace = true;
        }
        if (inlineMode && ImeState.featureFlags[45]) {
            String remaining = composingText;
            if (lastPos > cursor) {
                needSpace = true;
                int len = 0;
                for (int i = cursor; i < lastPos; i++)
                    len += wordLengths[i - cursor];

                if (len > 0 && len <= composingText.length()) {
                    sb.append(composingText.substring(0, len));
                    remaining = composingText.substring(len);
                }
            }
            if (remaining != null && remaining.length() > 0) {
                if (withSpace && needSpace)
                    sb.append(' ');
                sb.append(remaining);
            }
        } else {
            if (composingText != null && composingText.length() > 0)
                sb.append(composingText);
        }
        return sb.toString();
    }

    /**
     * The engine is flushed and cleaned only if something was queued. The counter restarts at 0
     * whenever the threshold or the force flag triggers this branch.
     */
    public final void flushPending(boolean force) {
        if (force || pendingCount >= 512) {
            synchronized (ImeState.engine) {
                if (pendingCount > 0) {
                    ImeState.engine.PlFlush();
                    ImeState.engine.PlClean();
                }
            }
            pendingCount = 0;
        }
    }

    /**
     * Returns the width of the unchecked group icon. When first is set, it adds the checked icon's
     * width plus a gap of 4 × densityX. Groups without an icon code (getTypeCode gives -1) add
     * nothing, so the width can be 0.
     */
    public final int getGroupWidth(boolean first) {
        int w = 0;
        if (activeGroup > 0) {
            if (getTypeCode(activeGroup, false) != -1)
                w += BitmapLoader.getBitmap(getTypeCode(activeGroup, false))
                        .getWidth();
            if (first && getTypeCode(activeGroup, true) != -1)
                w += BitmapLoader.getBitmap(getTypeCode(activeGroup, true))
                        .getWidth() + (int) (4F * ImeState.densityX);
        }
        return w;
    }

    /**
     * With a key and multiple set, it looks at the key's 5 codes. While predicting, digits are
     * mapped and joined without separators. Otherwise letters and apostrophes are mapped and
     * joined with '|'. Without a key, only the single code is mapped.
     */
    public String getCodeText(boolean multiple, KeyInfo2 key, int code) {
        StringBuilder sb = new StringBuilder();
        if (multiple && key != null) {
            for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                int v = key.getCode(i);
                if (ImeState.isPredicting) {
                    if (v >= '0' && v <= '9')
                        sb.append(codeToString(v));
                } else {
                    if (v >= 'a' && v <= 'z' || v == '\'') {
                        if (sb.length() > 0)
                            sb.append('|');
                        sb.append(codeToString(v));
                    }
                }
            }

        } else {
            sb.append(codeToString(code));
        }
        return sb.toString();
    }

    /**
     * Produces a comma-separated list. First come the chars of the pending text; if its last char
     * is not an apostrophe and keys remain after lastPos, ",'" follows. Then one entry per
     * remaining key. Keys whose kind indexes keys[] from 1 upward give their extra text in mini
     * mode, the letters of keys[kind] when flagged committed, or else their own code. Other keys
     * appear only in mini mode. For example, pending text "ab" and one key 'c' give "a,b,',c". An
     * empty result becomes null.
     */
    public final String getSelectionText(KeyInfo2 keys[], boolean mini) {
        String res = null;
        if (keys != null) {
            StringBuilder sb = new StringBuilder();
            int len = inputChars.size() - lastPos;
            String text = null;
            if (getWordCount() > 0) {
                text = getPendingText();
                int textLen = 0;
                if (text != null)
                    textLen = text.length();
                for (int j = 0; j < textLen; j++) {
                    sb.append(text.charAt(j));
                    if (j < textLen - 1)
                        sb.append(',');
                    else if (j == textLen - 1 && text.charAt(j) != '\'' && len > 0) {
                        sb.append(',');
                        sb.append('\'');
                    }
                }
            }
            if (len > 0) {
                int pos = lastPos;
                short val = 0;
                for (int i = 0; i < len; i++) {
                    KeyState k = (KeyState) inputChars.get(pos++);
                    val = k.kind;
                    if (val > 0 && val < keys.length) {
                        if (sb.length() > 0)
                            sb.append(',');
                        if (mini) {
                            sb.append(k.extra);
                        } else if (k.committed) {
                            for (byte j = 0; j < 5; j = (byte) (j + 1)) {
                                int code = keys[val].getCode(j);
                                if (code >= 'a' && code <= 'z')
                                    sb.append((char) code);
                            }

                        } else {
                            sb.append((char) k.code);
                        }
                    } else if (mini) {
                        if (sb.length() > 0)
                            sb.append(',');
                        sb.append(k.extra);
                    }
                }

            }
            res = sb.length() <= 0 ? null : sb.toString();
        }
        return res;
    }

    /**
     * Media type 4 skips the checks. Any other type needs a storage directory, and type 1 also
     * needs a network connection, otherwise a toast is shown and nothing is launched. The extras
     * pass the type and group, the chat scene and the keyboard's total height (keymap plus main
     * view).
     */
    public final void openMedia(byte tIndex, byte gIndex) {
        if (tIndex != 4) {
            DeviceUtil.initDirectories(imeService);
            int res = 0;
            if (!ImeState.hasStorageDir)
                res = R.string.mm_nosd;
            if (res == 0 && tIndex == 1) {
                DeviceUtil.updateProxySettings(imeService);
                if (ImeState.networkType == 0)
                    res = R.string.mm_nonet;
            }
            if (res > 0) {
                Toast.makeText(imeService, res, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("tIndex", tIndex);
        intent.putExtra("gIndex", gIndex);
        intent.putExtra("from", (byte) 1);
        intent.putExtra("finish_type", imeService.keyHandler.detectChatScene());
        intent.putExtra("rect_btm", ImeState.keymapHeight
                + imeService.mainView.getHeight());
        intent.putExtra("night", ImeSettings.nightMode);
        intent.setClass(imeService, ImeMultiMediaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // In order: the IME input type is saved into ImeState.pendingCount, an ideographic space
        // is committed, the keyboard is hidden, the media activity is started, and then
        // registerMmRec is called.
        ImeState.pendingCount = imeService.inputType;
        imeService.keyHandler.commitText(String.valueOf('\u3000'));
        imeService.hideSoft();
        imeService.startActivity(intent);
        imeService.registerMmRec();
    }

    /**
     * Commits text for the next length keys from cursor. caretLen is measured before committedText
     * grows, so the new caret is text length + old caret - consumed keys. For example, 5 keys
     * shown, then 2 chars chosen for 4 keys, gives 2 + 5 - 4 = 3: two chars and one key. text must
     * not be null while inputChars exists, because its length is read.
     */
    public final void appendText(String text, int length) {
        int caretLen = 0;
        if (inlineMode && inputChars != null) {
            String composed = getComposing(true);
            caretLen = countNonSpace(composed, composed.length());
            caretLen = convertToCodeLength(caretLen);
        }
        if (text != null) {
            if (committedText == null)
                committedText = new StringBuilder();
            ImeState.sendCoreEventText((byte) 18, text);
            committedText.append(text);
        }
        if (inputChars != null) {
            if (inlineMode) {
                // With the space key and key type 34, each apostrophe among the consumed keys
                // closes a break. The recorded length includes the apostrophe, so keys "ab'c'"
                // give breaks of 3 and 2, written from selectedCount onward.
                if (imeService.keyboardState.keyCode == 32 && imeService.keyboardState.keyType == 34) {
                    if (segmentBreaks == null)
                        segmentBreaks = new int[63];
                    int segIdx = selectedCount;
                    int len = 0;
                    for (int i = 0; i < length; i++) {
                        len++;
                        KeyState k = (KeyState) inputChars.get(cursor + i);
                        if (k.code == 39) {
                            segmentBreaks[segIdx++] = len;
                            len = 0;
                        }
                    }

                }
                if (imeService.keyHandler.inputBar != null
                        && !ImeState.featureFlags[45]) {
                    ImeState.sendCoreEventTriple((byte) 18, (byte) 9, (byte) 3);
                    ImeState.featureFlags[45] = true;
                }
                caretPos = text.length() + caretLen - length;
            }
            // The kind-0 record and the segment arrays grow together, so undoLastSegment can pop
            // both in step. lastPos never ends up behind the new cursor.
            editRecords.add(new TextSegment(this, (byte) 0, length, cursor, length));
            cursor += length;
            if (lastPos < cursor)
                lastPos = cursor;
            segmentCharLens[segmentCount] = (byte) length;
            segmentByteLens[segmentCount] = (byte) text.length();
            segmentCount++;
        }
        composingText = null;
        needsRefresh = true;
    }

    /**
     * In count mode it only refreshes candidateTotal from the engine. Otherwise the word must have
     * 1 to 7 chars, and the last cLen chars of the code array are passed in order. bbcode[0] = 3
     * and cLen = 2 pass bbcode[3] and bbcode[4]. The chars start at index 2, as in
     * setPendingChars.
     */
    public final void lookupWord(String word, int bbcode[], boolean count) {
        if (count) {
            synchronized (ImeState.engine) {
                ImeState.engine.PlQueryCmd(0, 42);
                candidateTotal = ImeState.engine.PlCount(0);
            }
            return;
        }
        queryWord = word;
        queryIndex = -1;
        if (word == null || word.length() <= 0 || word.length() >= 8
                || bbcode == null)
            return;
        int candCount = bbcode[0];
        int cLen = word.length();
        if (candCount < cLen)
            return;
        char r[] = new char[cLen];
        for (int i = 0; i < cLen; i++)
            r[cLen - 1 - i] = (char) bbcode[candCount + 1 - i];
        synchronized (ImeState.engine) {
            ImeState.engine.PlFindLianbyHW(r, cLen);
            candidateTotal = ImeState.engine.PlCount(0);
        }
    }

    /**
     * bbcode[0] holds the count, and the break values start at index count + 2. The break array is
     * allocated only when the array length is exactly 2 × count + 2: count 2 needs length 6, with
     * breaks at indices 4 and 5. selectedCount advances once per entry and stops at 63.
     */
    public final void applyBreaks(int bbcode[]) {
        int count = bbcode[0];
        if (imeService.keyboardState.keyCode == 32
                && imeService.keyboardState.keyType == 33
                && bbcode.length == count * 2 + 2 && segmentBreaks == null)
            segmentBreaks = new int[63];
        for (int k = 0; k < count; k++) {
            if (selectedCount >= 63)
                continue;
            if (imeService.keyboardState.keyCode == 32
                    && imeService.keyboardState.keyType == 33
                    && segmentBreaks != null)
                segmentBreaks[selectedCount] = bbcode[k + 2 + count];
            selectedCount++;
        }

        canUndo = true;
    }

    /**
     * Any earlier pending word is reported before it is replaced. Chars are taken from bbcode[2]
     * onward. Lengths outside 1 to 8, or a null array, leave nothing pending. The word is later
     * reported through the char-array learning call.
     */
    public final void setPendingChars(int bbcode[], boolean flush) {
        flushPendingChars();
        if (bbcode == null)
            pendingLen = 0;
        else
            pendingLen = bbcode[0];
        if (pendingLen > 0 && pendingLen <= 8) {
            enWord = false;
            useHwLookup = false;
            for (int i = 0; i < pendingLen; i++)
                pendingChars[i] = (char) bbcode[i + 2];

        } else {
            pendingLen = 0;
        }
    }

    /**
     * Fills strings with one page of candidates from the source that source selects, beginning at
     * logical slot start. Every unfilled slot is set to null, so callers can stop at the first
     * null. candidateTotal is updated to that source's size, or cut short when an entry is
     * missing.
     */
    public final void fillCandidates(CoreString strings[], byte source,
                                     int start) {
        int count = strings.length;
        switch (source) {
            case 1:
                CoreString temp = new CoreString();
                for (byte i = 0; i < count; i = (byte) (i + 1)) {
                    // Slots below menuCount map through menuOrder, and later slots continue from
                    // menuNext. With menuOrder [-20, -10, 0, 1], menuCount 4 and menuNext 2, slot
                    // 5 reads engine index 3.
                    if (start < candidateTotal) {
                        int real;
                        if (start < menuCount) {
                            real = menuOrder[start];
                        } else {
                            real = menuNext + (start - menuCount);
                        }
                        switch (real) {
                            // Negative indices are rows laid out by buildMenuOrder: -14 is the
                            // group row, -20 the committed text, -18 the hint and -10 the pending
                            // tip. temp is reused across slots, so each slot gets its own copy.
                            case -14:
                                temp.index = real;
                                temp.value = null;
                                strings[i] = new CoreString();
                                strings[i].copy(temp);
                                break;

                            case -20:
                                temp.value = committedText == null
                                        || committedText.length() <= 0 ? ""
                                        : committedText.toString();
                                temp.index = -20;
                                // Flag 1 is set on the committed-text row when the engine reports
                                // a count for that text.
                                if (ImeState.engine.PlCtGetCount(temp.value) > 0)
                                    temp.setFlag((short) 1);
                                strings[i] = new CoreString();
                                strings[i].copy(temp);
                                break;

                            case -18:
                                strings[i] = new CoreString();
                                strings[i].copy(ImeState.hintString);
                                break;

                            case -10:
                                temp.value = ImeState.pendingTip;
                                temp.index = -10;
                                strings[i] = new CoreString();
                                strings[i].copy(temp);
                                break;

                            default:
                                synchronized (ImeState.engine) {
                                    ImeState.engine
                                            .PlGetStr(temp, real, 0);
                                    // An index the engine cannot supply ends the list:
                                    // candidateTotal drops to this slot, and later slots fall to
                                    // the null branch.
                                    if (temp.isAvailable()) {
                                        temp.index = real;
                                        // Symbol rows get an emoji index when the panel knows
                                        // them. Other rows get flag 1 when the engine's command 40
                                        // reports more than zero for that index, unless inputType
                                        // is 6 or the row is LX.
                                        if (ImeState.emojiPanel != null
                                                && temp.isSymLX()) {
                                            byte code = ImeState.emojiPanel
                                                    .getEmojiIndex(temp.value);
                                            if (code > -1)
                                                temp.emojiIndex = code;
                                        } else if (inputType != 6
                                                && !temp.isLX()
                                                && ImeState.engine
                                                .PlQueryCmd(
                                                        real, 40) > 0)
                                            temp.setFlag((short) 1);
                                        strings[i] = new CoreString();
                                        strings[i].copy(temp);
                                    } else {
                                        candidateTotal = start;
                                        strings[i] = null;
                                    }
                                }
                                break;
                        }
                        start++;
                    } else {
                        strings[i] = null;
                    }
                }

                break;

            case 3:
                String menu[] = ImeState.menuIcons;
                candidateTotal = menu.length;
                for (byte k = 0; k < count; k = (byte) (k + 1)) {
                    if (start < candidateTotal) {
                        strings[k] = new CoreString();
                        strings[k].value = menu[start];
                        strings[k].index = start;
                        start++;
                    } else {
                        strings[k] = null;
                    }
                }

                break;

            case 4:
                candidateTotal = ImeState.candidateStrings != null ? ImeState.candidateStrings.length
                        : 0;
                for (byte k = 0; k < count; k = (byte) (k + 1)) {
                    // In layout modes 2 and 3, heart entries are skipped, so start can run ahead
                    // of the slot count k.
                    while (isHeartCandidate(start)) {
                        start++;
                    }
                    if (start < candidateTotal) {
                        if (ImeState.candidateStrings[start] != null) {
                            strings[k] = new CoreString();
                            strings[k].copy(ImeState.candidateStrings[start]);
                            strings[k].index = start;
                            if (ImeState.emojiPanel != null) {
                                byte code = ImeState.emojiPanel
                                        .getEmojiIndex(strings[k].value);
                                if (code > -1)
                                    strings[k].emojiIndex = code;
                            }
                            if (ImeState.engine
                                    .PlCtGetCount(strings[k].value) > 0)
                                strings[k].setFlag((short) 1);
                            // Only the first entry, and only if it is a single char, gets the
                            // pinyin bytes the engine reports for that char.
                            if (start == 0
                                    && strings[k].value != null
                                    && strings[k].value.length() == 1) {
                                char val = strings[k].value.charAt(0);
                                byte pinyin[] = ImeState.engine
                                        .PlGetHWPinyin(val);
                                strings[k].setPinyin(pinyin);
                            }
                            start++;
                        } else {
                            candidateTotal = start;
                            strings[k] = null;
                        }
                    } else {
                        strings[k] = null;
                    }
                }

                break;

            default:
                candidateTotal = 0;
                for (byte k = 0; k < count; k = (byte) (k + 1))
                    strings[k] = null;

                break;

            case 8:
                // Without an emoji panel, strings is left as it was and candidateTotal keeps its
                // previous value.
                if (ImeState.emojiPanel != null)
                    ImeState.emojiPanel.fillEmojiStrings(strings, start);
                break;

            case 9:
                ImeState.candidateAreaShown = true;
                // Entry 0 of WordStore.words is never shown: slot n reads entry n + 1, so the
                // total is size - 1.
                candidateTotal = WordStore.words.size() - 1;
                for (byte k = 0; k < count; k = (byte) (k + 1)) {
                    if (start < candidateTotal) {
                        strings[k] = new CoreString();
                        strings[k].value = ((WordEntry) WordStore.words
                                .get(start + 1)).word;
                        strings[k].index = -13;
                        start++;
                    } else {
                        strings[k] = null;
                    }
                }

                break;
            case 10:
            case 11:
                if (candidateUrls == null)
                    candidateUrls = imeService.getResources()
                            .getStringArray(R.array.CANDURL);
                candidateTotal = candidateUrls.length;
                for (byte k = 0; k < count; k = (byte) (k + 1)) {
                    if (start < candidateTotal) {
                        strings[k] = new CoreString();
                        strings[k].value = candidateUrls[start];
                        strings[k].index = -19;
                        start++;
                    } else {
                        strings[k] = null;
                    }
                }

                break;
            case 6:
                ImeState.inputManager.fillCandidates(strings, start);
                break;

            // Full-width punctuation is used for the space key; otherwise URL suffixes when flag
            // 40 or 46 is set, and half-width punctuation in all other cases.
            case 12:
                ImeState.candidateAreaShown = true;
                String list[] = null;
                if (imeService.keyboardState != null
                        && imeService.keyboardState.keyCode == 32)
                    list = ImeState.fullWidthPunctuation;
                else if (ImeState.featureFlags[40]
                        || ImeState.featureFlags[46])
                    list = ImeState.urlSuffixes;
                else
                    list = ImeState.halfWidthPunctuation;
                candidateTotal = list.length;
                for (byte k = 0; k < count; k = (byte) (k + 1)) {
                    if (start < candidateTotal) {
                        strings[k] = new CoreString();
                        strings[k].value = list[start];
                        strings[k].index = -21;
                        start++;
                    } else {
                        strings[k] = null;
                    }
                }

                break;
            // Lowercase ASCII codes whose flag is 1 are turned to uppercase by subtracting 32, in
            // charCodes itself. The whole buffer becomes one entry. strings must have at least two
            // slots, since slot 1 is cleared.
            case 7:
                for (byte k = 0; k < charCount; k = (byte) (k + 1)) {
                    if (charCodes[k] >= 97 && charCodes[k] <= 122
                            && charFlags[k] == 1)
                        charCodes[k] -= 32;
                }

                strings[0] = new CoreString();
                strings[0].value = new String(charCodes, 0, charCount);
                strings[0].index = -15;
                strings[1] = null;
                break;

            case 13:
                candidateTotal = ResourceStrings.commonWords.length;
                for (byte k = 0; k < count; k = (byte) (k + 1)) {
                    if (start < candidateTotal) {
                        strings[k] = new CoreString();
                        strings[k].value = ResourceStrings.commonWords[start];
                        if (ResourceStrings.commonWordCells[start] == 2)
                            strings[k].multiLines = true;
                        strings[k].index = -22;
                        start++;
                    } else {
                        strings[k] = null;
                    }
                }

                break;
        }
        // The first slot of every page is copied into the shared title string, so the array must
        // have at least one slot.
        ImeState.titleString.copy(strings[0]);
    }

    /**
     * Used by handwriting: only a length is recorded. flushPendingChars then reports through
     * engine commands instead of reading pendingChars. A length outside 1 to 8 clears the pending
     * state.
     */
    public final void setCharLength(int length) {
        flushPendingChars();
        pendingLen = length;
        if (pendingLen > 0 && pendingLen <= 8) {
            enWord = false;
            useHwLookup = true;
        } else {
            pendingLen = 0;
        }
    }

    /**
     * Returns true when fewer than extra + 1 keys remain after cursor, or when there is no input
     * at all.
     */
    public final boolean isAtEnd(int extra) {
        return inputChars == null || cursor + extra >= inputChars.size();
    }

    /**
     * Converts a display position counted without spaces into caret units: committed chars count
     * one each, and each word after them counts one. For example, committed length 2, pos 5 and
     * word lengths 2 and 2 give 2 → 3 (len 4), then 4 (len 6), so the result is 4. A pos inside
     * the committed text is returned unchanged.
     */
    public final int convertToCodeLength(int pos) {
        if (inputChars == null || inputChars.isEmpty())
            return 0;
        if (committedText == null || pos > committedText.length()) {
            int len = committedText != null ? committedText.length() : 0;
            int result = len;
            int addition = 0;
            for (; cursor + addition < inputChars.size() && len < pos; addition++) {
                len += wordLengthAt(addition);
                result++;
            }

            return result;
        } else {
            return pos;
        }
    }

    /**
     * Returns the display text that covers the first count units. Committed chars take one unit
     * each and skip one space right after them, words take their wordLengths, and other spaces
     * take no unit. For example, committed "X" and display "Xab cd" with first word length 2 give
     * "Xab" for count 2. It returns the whole text when count reaches the last key.
     */
    public final String getPrefixText(int count) {
        if (count <= 0)
            return "";
        String text = getComposing(true);
        if (toCharPos(count) == inputChars.size())
            return text;
        int pos = 0;
        int idx = 0;
        while (count > 0 && pos < text.length()) {
            char v = text.charAt(pos);
            if (v == ' ' || committedText != null
                    && committedText.length() > idx) {
                pos++;
                if (v == ' ') {
                    continue;
                }
                if (pos < text.length() && text.charAt(pos) == ' ') {
                    pos++;
                }
            } else {
                pos += wordLengthAt(idx
                        - (committedText == null ? 0 : committedText
                        .length()));
            }
            count--;
            idx++;
        }

        return text.substring(0, pos);
    }

    /**
     * Returns true only in keyboard layout modes 2 and 3, and only for an entry that is exactly
     * the heart sign U+2665. Indices out of range, null entries and a missing keyboard view give
     * false.
     */
    public final boolean isHeartCandidate(int idx) {
        if (idx < 0 || ImeState.candidateStrings == null
                || ImeState.candidateStrings.length <= idx
                || ImeState.candidateStrings[idx] == null
                || ImeState.candidateStrings[idx].value == null
                || ImeState.keyboardView == null)
            return false;
        switch (ImeState.keyboardView.getLayoutMode()) {
            case 2:
            case 3:
                if (ImeState.candidateStrings[idx].value.length() == 1
                        && ImeState.candidateStrings[idx].value.charAt(0) == '\u2665')
                    return true;
                break;
        }
        return false;
    }

    /**
     * Counts chars other than ' ' among the first len chars of text. len must not exceed
     * text.length().
     */
    public final int countNonSpace(String text, int len) {
        int result = 0;
        for (int i = 0; i < len; i++)
            if (text.charAt(i) != ' ')
                result++;

        return result;
    }

    /**
     * In total mode it only refreshes the count. Otherwise it queries from start and clears
     * queryWord, which is the reverse of lookupWord's marking.
     */
    public final void loadWordsFor(String word, int start, boolean total) {
        if (total) {
            synchronized (ImeState.engine) {
                ImeState.engine.PlQueryCmd(0, 42);
                candidateTotal = ImeState.engine.PlCount(0);
            }
        } else {
            queryIndex = start;
            queryWord = null;
            synchronized (ImeState.engine) {
                ImeState.engine.PlQueryCmd(start, 41);
                candidateTotal = ImeState.engine.PlCount(0);
            }
        }
    }

    public final void setCandidateList(String list[]) {
        if (list == null) {
            candidates = null;
            listCount = 0;
        } else {
            candidates = list;
            listCount = candidates.length;
        }
    }

    /**
     * The key list, the record stack and both segment arrays are created together on the first
     * key. A copy of k is stored, so the caller can reuse its object. The candidate cache is
     * dropped and the undo shortcut is disabled.
     */
    public final void addChar(KeyState k) {
        if (inputChars == null) {
            inputChars = new ArrayList();
            editRecords = new ArrayList();
            segmentCount = 0;
            segmentCharLens = new byte[64];
            segmentByteLens = new byte[64];
        }
        int sz = inputChars.size();
        if (sz >= maxLength)
            return;
        // An apostrophe is refused next to another apostrophe. It is checked at the end of the
        // input, or at the caret in inline mode unless pinyin input edits at the end. Input type 3
        // and an empty list are exempt.
        if (k.code == '\'' && sz > 0 && inputType != 3) {
            int prev = sz - 1;
            if (inlineMode && (inputType != 1 || !ImeSettings.pinyinEditAtEnd))
                prev = toCharPos(caretPos) - 1;
            int next = prev + 1;
            if (prev >= 0 && prev < sz
                    && ((KeyState) inputChars.get(prev)).code == '\''
                    || next >= 0 && next < sz
                    && ((KeyState) inputChars.get(next)).code == '\'')
                return;
        }
        KeyState n = new KeyState();
        n.copyFrom(k);
        // Inline inserts go at the caret. Any kind-1 record covering or touching that spot is
        // dropped first, so lastPos no longer claims keys that are about to shift.
        if (inlineMode) {
            sz = toCharPos(caretPos);
            removeSpecial(sz, false);
            inputChars.add(sz, n);
            caretPos++;
        } else {
            inputChars.add(n);
        }
        composingText = null;
        needsRefresh = true;
        canUndo = false;
    }

    /**
     * Returns an icon code for the unchecked or checked state of group types 1, 2, 3, 5 and 6.
     * Type 1 gives 10 or 9. Type 4 and any other type give -1, which getGroupWidth treats as no
     * icon.
     */
    public final byte getTypeCode(byte type, boolean checked) {
        byte code = -1;
        switch (type) {
            case 6:
                code = (byte) (checked ? 17 : 18);
                break;

            case 5:
                code = (byte) (checked ? 15 : 16);
                break;

            case 1:
                code = (byte) (checked ? 9 : 10);
                break;

            case 2:
                code = (byte) (checked ? 11 : 12);
                break;

            case 3:
                code = (byte) (checked ? 13 : 14);
                break;
        }
        return code;
    }

    /**
     * Single-char words are ignored and leave no pending word. For handwriting only the length is
     * kept. Otherwise the chars are copied so flushPendingChars can report them as one English
     * word.
     */
    public final void setEnglishWord(String en, boolean handwriting) {
        flushPendingChars();
        if (en != null && en.length() > 1) {
            enWord = true;
            pendingLen = en.length();
            useHwLookup = handwriting;
            if (!useHwLookup)
                System.arraycopy(en.toCharArray(), 0, pendingChars, 0,
                        pendingLen);
        }
    }

    /**
     * Adds up the positive lengths the engine reports (command 9) for each of its words (count
     * from command 8). Zero means the engine holds no pending words.
     */
    public final int countPendingWords() {
        synchronized (ImeState.engine) {
            int words = ImeState.engine.PlQueryCmd(0, 8);
            int count = 0;
            if (words > 0) {
                for (int i = 0; i < words; i++) {
                    int len = ImeState.engine.PlQueryCmd(i, 9);
                    if (len > 0)
                        count += len;
                }

            }
            return count;
        }
    }

    public final void clearEngine() {
        synchronized (ImeState.engine) {
            ImeState.engine.PlQueryCmd(0, 6);
        }
        ImeState.queryHandWriting();
    }

    /**
     * Lays out the first candidate slots. A committed-text row comes first when every key is
     * consumed, then a tip row if a popup is shown, then a group row, then engine rows up to the
     * mark, an optional hint row, and one more engine row. For example, committed text with all
     * keys consumed, a popup shown and titleStyle 1 give [-20, -10, 0, 1] with menuNext 2.
     * menuMark carries the mark into the next call.
     */
    public final void buildMenuOrder() {
        if (menuOrder == null)
            menuOrder = new byte[16];
        menuCount = 0;
        if (inputChars != null && inputChars.size() > 0
                && inputChars.size() <= cursor) {
            if (committedText != null && committedText.length() > 0) {
                menuOrder[menuCount] = -20;
                menuCount++;
                candidateTotal = 1;
            }
        }
        if (ImeState.isPopupShown) {
            menuOrder[menuCount++] = -10;
        }
        if (activeGroup > 0) {
            menuOrder[menuCount++] = -14;
        }
        int mark = menuCount + 1;
        if (ImeState.titleStyle > 1 && menuMark > 0)
            mark = menuMark;
        for (menuNext = 0; menuCount < mark; menuNext++) {
            menuOrder[menuCount] = menuNext;
            menuCount++;
        }

        menuMark = menuCount;
        if (ImeState.titleStyle > 1) {
            menuOrder[menuCount] = -18;
            menuCount++;
        }
        menuOrder[menuCount++] = menuNext++;
    }

    /**
     * The caret indexes the list built for input type 6, where slot 2 is the emoji tab. That slot
     * loads the emoji count, and any other slot runs an engine search.
     */
    public final void loadSpecialList() {
        if (candidates == null || ImeState.caretPosition < 0
                || ImeState.caretPosition >= candidates.length)
            return;
        inputType = 6;
        if (ImeState.caretPosition == 2) {
            candidateTotal = 0;
            if (ImeState.emojiPanel != null) {
                candidateTotal = ImeState.emojiPanel.getEmojiCount();
            }
            ImeState.hintStyle = 8;
        } else {
            synchronized (ImeState.engine) {
                // Slots after the emoji tab sit one past their engine index, so the position sent
                // is always the engine index + 1. Slot 0 sends 1, and slot 3 (engine index 2)
                // sends 3.
                int pos = ImeState.caretPosition < 2 ? ImeState.caretPosition + 1 : ImeState.caretPosition;
                candidateTotal = ImeState.engine.PlFind(charCodes, pos, 6);
                candidateTotal = ImeState.engine.PlCount(0);
                ImeState.hintStyle = 1;
            }
        }
        buildMenuOrder();
    }

    /**
     * Copies the engine's list strings and lock flags into candidates and ImeState.keyStates.
     * Pinyin input uses command 5 or 6 depending on isPendingEmpty and flag 36, and all other
     * input uses command 1. When the engine reports nothing, both arrays are set to null.
     */
    public final void loadCandidateList() {
        byte hasSym = 0;

        int cmdType = 1;
        if (inputType == 1) {
            if (isPendingEmpty() || ImeState.featureFlags[36]) {
                inputMode = 1;
                cmdType = 5;
            } else {
                inputMode = 2;
                cmdType = 6;
            }
        } else {
            inputMode = 0;
        }
        int count = 0;
        synchronized (ImeState.engine) {
            count = ImeState.engine.PlCount(cmdType);
        }
        if (count > 0) {
            CoreString str = new CoreString();
            // For input type 6, one extra slot is made, the emoji tab goes into slot 2, and engine
            // entries from index 2 onward shift one slot to the right.
            if (inputType == 6) {
                count++;
                candidates = new String[count];
                ImeState.keyStates = new boolean[count];
                candidates[2] = ResourceStrings.emojiTab;
                ImeState.keyStates[2] = false;
                synchronized (ImeState.engine) {
                    for (int i = 0; i < count - 1; i++) {
                        ImeState.engine.PlGetStr(str, i,
                                cmdType);
                        if (i < 2) {
                            candidates[i] = str.value;
                            ImeState.keyStates[i] = str.isListItemLock();
                        } else {
                            candidates[i + 1] = str.value;
                            ImeState.keyStates[i + 1] = str.isListItemLock();
                        }
                    }

                }
            } else {
                candidates = new String[count];
                ImeState.keyStates = new boolean[count];
                synchronized (ImeState.engine) {
                    for (int i = 0; i < count; i++) {
                        ImeState.engine.PlGetStr(str, i,
                                cmdType);
                        candidates[i] = str.value;
                        ImeState.keyStates[i] = str.isListItemLock();
                    }

                }
                // When the last entry's first char is 0x82F1, that entry is dropped: the first
                // count - 1 strings and flags are copied into new arrays.
                if (candidates[count - 1].charAt(0) == 0x82F1) {
                    hasSym = 1;
                    count--;
                }
                if (hasSym == 1) {
                    String results[] = new String[count];
                    boolean keyStates[] = new boolean[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = candidates[i];
                        keyStates[i] = ImeState.keyStates[i];
                    }

                    candidates = results;
                    ImeState.keyStates = keyStates;
                }
            }
            listCount = count;
        } else {
            candidates = null;
            ImeState.keyStates = null;
        }
    }

    public final int getWordCount() {
        synchronized (ImeState.engine) {
            return ImeState.engine.PlQueryCmd(0, 35);
        }
    }

    /**
     * Returns the start of the key handler's composing text that covers the engine's first words,
     * using wordLengths. Word lengths 2 and 1 give the first 3 chars. It returns null when the
     * text is missing or the lengths do not fit.
     */
    public final String getPendingText() {
        String s = imeService == null || imeService.keyHandler == null ? null
                : imeService.keyHandler.composingText;
        if (s == null || s.length() <= 0)
            return null;
        int len = getWordCount();
        if (len <= 0)
            return null;
        int sum = 0;
        for (int i = 0; i < len; i++)
            sum += wordLengths[i];

        if (sum <= 0 || sum > s.length())
            return null;
        else
            return s.substring(0, sum);
    }

    /**
     * Runs the full search under one engine lock. For pinyin input the position comes from
     * appendSegment. Then come the search, the list load, the count, and finally the show text,
     * with wordLengths cleared just before PlGetShow fills it. dataBuffer[17] records the stage
     * reached and returns to 0 only after the lock is released.
     */
    public final String findAndShow() {
        ImeState.dataBuffer[17] = 1;
        String text;
        synchronized (ImeState.engine) {
            int pos = inputType == 1 ? appendSegment()
                    : ImeState.caretPosition;
            ImeState.dataBuffer[17] = 2;
            candidateTotal = ImeState.engine.PlFind(charCodes, pos,
                    inputType);
            ImeState.dataBuffer[17] = 3;
            loadCandidateList();
            ImeState.dataBuffer[17] = 4;
            ImeState.hintStyle = 1;
            candidateTotal = ImeState.engine.PlCount(0);
            ImeState.dataBuffer[17] = 5;
            if (wordLengths == null) {
                wordLengths = new byte[64];
            } else {
                for (int i = 0; i <= 63; i++)
                    wordLengths[i] = 0;

            }
            text = ImeState.engine.PlGetShow(0, wordLengths);
        }
        ImeState.dataBuffer[17] = 0;
        return text;
    }

    /**
     * Inline editing needs key type 33, 34 or 35, and the inline setting for the current UI mode
     * (1 or 2). Without keyboard state it is off.
     */
    public final void updateSpecialFlag() {
        if (imeService.keyboardState != null)
            inlineMode = (imeService.keyboardState.keyType == 33
                    || imeService.keyboardState.keyType == 34 || imeService.keyboardState.keyType == 35)
                    && (ImeState.uiMode == 1 && ImeSettings.inlineEditMode1 || (ImeState.uiMode == 2 && ImeSettings.inlineEditMode2));
        else
            inlineMode = false;
    }

    public final int getCharCount() {
        return inputChars == null ? 0 : inputChars.size();
    }

    /**
     * Stops at the first key whose code is 0, so keys after it are left out.
     */
    public final String getRawText() {
        if (inputChars == null || inputChars.size() <= 0)
            return "";
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < inputChars.size(); i++) {
            int c = ((KeyState) inputChars.get(i)).code;
            if (c == 0)
                break;
            text.append((char) c);
        }

        return text.toString();
    }

    /**
     * Returns the first key not consumed by a committed segment, or null when every key is
     * consumed.
     */
    public final KeyState getCurrentChar() {
        return inputChars == null || inputChars.size() <= cursor ? null
                : (KeyState) inputChars.get(cursor);
    }

    public final int getSelectedCount() {
        return selectedCount;
    }

    public final boolean isRecordEmpty() {
        return editRecords == null || editRecords.size() == 0;
    }

    /**
     * Counts the non-space chars within the first committed-length chars of the display and
     * converts them with convertToCodeLength. It returns 0 when nothing is committed.
     */
    public final int getCaretInCode() {
        int len = getCommittedLength();
        if (len > 0) {
            String text = getComposing(true);
            len = convertToCodeLength(countNonSpace(text, len));
        }
        return len;
    }

    /**
     * Sums the text length of all committed segments. When kind-1 keys follow the cursor, it also
     * adds the word lengths from cursor up to the end of the newest kind-1 record. For example,
     * segments of 2 and 1 chars plus a record covering two words of length 1 give 5.
     */
    public final int getPreviousLength() {
        int count = 0;
        int sum = 0;
        if (cursor < lastPos) {
            for (; count < segmentCount; count++)
                sum += segmentByteLens[count];

            for (int i = editRecords.size() - 1; i >= 0; i--) {
                TextSegment r = (TextSegment) editRecords.get(i);
                if (r.kind == 1) {
                    for (int k = cursor; k < r.end + r.length; k++)
                        sum += wordLengths[k - cursor];

                    return sum;
                }
            }

            return sum;
        }
        for (; count < segmentCount; count++)
            sum += segmentByteLens[count];

        return sum;
    }

    // 返回最后一条编辑记录之前的文本长度
    public final int getLastSegmentLen() {
        // Kind 1 adds all committed chars plus the words from cursor up to the record's start.
        // Kind 0 leaves out the last segment. With no records the result is 0.
        int sum = 0;
        if (editRecords != null && editRecords.size() > 0) {
            TextSegment r = (TextSegment) editRecords
                    .get(editRecords.size() - 1);
            int count;
            if (r.kind == 1) {
                for (count = 0; count < segmentCount; count++)
                    sum += segmentByteLens[count];

                for (int k = cursor; k < r.end; k++)
                    sum += wordLengths[k - cursor];

            } else {
                for (count = 0; count < segmentCount - 1; count++)
                    sum += segmentByteLens[count];

            }
        }
        return sum;
    }

    /**
     * Length of the text that the newest record covers. For kind 1 it is the word lengths over its
     * keys, read relative to cursor. For kind 0 it is the last segment's text length.
     */
    public final int getLastCodeLen() {
        int len = 0;
        if (editRecords != null && editRecords.size() > 0) {
            TextSegment r = (TextSegment) editRecords
                    .get(editRecords.size() - 1);
            if (r.kind == 1) {
                for (int i = r.end; i < r.end + r.length; i++)
                    len += wordLengths[i - cursor];

            } else {
                len += segmentByteLens[segmentCount - 1];
            }
        }
        return len;
    }

    /**
     * Pops the newest record. For kind 0, cursor moves back by the segment's key count, and the
     * caret swaps the segment's chars back for its keys: a 2-char segment of 4 keys turns caret 3
     * into 5. committedText loses those chars, or is cleared once cursor reaches 0. It returns
     * false when the stack is empty, or when a kind-0 record has no segment left to pop.
     */
    public final boolean undoLastSegment() {
        if (editRecords != null && editRecords.size() > 0) {
            TextSegment r = (TextSegment) editRecords.remove(editRecords
                    .size() - 1);
            if (editRecords.isEmpty())
                canUndo = false;
            if (r.kind == 0) {
                if (segmentCount > 0) {
                    int index = segmentCount - 1;
                    int cLen = segmentCharLens[index];
                    cursor -= cLen;
                    int bLen = segmentByteLens[index];
                    segmentCount--;
                    if (inlineMode)
                        caretPos = caretPos - bLen + cLen;
                    if (cursor <= 0) {
                        committedText = null;
                        selectedCount = 0;
                    } else {
                        int pos = committedText.length() - 1;
                        for (byte i = 0; i < bLen; i = (byte) (i + 1)) {
                            selectedCount--;
                            committedText.deleteCharAt(pos--);
                        }

                    }
                    synchronized (ImeState.engine) {
                        ImeState.engine.PlQueryCmd(1, 2);
                    }
                    // lastPos falls back to cursor, unless the newest kind-1 record starts at or
                    // after cursor; then lastPos is the end of that record. The search stops at
                    // the first kind-1 record either way.
                    lastPos = cursor;
                    for (int j = editRecords.size() - 1; j >= 0; j--) {
                        r = (TextSegment) editRecords.get(j);
                        if (r.kind == 1) {
                            if (r.end >= cursor) {
                                lastPos = r.end + r.length;
                                break;
                            } else {
                                break;
                            }
                        }
                    }

                    needsRefresh = true;
                    return true;
                }
            } else {
                // Undoing a kind-1 record returns its keys to the uncovered range by moving
                // lastPos back to the record's start.
                lastPos = r.end;
                synchronized (ImeState.engine) {
                    ImeState.engine.PlQueryCmd(1, 32);
                }
                needsRefresh = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes one step of input and returns whether input remains. dataBuffer[12] records which
     * path was taken and is set back to 0 on the paths that finish normally. The do-while runs
     * once and only gives the branches a place to break out.
     */
    public final boolean deleteChar() {
        boolean more = true;
        ImeState.dataBuffer[12] = 0;
        if (inputChars == null || inputChars.size() == 0) {
            return false;
        }
        ImeState.dataBuffer[12] = 1;
        do {
            // When no segment exists or the caret is past the consumed keys, the key left of the
            // caret is removed. Kind-1 records covering it are dropped first. Removing the last
            // key resets the session. With the caret at 0 nothing is removed and true is returned.
            if (inlineMode) {
                ImeState.dataBuffer[12] = 3;
                if (segmentCount <= 0
                        || toCharPos(caretPos) > cursor) {
                    ImeState.dataBuffer[12] = 51;
                    if (caretPos >= 1) {
                        ImeState.dataBuffer[12] = 52;
                        int np = toCharPos(caretPos) - 1;
                        if (np < lastPos)
                            removeSpecial(np, true);
                        ImeState.dataBuffer[12] = 53;
                        inputChars.remove(np);
                        caretPos--;
                        needsRefresh = true;
                        if (inputChars == null || inputChars.isEmpty()) {
                            ImeState.dataBuffer[12] = 55;
                            reset();
                            more = false;
                            ImeState.dataBuffer[12] = 0;
                            return more;
                        }
                        ImeState.dataBuffer[12] = 54;
                        more = true;
                        return more;
                    }
                    if (caretPos != 0 || inputChars == null
                            || inputChars.isEmpty()) {
                        ImeState.dataBuffer[12] = 56;
                        reset();
                        more = false;
                        ImeState.dataBuffer[12] = 0;
                        return more;
                    }
                    ImeState.dataBuffer[12] = 0;
                    break;
                }
                ImeState.dataBuffer[12] = 31;
                // With the caret inside committed text, a caret at 0 deletes nothing.
                if (caretPos == 0 && inputChars != null
                        && !inputChars.isEmpty()) {
                    ImeState.dataBuffer[12] = 0;
                    break;
                }
                ImeState.dataBuffer[12] = 32;
                int k = editRecords.size() - 1;
                TextSegment r;
                do {
                    if (k < 0) {
                        r = null;
                        break;
                    }
                    r = (TextSegment) editRecords.get(k);
                    if (r.kind == 0)
                        break;
                    k--;
                } while (true);
                // Deletes the last selected char: its break length says how many keys at the end
                // of the last segment go with it. For example, a segment of 6 keys and 2 chars
                // with a last break of 3 loses keys 3 to 5 and becomes 3 keys and 1 char. A 1-char
                // segment is removed together with its record.
                if (r != null && segmentBreaks != null) {
                    ImeState.dataBuffer[12] = 33;
                    int endPos = segmentCount - 1;
                    int delLen = segmentBreaks[selectedCount - 1];
                    int cSum = 0;
                    for (int i = 0; i < endPos; i++)
                        cSum += segmentCharLens[i];

                    for (int i = segmentCharLens[endPos] - 1; i >= segmentCharLens[endPos]
                            - delLen; i--)
                        inputChars.remove(cSum + i);

                    ImeState.dataBuffer[12] = 34;
                    int rPos;
                    if (segmentByteLens[endPos] > 1) {
                        segmentByteLens[endPos]--;
                        segmentCharLens[endPos] -= delLen;
                        r.length -= delLen;
                        rPos = r.end + r.length;
                    } else {
                        rPos = r.end;
                        editRecords.remove(r);
                        segmentCount--;
                    }
                    ImeState.dataBuffer[12] = 35;
                    // Kind-1 records that lay entirely in the removed keys are dropped, and those
                    // after them shift left by the removed length, so their indices still match
                    // inputChars.
                    for (int i = editRecords.size() - 1; i >= 0; i--) {
                        TextSegment e = (TextSegment) editRecords.get(i);
                        if (e.kind == 1 && e.end >= rPos && e.length > 0)
                            if (e.end + e.length <= rPos + delLen)
                                editRecords.remove(i);
                            else if (e.end >= rPos + delLen)
                                e.end -= delLen;
                    }

                    ImeState.dataBuffer[12] = 36;
                    // The char before the caret is removed, and cursor, lastPos and selectedCount
                    // shrink to match. The engine is then told with command (1, 5).
                    committedText.deleteCharAt(--caretPos);
                    if (committedText.length() == 0)
                        committedText = null;
                    cursor -= delLen;
                    lastPos -= delLen;
                    selectedCount--;
                    ImeState.dataBuffer[12] = 37;
                    synchronized (ImeState.engine) {
                        ImeState.engine.PlQueryCmd(
                                1, 5);
                    }
                    needsRefresh = true;
                    ImeState.dataBuffer[12] = 0;
                    return inputChars != null && !inputChars.isEmpty();
                }
                ImeState.dataBuffer[12] = 0;
                return undoLastSegment();
            }
            ImeState.dataBuffer[12] = 2;
            // Outside inline mode, a pending undo takes priority over removing a key, and one key
            // or fewer left resets the whole session.
            if (canUndo) {
                ImeState.dataBuffer[12] = 0;
                more = undoLastSegment();
                break;
            }
            ImeState.dataBuffer[12] = 21;
            int k = inputChars.size();
            if (k <= 1) {
                ImeState.dataBuffer[12] = 25;
                reset();
                more = false;
                ImeState.dataBuffer[12] = 0;
                break;
            }
            ImeState.dataBuffer[12] = 22;
            // When every key is consumed, cursor and lastPos step back one and a committed char is
            // removed. Otherwise the last key is removed. If that key lay within lastPos, a
            // recursive call with canUndo forced on undoes the last record as well.
            if (cursor >= k) {
                cursor--;
                lastPos--;
                committedText.deleteCharAt(cursor);
                ImeState.dataBuffer[12] = 23;
            } else {
                inputChars.remove(--k);
                if (k <= lastPos) {
                    canUndo = true;
                    deleteChar();
                    canUndo = false;
                }
                ImeState.dataBuffer[12] = 24;
            }
            needsRefresh = true;
            ImeState.dataBuffer[12] = 0;
            break;
        } while (true);
        return more;
    }

    public final int getCommittedLength() {
        return committedText == null ? 0 : committedText.length();
    }

    /**
     * Only the first byte and the count are cleared. The rest of charCodes and charFlags keep old
     * values until buildCharBuffer overwrites them.
     */
    public final void clearCharBuffer() {
        charCodes[0] = 0;
        charCount = 0;
    }

    public final boolean hasListItems() {
        return candidates != null && listCount > 0;
    }

    /**
     * The count never goes below zero. In handwriting with no keys left and flag 9 off, the engine
     * is also sent command (1, 5).
     */
    public final void decrementPending() {
        if (pendingLen > 0)
            pendingLen--;
        else
            pendingLen = 0;
        if (getCharCount() == 0 && !ImeState.featureFlags[9] && useHwLookup) {
            synchronized (ImeState.engine) {
                ImeState.engine.PlQueryCmd(1, 5);
            }
        }
    }

    /**
     * Adds the pending length to pendingCount and hands the word to the engine: as an English
     * string, as a char array, or for handwriting through command 3 when the engine holds words.
     * With flag 9 the count is refreshed and padded for the tip and group rows that buildMenuOrder
     * adds. Pending state is cleared at the end in every case that had something pending.
     */
    public final void flushPendingChars() {
        if (pendingLen <= 0) {
            return;
        }
        synchronized (ImeState.engine) {
            pendingCount += pendingLen;
            if (!useHwLookup) {
                if (enWord)
                    ImeState.engine.PlAdjustEnWord(new String(pendingChars, 0,
                            pendingLen), 0);
                else
                    ImeState.engine.PlAdjustCnWordbyHW(pendingChars,
                            pendingLen);
            } else if (countPendingWords() > 0) {
                ImeState.engine.PlQueryCmd(0, 3);
                if (ImeState.featureFlags[9]) {
                    ImeState.engine.PlQueryCmd(0, 42);
                    candidateTotal = ImeState.engine.PlCount(0);
                    CoreString c;
                    if (candidateTotal >= 1) {
                        c = new CoreString();
                        ImeState.engine.PlGetStr(c, candidateTotal - 1,
                                0);
                    }
                    if (ImeState.isPopupShown)
                        candidateTotal++;
                    if (activeGroup > 0)
                        candidateTotal++;
                }
            }
        }
        resetPendingLen();
    }

    /**
     * The pending word is reported before the pending state and the engine's input are cleared, so
     * a reset does not lose it.
     */
    public final void resetAll() {
        flushPendingChars();
        resetPendingLen();
        clearEngine();
    }

    /**
     * Clears the pending length and also sends the engine command (0, 2). flushPendingChars relies
     * on this last step.
     */
    public final void resetPendingLen() {
        pendingLen = 0;
        synchronized (ImeState.engine) {
            ImeState.engine.PlQueryCmd(0, 2);
        }
    }

    /**
     * Parses text lines: bytes are packed big-endian into one value, a CR (13) stores the value at
     * the next index, and an LF (10) starts a new value. For example, the bytes 'b', CR, LF store
     * 0x62. The table holds 62 entries.
     */
    public void loadCodeTable(byte bbcode[]) {
        codeTable = new int[62];
        byte i = 0;
        int val = 0;
        for (int j = 0; j < bbcode.length; j++)
            if (bbcode[j] == 13) {
                codeTable[i++] = val;
            } else {
                if (bbcode[j] == 10)
                    val = 0;
                else
                    val = val << 8 | bbcode[j] & 0xff;
            }

    }

    /**
     * Returns true when the keys cover cursor plus the word and no key after that span carries the
     * committed flag. With symbol set, the title shows the committed text followed by the raw key
     * text. The raw part starts with the word when a flagged key lies inside the word's span, and
     * it is also reported to the engine as an English word. For the space key, setCharLength and
     * then resetAll make the engine learn the committed text first.
     */
    public final boolean prepareCommit(String word, boolean symbol) {
        boolean result = false;
        if (inputChars != null) {
            int sz = inputChars.size();
            int rawLen = cursor + (word == null ? 0 : word.length());
            if (sz >= rawLen) {
                if (sz != rawLen) {
                    boolean check = false;
                    for (int i = rawLen; i < sz; i++) {
                        KeyState s = (KeyState) inputChars.get(i);
                        if (s.committed) {
                            check = true;
                            break;
                        }
                    }

                    if (!check) {
                        result = true;
                        if (symbol) {
                            StringBuilder sb = new StringBuilder();
                            if (committedText != null) {
                                sb.append(committedText);
                                if (imeService.keyboardState.keyCode == 32) {
                                    if (countPendingWords() > 0)
                                        setCharLength(committedText.length());
                                    resetAll();
                                }
                            }
                            boolean useRaw = false;
                            if (word != null) {
                                for (int i = cursor; i < rawLen; i++) {
                                    KeyState s = (KeyState) inputChars.get(i);
                                    if (s.committed) {
                                        useRaw = true;
                                        break;
                                    }
                                }

                            }
                            if (rawText != null) {
                                StringBuffer rawPart = new StringBuffer();
                                if (useRaw) {
                                    if (word != null) {
                                        rawPart.append(word);
                                        rawPart.append(rawText.substring(word
                                                .length()));
                                    } else {
                                        rawPart.append(rawText);
                                    }
                                } else {
                                    rawPart.append(rawText);
                                }
                                sb.append(rawPart);
                                ImeState.engine.PlAdjustEnWord(rawPart.toString(), 0);
                            }
                            ImeState.titleString.value = sb.toString();
                        }
                    }
                } else {
                    // When the keys end exactly at the word, the title is the display text without
                    // the inline space. Learning runs only for the space key with engine words
                    // pending, and the reset only when a word was given.
                    result = true;
                    if (symbol) {
                        if (committedText != null
                                && imeService.keyboardState.keyCode == 32
                                && countPendingWords() > 0) {
                            setCharLength(committedText.length());
                            if (word != null) {
                                resetAll();
                            }
                        }
                        ImeState.titleString.value = getComposing(false);
                    }
                }
            }
        }
        return result;
    }

    public final String getCommittedText() {
        return committedText == null ? null : committedText.toString();
    }

    /**
     * committed is set even when there is no media item to open. The candidate list remembers its
     * selection before openMedia hides the keyboard.
     */
    public final void commitMedia() {
        committed = true;
        byte tIndex, gIndex;
        if (mediaItem != null) {
            tIndex = mediaItem.getType();
            gIndex = mediaItem.getGroupIndex();
            imeService.mainView.candidateList.rememberSelection();
            openMedia(tIndex, gIndex);
        }
    }

    /**
     * Drops every kind-1 record at or after cursor that starts after pos or covers pos. With exact
     * false, a record ending right at pos is dropped too. Each removal moves lastPos to that
     * record's start and sends the engine command (1, 32). For example, records starting at 2
     * (length 3) and 5 (length 2) with pos 3 are both dropped, leaving lastPos 2. Positions at or
     * past lastPos change nothing.
     */
    public final void removeSpecial(int pos, boolean exact) {
        if (pos >= lastPos)
            return;
        // The scan goes from newest to oldest, so removing by index does not skip entries, and
        // lastPos ends at the oldest dropped record.
        for (int j = editRecords.size() - 1; j >= 0; j--) {
            TextSegment r = (TextSegment) editRecords.get(j);
            if (r.kind == 1 && r.end >= cursor && r.length > 0
                    && (r.end > pos || r.end <= pos && r.end + r.length > pos
                    || !exact && r.end <= pos && r.end + r.length >= pos)) {
                lastPos = r.end;
                editRecords.remove(j);
                synchronized (ImeState.engine) {
                    ImeState.engine.PlQueryCmd(1, 32);
                }
            }
        }

    }

    /**
     * The engine is cleared first, then every per-input structure is dropped. addChar rebuilds
     * those structures on the next key.
     */
    public final void reset() {
        synchronized (ImeState.engine) {
            ImeState.engine.PlQueryCmd(0, 30);
        }
        inputMode = 0;
        rawText = null;
        committedText = null;
        inputChars = null;
        editRecords = null;
        composingText = null;
        cursor = 0;
        lastPos = 0;
        caretPos = 0;
        selectedCount = 0;
        segmentBreaks = null;
        segmentCount = 0;
        segmentByteLens = null;
        segmentCharLens = null;
        needsRefresh = true;
        wordLengths = null;
        canUndo = false;
        // The row order built for this input (a committed-text or hint row) goes with it.
        menuCount = 0;
        menuNext = 0;
        menuMark = 0;
        resetSpecialState();
    }

    /**
     * The asset starts with an entry count. Each entry has a length byte, that many big-endian
     * 16-bit chars, and two single bytes. A length byte and its chars follow as extraChars. Each
     * table is read only while it is still null, and char reading stops when fewer than two bytes
     * remain.
     */
    public final void loadKeySegments(Context context) {
        int i = 0;
        int j = 0;
        byte result[] = AssetUtil.readAsset(imeService, "mmkeyseg");
        if (segmentChars == null && result != null && result.length > 0) {
            byte segLen = result[i++];
            segmentChars = new char[segLen][];
            segmentFirst = new byte[segLen];
            segmentSecond = new byte[segLen];
            for (; i < result.length && j < segLen; j++) {
                byte len = result[i++];
                segmentChars[j] = new char[len];
                for (byte k = 0; k < len && i + 1 < result.length; k = (byte) (k + 1)) {
                    segmentChars[j][k] = (char) ((result[i] & 0xff) << 8 | result[i + 1] & 0xff);
                    i += 2;
                }

                segmentFirst[j] = result[i++];
                segmentSecond[j] = result[i++];
            }

        }
        if (extraChars == null && result != null && i > 0 && i < result.length) {
            byte len = result[i++];
            extraChars = new char[len];
            for (j = 0; j < len && i + 1 < result.length; j++) {
                extraChars[j] = (char) ((result[i] & 0xff) << 8 | result[i + 1] & 0xff);
                i += 2;
            }

        }
    }

    /**
     * Rebuilds the engine's input buffer from the keys after cursor. Key type 34 in UI mode 2 uses
     * each key's cursor field instead of its code. If any key has cursor 0, or an apostrophe comes
     * first or right after another apostrophe, every key falls back to its code. Keys flagged
     * committed always use their code.
     */
    public final void buildCharBuffer(byte type) {
        clearCharBuffer();
        if (inputChars == null)
            return;
        int count = inputChars.size() - cursor;
        if (count <= 0)
            return;
        boolean raw = false;
        if (type == 34 && ImeState.uiMode == 2) {
            int last = 0;
            for (int i = 0; i < count; i++) {
                int k = ((KeyState) inputChars.get(cursor + i)).cursor;
                if (k != 0
                        && (k != 39 || i != 0 && last != 39)) {
                    last = k;
                    continue;
                }
                raw = true;
                break;

            }

        }
        rawText = new StringBuilder();
        int i;
        for (i = 0; i < count; i++) {
            KeyState s = (KeyState) inputChars.get(cursor + i);
            int v = 0;
            if (!s.committed) {
                if (type == 34) {
                    if (raw) {
                        v = s.code;
                    } else {
                        v = s.cursor;
                    }
                } else {
                    v = s.code;
                }
            } else {
                v = s.code;
            }
            // Bit 0 of a key's tag marks its position in charFlags.
            if ((s.tag & 1) != 0)
                charFlags[i] = 1;
            else
                charFlags[i] = 0;
            rawText.append((char) v);
            charCodes[i] = (byte) v;
            charCount++;
        }

        // The codes end with 0, which keeps the key count at 63 or fewer. Flag 1 marks the slot
        // right after the last code, and flag 2 sets all slots after it. For example, 3 keys fill
        // slots 0 to 2, put the terminator in slot 3, and leave slots 4 to 63 to flag 2.
        charCodes[i] = 0;
        if (i >= 0 && i < charFlags.length) {
            if (ImeState.featureFlags[1]
                    && i < charFlags.length)
                charFlags[i++] = 1;
            for (; i < charFlags.length; i++)
                if (ImeState.featureFlags[2])
                    charFlags[i] = 1;
                else
                    charFlags[i] = 0;

        }
        ImeState.engine.PlSetEncase(charFlags);
    }

}
