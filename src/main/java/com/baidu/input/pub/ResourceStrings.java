package com.baidu.input.pub;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

// String tables read from the asset DATA_FILE: lines "table.index = value" or "name = value".
// Values may use ${server} (the one base every URL is built on) and ${sd} (the app's storage root).
public final class ResourceStrings {
    private static final String DATA_FILE = "resource_strings.txt";

    public static String[] texts;
    public static String[] strings;
    public static String[] paths;
    public static String[] fileNames;
    public static String[] urls;
    public static String[] serverUrls;
    public static String[] urlPrefixes;
    public static String[] notiTexts;
    public static String emojiTab;
    // The skin loaded at start (BitmapLoader.load): its file names without the type suffix.
    public static String skinName;
    public static String[] hwDataFiles;
    public static String[] sysDataFiles;
    public static String[] userDataFiles;

    // Filled by CommonWordStore.loadWords.
    public static String[] commonWords;
    public static byte[] commonWordCells;

    static String skinAssetDir;
    private static String skinDir;
    private static String[] typeSuffixes;
    private static String[] punctHalf;
    private static String[] punctFull;

    public static void load(Context context, boolean force) {
        if (strings != null && !force) {
            return;
        }
        String text = new String(AssetUtil.readAsset(context, DATA_FILE), StandardCharsets.UTF_8);
        HashMap<String, String> names = new HashMap<String, String>();
        HashMap<String, TreeMap<Integer, String>> tables = new HashMap<String, TreeMap<Integer, String>>();
        File sd = context.getExternalFilesDir(null);
        if (sd == null) {
            sd = context.getFilesDir();
        }
        String sdRoot = sd.getPath() + '/';
        for (String line : text.split("\n")) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.length() == 0 || line.charAt(0) == '#' || eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim().replace("${sd}", sdRoot);
            String server = names.get("server");
            if (server != null) {
                value = value.replace("${server}", server);
            }
            int dot = key.indexOf('.');
            if (dot < 0) {
                names.put(key, value);
            } else {
                TreeMap<Integer, String> table = tables.get(key.substring(0, dot));
                if (table == null) {
                    table = new TreeMap<Integer, String>();
                    tables.put(key.substring(0, dot), table);
                }
                table.put(Integer.parseInt(key.substring(dot + 1)), value);
            }
        }
        texts = table(tables, "texts");
        paths = table(tables, "paths");
        fileNames = table(tables, "fileNames");
        urls = table(tables, "urls");
        serverUrls = table(tables, "serverUrls");
        urlPrefixes = table(tables, "urlPrefixes");
        notiTexts = table(tables, "notiTexts");
        emojiTab = names.get("emojiTab");
        skinName = names.get("skinName");
        hwDataFiles = table(tables, "hwDataFiles");
        sysDataFiles = table(tables, "sysDataFiles");
        userDataFiles = table(tables, "userDataFiles");
        skinAssetDir = names.get("skinAssetDir");
        skinDir = names.get("skinDir");
        typeSuffixes = table(tables, "typeSuffixes");
        punctHalf = table(tables, "punctHalf");
        punctFull = table(tables, "punctFull");
        // Set last: a non-null strings table tells callers the tables are loaded.
        strings = table(tables, "strings");
    }

    private static String[] table(Map<String, TreeMap<Integer, String>> tables, String name) {
        TreeMap<Integer, String> t = tables.get(name);
        if (t == null) {
            return new String[0];
        }
        String[] result = new String[t.lastKey() + 1];
        for (Map.Entry<Integer, String> e : t.entrySet()) {
            result[e.getKey()] = e.getValue();
        }
        return result;
    }

    // A skin resource: the name plus the suffix of its type (0 style table, 2 page config, 4 page image).
    public static String buildPath(String name, byte type) {
        return name + typeSuffixes[type];
    }

    // Where a skin resource of that name lives: the installed skin folder under baseDir, or the skin folder of the assets.
    public static String resolveName(String name, boolean installed) {
        return installed ? ImeState.baseDir + skinDir + name : skinAssetDir + name;
    }

    // Half-width punctuation to its full-width form; other text is returned as it is.
    public static String convertPunctuation(String text) {
        for (int i = 0; i < punctHalf.length; i++) {
            if (text.equals(punctHalf[i])) {
                return punctFull[i];
            }
        }
        return text;
    }
}
