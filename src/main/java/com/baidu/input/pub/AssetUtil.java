package com.baidu.input.pub;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

// Reading and writing whole files and assets.
public final class AssetUtil {

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // The file's bytes, or null when it cannot be read; deleteAfterRead removes a file that was read (logs handed on for upload).
    public static byte[] readFile(String path, boolean deleteAfterRead) {
        File file = new File(path);
        byte[] data;
        try {
            data = readAll(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
        if (deleteAfterRead) {
            file.delete();
        }
        return data;
    }

    public static byte[] readAsset(Context context, String name) {
        try {
            return readAll(context.getAssets().open(name));
        } catch (IOException e) {
            return null;
        }
    }

    // The lines of a UTF-8 text asset, or null when it is missing.
    public static String[] loadStringArray(Context context, String name) {
        byte[] data = readAsset(context, name);
        if (data == null) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<String>();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n", -1)) {
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.add(line);
        }
        // A final line break ends the last line rather than starting an empty one.
        if (lines.size() > 0 && lines.get(lines.size() - 1).length() == 0) {
            lines.remove(lines.size() - 1);
        }
        return lines.toArray(new String[lines.size()]);
    }

    public static void writeFile(String path, byte[] data) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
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

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    // The assets folder of the built-in skin images.
    public static String getAssetDir() {
        return ResourceStrings.skinAssetDir;
    }

    // Copies the named assets into the app's files folder; without overwrite an existing copy is kept.
    public static void copyAssetFiles(Context context, boolean overwrite, String[] names) {
        for (String name : names) {
            File file = new File(context.getFilesDir(), name);
            if (!overwrite && file.exists()) {
                continue;
            }
            byte[] data = readAsset(context, name);
            if (data != null) {
                writeFile(file.getPath(), data);
            }
        }
    }

    // A copy already there is kept: the second file records the user's picks (ThemeManager).
    public static void prepareHandWritingData(Context context) {
        copyAssetFiles(context, false, ResourceStrings.hwDataFiles);
    }
}
