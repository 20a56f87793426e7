package com.baidu.input.pub;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

// Numbered settings, flags and usage counters (ImeState.prefs), kept in one file under the app's files folder.
public final class DataStore {
    private static final String FILE_NAME = "ime_settings.dat";
    // Asset holding the values of a fresh install, a line "id value" each; # starts a comment.
    private static final String DEFAULTS = "settings_defaults";

    private final TreeMap<Integer, Long> values = new TreeMap<Integer, Long>();
    private File file;
    private String versionName;
    private boolean dirty;

    public DataStore(boolean dirty) {
        this.dirty = dirty;
    }

    // File layout: the version name that wrote it, the entry count, then (int key, long value) pairs.
    public synchronized void init(String versionName, Context context) {
        this.versionName = versionName;
        file = new File(context.getFilesDir(), FILE_NAME);
        values.clear();
        if (!file.exists()) {
            for (String line : AssetUtil.loadStringArray(context, DEFAULTS)) {
                if (!line.startsWith("#")) {
                    String[] entry = line.split(" ");
                    values.put(Integer.valueOf(entry[0]), Long.valueOf(entry[1]));
                }
            }
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            in.readUTF();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int key = in.readInt();
                values.put(key, in.readLong());
            }
        } catch (IOException e) {
            values.clear();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // Writes when forced or when something changed since the last save; does nothing before init.
    public synchronized void save(boolean force) {
        if (file == null || !(force || dirty)) {
            return;
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            out.writeUTF(versionName == null ? "" : versionName);
            out.writeInt(values.size());
            for (Map.Entry<Integer, Long> e : values.entrySet()) {
                out.writeInt(e.getKey());
                out.writeLong(e.getValue());
            }
            dirty = false;
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public synchronized long getLong(int key) {
        Long v = values.get(key);
        return v == null ? 0 : v;
    }

    public synchronized void setLong(int key, long value) {
        values.put(key, value);
        dirty = true;
    }

    public int getInt(int key) {
        return (int) getLong(key);
    }

    public void setInt(int key, int value) {
        setLong(key, value);
    }

    public byte getByte(int key) {
        return (byte) getLong(key);
    }

    public void setByte(int key, int value) {
        setLong(key, (byte) value);
    }

    public boolean getBoolean(int key) {
        return getLong(key) != 0;
    }

    public void setBoolean(int key, boolean value) {
        setLong(key, value ? 1 : 0);
    }

    // Usage counters: each event id counts how often it happened.
    public void addCount(int key) {
        addCount(key, 1);
    }

    public synchronized void addCount(int key, int amount) {
        setLong(key, getLong(key) + amount);
    }

    // Counts a function key's use per keyboard category (1 to 14, the keymap type): entry category << 16 | fnCode.
    public void recordKey(byte category, int fnCode) {
        if (category > 0 && category <= 14) {
            addCount(category << 16 | fnCode);
        }
    }

    // Back to a fresh install's values: the file goes and the defaults are read again.
    public synchronized void restoreDefaults(Context context) {
        file.delete();
        init(versionName, context);
        dirty = true;
    }

    // The keyboard height preset (0 to 8) that suits a screen of that height to width: the skin's own (4) at 16:9,
    // one more or less for each 0.2 of ratio.
    public int indexForRatio(float heightToWidth) {
        return Math.max(0, Math.min(8, Math.round((heightToWidth - 1) * 5)));
    }
}
