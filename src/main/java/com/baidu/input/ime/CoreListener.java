package com.baidu.input.ime;

// Sink for the engine event records that ImeState sends while pref 1814 is on.
public interface CoreListener {
    void addEvent(byte type, byte arg1, byte arg2);

    void addLongEvent(byte type, long value);

    void addBytesEvent(byte type, byte[] bytes);
}
