package com.baidu.input.ime;

/**
 * Undo record of CandidateManager: kind 0 is text chosen for length keys, kind 1 an engine
 * selection. end is the record's first key.
 */
public final class TextSegment {
    public byte kind;
    public int end;
    public int length;

    // The owner and the engine index (or text length) are not kept: nothing reads them back.
    public TextSegment(CandidateManager owner, byte kind, int value, int end, int length) {
        this.kind = kind;
        this.end = end;
        this.length = length;
    }
}
