// Stand-in for the input engine core, the native library behind every Pl*/Gl* call. It loads a
// small word table (ResourceStrings.sysDataFiles[0], shipped in assets) and the learned words
// (ResourceStrings.userDataFiles[0], UTF-16LE text in the files dir), turns pinyin, stroke, wubi
// and English codes into candidates, keeps the words picked from them, learns and deletes user
// words and saves them. Table lines: type<TAB>code<TAB>text<TAB>frequency, then for a phrase (type h)
// its group and for a cell dictionary's word the cell's name; g<TAB>name lines keep the phrase groups,
// d<TAB>key<TAB>initial<TAB>finals lines the double-pinyin scheme (PlConfig byte 12 turns it on;
// byte 2 gives words in traditional characters).
package com.baidu.input.pub;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public final class EngineHandle {
    private static final int CORE_VERSION = 1; // version of this stand-in
    private static final String[] T9 = {"", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    private static final String INITIALS = "bpmfdtnlgkhjqxzcsryw";
    private static final String FINALS = "aoeiuv";
    // Word types per dictionary kind (PlExportWords, PlResetWords).
    private static final String[] KINDS = {"", "pswe", "p", "e", "sw", "h"};
    // The wubi zones (horizontal, vertical, falling, dot, turning) that keys 1-5 of a 9-key wubi map stand for.
    private static final String[] ZONES = {"", "gfdsa", "hjklm", "trewq", "yuiop", "nbvcx"};

    private static final class Word {
        final char type;
        final String code;
        final String text;
        final int freq;
        final boolean sys;
        int userFreq;
        String list; // a phrase's group, the cell of a cell dictionary's word

        Word(char type, String code, String text, int freq, boolean sys) {
            this.type = type;
            this.code = code;
            this.text = text;
            this.freq = freq;
            this.sys = sys;
        }

        int score() {
            return freq + 100 * userFreq;
        }

        boolean live() {
            return sys || userFreq > 0;
        }
    }

    private static final class Cand {
        String text;
        String code;
        String[] syl;     // pinyin syllables, null for other codes
        int[] breaks;     // keys per syllable
        int keys;         // input keys covered
        boolean full;     // every syllable typed out
        boolean initials; // every syllable typed as a prefix only
        short flags;
        Word word;
    }

    private final ArrayList<Word> words = new ArrayList<>();
    private final HashMap<String, Word> wordIndex = new HashMap<>();
    private final TreeSet<String> syllables = new TreeSet<>();
    private final HashMap<String, String> traditional = new HashMap<>();
    private final ArrayList<String> groups = new ArrayList<>();
    private final TreeMap<Character, String[]> scheme = new TreeMap<>(); // key: {initial or -, finals}
    private final ArrayList<String> tabNames = new ArrayList<>();
    private final ArrayList<String[]> tabSymbols = new ArrayList<>();
    private final HashMap<String, ArrayList<String[]>> contacts = new HashMap<>();
    private int tableVersion;
    private File userFile;
    private byte[] config;
    private byte[] encase = new byte[0];

    private int type;
    private String input = "";
    private final ArrayList<String> fixed = new ArrayList<>();
    private final ArrayList<Integer> fixedKeys = new ArrayList<>();
    private final ArrayList<Cand> cands = new ArrayList<>();
    private final ArrayList<Cand> list = new ArrayList<>();
    private final ArrayList<Cand> selected = new ArrayList<>();
    private String lastWord;
    private String assocWord;
    private String contactName;

    // Loads the word table and the user words; a second call reloads both.
    public void init(Context context) {
        words.clear();
        wordIndex.clear();
        syllables.clear();
        traditional.clear();
        groups.clear();
        scheme.clear();
        tabNames.clear();
        tabSymbols.clear();
        File dir = context.getFilesDir();
        String name = ResourceStrings.sysDataFiles[0];
        File sys = new File(dir, name);
        try (InputStream in = sys.exists() ? new FileInputStream(sys) : context.getAssets().open(name)) {
            readTable(new String(in.readAllBytes(), StandardCharsets.UTF_8), true, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        userFile = new File(dir, ResourceStrings.userDataFiles[0]);
        String user = readUserFile(userFile.getPath());
        if (user != null) {
            readTable(user, false, null);
        }
        PlQueryCmd(0, 30);
        selected.clear();
    }

    // Loads the phone's contacts for the contact lookups (PlCtGetCount, PlCtGetContact).
    public void postInit(Context context) {
        contacts.clear();
        HashMap map = new HashMap();
        try {
            new ContactLoader(context).loadContacts(map);
        } catch (RuntimeException e) {
            Log.w("EngineHandle", "contacts not readable", e);
        }
        for (Object o : map.values()) {
            ContactRecord r = (ContactRecord) o;
            if (r.mName == null || r.infoSets == null) {
                continue;
            }
            ArrayList<String[]> items = contacts.computeIfAbsent(r.mName, k -> new ArrayList<>());
            for (int slot = 0; slot < r.infoSets.length; slot++) {
                if (r.infoSets[slot] == null) {
                    continue;
                }
                for (Object v : r.infoSets[slot]) {
                    if (v != null) {
                        items.add(new String[] {String.valueOf(slot), v.toString()});
                    }
                }
            }
        }
    }

    public void close() {
        PlFlush();
        PlQueryCmd(0, 30);
        selected.clear();
    }

    public void PlConfig(byte[] cfg, int count) {
        config = cfg.clone();
    }

    public int PlGetCoreVersion() {
        return CORE_VERSION;
    }

    public int PlCellGetSysVER() {
        return tableVersion;
    }

    // The stand-in has no bigram dictionary, so no version is installed.
    public int PlGetGramVersion() {
        return 0;
    }

    // Per-letter upper-case flags for English candidates, applied by the next PlFind.
    public void PlSetEncase(byte[] flags) {
        encase = flags.clone();
    }

    // Looks up the zero-terminated codes; returns the candidate count.
    public int PlFind(byte[] codes, int pos, int type) {
        int len = 0;
        while (len < codes.length && codes[len] != 0) {
            len++;
        }
        input = new String(codes, 0, len, StandardCharsets.ISO_8859_1);
        this.type = type;
        cands.clear();
        list.clear();
        switch (type) {
            case 1: {
                String keys = input;
                String py = doublePinyin(keys);
                input = py != null ? py : keys;
                findPinyin();
                if (py != null) {
                    // back to the keys typed, two a syllable
                    input = keys;
                    list.clear();
                    for (Cand c : cands) {
                        c.keys = c.syl == null ? keys.length() : Math.min(keys.length(), 2 * c.syl.length);
                        c.breaks = c.syl == null ? null : spread(c.keys, c.syl.length, 2);
                    }
                }
                break;
            }
            case 2:
                findEnglish();
                break;
            case 3:
                findCode('s', strokePattern(input), '?');
                break;
            case 4:
                findCode('w', input, 'z');
                break;
            case 5:
                findCode('w', input, '*');
                break;
            case 6:
                findSymbols(pos);
                break;
            default:
                break;
        }
        return cands.size();
    }

    public int PlCount(int cmd) {
        return cmd == 0 ? cands.size() : list.size();
    }

    // cmd 0 reads candidate idx, any other cmd list item idx; past the end the record is cleared.
    public void PlGetStr(CoreString out, int idx, int cmd) {
        List<Cand> src = cmd == 0 ? cands : list;
        out.copy(null);
        if (idx >= 0 && idx < src.size()) {
            Cand c = src.get(idx);
            // PlConfig byte 2: words in traditional characters
            out.value = cmd == 0 && config != null && config[2] != 0 ? PlFindFT(c.text) : c.text;
            out.index = idx;
            out.setFlag(c.flags);
        }
    }

    // {n chars, keys covered, the n chars, keys per char}; {0, 0} when there is no such candidate.
    public int[] PlMatchInfo(int idx) {
        Cand c = cand(idx);
        if (c == null) {
            return new int[2];
        }
        int n = c.text.length();
        int[] info = new int[2 + 2 * n];
        info[0] = n;
        info[1] = c.keys;
        int[] br = c.breaks != null && c.breaks.length == n ? c.breaks : spread(c.keys, n, 1);
        for (int i = 0; i < n; i++) {
            info[2 + i] = c.text.charAt(i);
            info[2 + n + i] = br[i];
        }
        return info;
    }

    // Longest code in the table of the last lookup's type.
    public int PlGetMatchLen() {
        char t = tableType(type);
        int max = 0;
        for (Word w : words) {
            if (w.type == t) {
                max = Math.max(max, w.code.replace("'", "").length());
            }
        }
        return max;
    }

    // 1 when the top pinyin candidate spans three or more syllables typed as initials only.
    public int PlIsLongJP() {
        Cand c = type == 1 ? cand(0) : null;
        return c != null && c.syl != null && c.initials && c.syl.length >= 3 ? 1 : 0;
    }

    // The composition as shown: fixed syllables, then the rest split as the top candidate reads
    // it. lengths[k] receives the shown characters of fixed key k.
    public String PlGetShow(int idx, byte[] lengths) {
        if (type != 1) {
            return input;
        }
        StringBuilder sb = new StringBuilder();
        int key = 0;
        for (int i = 0; i < fixed.size(); i++) {
            String f = fixed.get(i);
            int n = fixedKeys.get(i);
            sb.append(f);
            for (int j = 0; j < n; j++) {
                setLength(lengths, key + j, j >= n - f.length() ? 1 : 0);
            }
            key += n;
            if (i < fixed.size() - 1 || key < input.length()) {
                sb.append('\'');
                setLength(lengths, key - 1, 2);
            }
        }
        String rest = input.substring(Math.min(key, input.length()));
        Cand top = cand(0);
        int p = 0;
        if (top != null && top.syl != null) {
            for (int i = fixed.size(); i < top.syl.length && p < rest.length(); i++) {
                int end = Math.min(rest.length(), p + top.breaks[i]);
                String seg = rest.substring(p, end).replace("'", "");
                if (!seg.chars().allMatch(Character::isLetter)) {
                    seg = top.syl[i].substring(0, Math.min(seg.length(), top.syl[i].length()));
                }
                if (p > 0) {
                    sb.append('\'');
                }
                sb.append(seg);
                p = end;
            }
        }
        if (p < rest.length()) {
            if (p > 0) {
                sb.append('\'');
            }
            sb.append(rest.substring(p));
        }
        return sb.toString();
    }

    public int PlQueryCmd(int idx, int cmd) {
        switch (cmd) {
            case 1: { // pick candidate idx
                Cand c = cand(idx);
                if (c == null) {
                    return 0;
                }
                selected.add(c);
                lastWord = c.text;
                int k = c.keys;
                while (!fixed.isEmpty() && fixedKeys.get(0) <= k) {
                    k -= fixedKeys.remove(0);
                    fixed.remove(0);
                }
                if (k > 0 && !fixed.isEmpty()) {
                    fixed.clear();
                    fixedKeys.clear();
                }
                return c.keys;
            }
            case 2: // forget the picked words, all (0) or the last idx
                if (idx <= 0) {
                    selected.clear();
                } else {
                    for (int i = 0; i < idx && !selected.isEmpty(); i++) {
                        selected.remove(selected.size() - 1);
                    }
                }
                return selected.size();
            case 3: // learn the picked words as one word
                return learnSelected();
            case 4: { // delete a learned word, or drop what was learned about a table word
                Cand c = cand(idx);
                if (c == null || c.word == null || c.word.userFreq == 0) {
                    return 0;
                }
                c.word.userFreq = 0;
                return 1;
            }
            case 5: // take idx chars off the end of the picked words
                for (int n = idx; n > 0 && !selected.isEmpty(); n--) {
                    Cand last = selected.get(selected.size() - 1);
                    if (last.text.length() <= 1) {
                        selected.remove(selected.size() - 1);
                    } else {
                        selected.set(selected.size() - 1, item(last.text.substring(0, last.text.length() - 1), 0, (short) 0));
                    }
                }
                return selected.size();
            case 6: // drop the result
                cands.clear();
                list.clear();
                input = "";
                return 0;
            case 8:
                return selected.size();
            case 9:
                return idx >= 0 && idx < selected.size() ? selected.get(idx).text.length() : 0;
            case 21: { // a table word whose frequency the user raised
                Cand c = cand(idx);
                return c != null && c.word != null && c.word.sys && c.word.userFreq > 0 ? 1 : 0;
            }
            case 30: // new input; the words stay until the next lookup, for a word menu opened on them
                input = "";
                fixed.clear();
                fixedKeys.clear();
                list.clear();
                return 0;
            case 31:
            case 33: { // fix list item idx as the next syllable
                if (idx < 0 || idx >= list.size() || (list.get(idx).flags & CoreString.LISTLOCK) != 0) {
                    return 0;
                }
                Cand item = list.get(idx);
                fixed.add(item.text);
                fixedKeys.add(item.keys);
                return item.keys;
            }
            case 32:
                for (int i = 0; i < idx && !fixed.isEmpty(); i++) {
                    fixed.remove(fixed.size() - 1);
                    fixedKeys.remove(fixedKeys.size() - 1);
                }
                return fixed.size();
            case 34:
                return fixed.size();
            case 35:
                return fixedKeyCount();
            case 40: { // does the candidate lead on to longer words
                Cand c = cand(idx);
                return c != null && hasFollowers(c.text) ? 1 : 0;
            }
            case 41: { // words that follow candidate idx, or the last picked word
                Cand c = cand(idx);
                return findAssoc(c != null ? c.text : lastWord);
            }
            case 42:
                return findAssoc(assocWord);
            default:
                throw new UnsupportedOperationException("gap");
        }
    }

    // Words that follow the handwritten characters.
    public int PlFindLianbyHW(char[] chars, int len) {
        return findAssoc(new String(chars, 0, len));
    }

    // Learns the characters as one word, read by their table pinyin.
    public void PlAdjustCnWordbyHW(char[] chars, int len) {
        learnChinese(new String(chars, 0, len), "");
    }

    // Learns a word typed as raw (the keys as entered).
    public void PlAdjustCnWordbyUni(String word, String raw, int mode) {
        learnChinese(word, raw == null ? "" : raw);
    }

    public void PlAdjustEnWord(String word, int mode) {
        if (word != null && word.length() > 0) {
            learn('e', word.toLowerCase(), word);
        }
    }

    // Initials (sheng) and finals (yun) a key stands for, in double pinyin by the scheme, else in full
    // pinyin, written as ASCII strings split by ','; returns the byte count.
    public int PlGetSPMapSheng(byte code, byte[] buf) {
        StringBuilder sb = new StringBuilder();
        String[] sp = spOn() ? scheme.get((char) code) : null;
        if (sp != null) {
            append(sb, sp[0].equals("-") ? "" : sp[0]);
            return put(sb, buf);
        }
        for (char c : keyLetters((char) code).toCharArray()) {
            if (INITIALS.indexOf(c) >= 0) {
                append(sb, String.valueOf(c));
                if (c == 'z' || c == 'c' || c == 's') {
                    append(sb, c + "h");
                }
            }
        }
        return put(sb, buf);
    }

    public int PlGetSPMapYun(byte code, byte[] buf) {
        StringBuilder sb = new StringBuilder();
        String[] sp = spOn() ? scheme.get((char) code) : null;
        if (sp != null) {
            append(sb, sp[1]);
            return put(sb, buf);
        }
        for (char c : keyLetters((char) code).toCharArray()) {
            if (FINALS.indexOf(c) >= 0) {
                append(sb, String.valueOf(c));
            }
        }
        return put(sb, buf);
    }

    // Letters [0..9], count [10], tone [11] (0: the table has none), toned letter [12]; null for a
    // character without a reading.
    public byte[] PlGetHWPinyin(char c) {
        String py = readingOf(String.valueOf(c), "");
        if (py == null) {
            return null;
        }
        byte[] out = new byte[13];
        int n = Math.min(10, py.length());
        for (int i = 0; i < n; i++) {
            out[i] = (byte) py.charAt(i);
        }
        out[10] = (byte) n;
        int a = py.indexOf('a') >= 0 ? py.indexOf('a') : py.indexOf('e') >= 0 ? py.indexOf('e')
                : py.contains("ou") ? py.indexOf('o') : lastVowel(py);
        out[12] = (byte) Math.max(0, a);
        return out;
    }

    // Traditional forms of the characters that have one.
    public String PlFindFT(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String c = s.substring(i, i + 1);
            String t = traditional.get(c);
            sb.append(t != null ? t : c);
        }
        return sb.toString();
    }

    public int PlCtGetCount(String name) {
        contactName = name;
        ArrayList<String[]> items = name == null ? null : contacts.get(name);
        return items == null ? 0 : items.size();
    }

    // The first count entries of the last PlCtGetCount name: field kinds, then their values.
    public String[] PlCtGetContact(int count) {
        ArrayList<String[]> items = contactName == null ? null : contacts.get(contactName);
        int n = items == null ? 0 : Math.min(count, items.size());
        String[] out = new String[2 * n];
        for (int i = 0; i < n; i++) {
            out[i] = items.get(i)[0];
            out[n + i] = items.get(i)[1];
        }
        return out;
    }

    // Saves the learned words, and a copy as the input log sent for upload (logDir + fileNames[4]).
    public void PlFlush() {
        if (userFile != null) {
            write(userFile, null);
            write(new File(ImeState.logDir + ResourceStrings.fileNames[4]), null);
        }
    }

    // Drops the words whose learning was deleted.
    public void PlClean() {
        for (int i = words.size() - 1; i >= 0; i--) {
            Word w = words.get(i);
            if (!w.live()) {
                words.remove(i);
                wordIndex.remove(key(w.type, w.code, w.text));
            }
        }
    }

    // Number of words in a learned-words file (kind 1); -1 when it cannot be read.
    public int checkFile(String path, byte kind) {
        if (kind != 1) {
            throw new UnsupportedOperationException("gap");
        }
        String text = readUserFile(path);
        if (text == null) {
            return -1;
        }
        int n = 0;
        for (String line : text.split("\n")) {
            if (line.split("\t").length >= 4 && line.charAt(0) != 'd') {
                n++;
            }
        }
        return n;
    }

    // Takes the learned words from the file in place of the present ones and saves them.
    public void reload(String path) {
        String text = readUserFile(path);
        if (text == null) {
            return;
        }
        for (Word w : words) {
            w.userFreq = 0;
        }
        PlClean();
        readTable(text, false, null);
        PlFlush();
    }

    // Adds the words and phrases (type h) of a learned-words file, those of kind 1 as a cell dictionary
    // named by its title line ("# title"), else by the file; returns how many were new, -1 when the
    // file cannot be read.
    public int PlImportWords(String path, int kind) {
        String text = readUserFile(path);
        if (text == null) {
            return -1;
        }
        int before = words.size();
        String cell = text.startsWith("# ") ? text.substring(2, (text + "\n").indexOf('\n')).trim() : new File(path).getName();
        readTable(text, false, kind == 1 ? cell : null);
        PlFlush();
        return words.size() - before;
    }

    public void PlPhraseImport(String path) {
        PlImportWords(path, 0);
    }

    // Writes the learned words of the kind (2 pinyin, 3 English, 4 stroke and wubi, 5 the phrases and
    // their groups) to a file that PlImportWords reads; returns how many, -1 when it cannot be written.
    public int PlExportWords(String path, int kind) {
        return write(new File(path), KINDS[kind]);
    }

    // Forgets the words of the kind (1 every learned word and the cell dictionaries, else as
    // PlExportWords) and saves.
    public void PlResetWords(int kind) {
        for (Word w : words) {
            if (KINDS[kind].indexOf(w.type) >= 0 && (kind == 1 || w.list == null || w.type == 'h')) {
                w.userFreq = 0;
            }
        }
        if (kind == 5) {
            groups.clear();
        }
        PlClean();
        PlFlush();
    }

    // Removes the cell dictionaries' words and saves.
    public void PlCellClean() {
        removeCell(null);
    }

    // The installed cell dictionaries: their names, then their word counts.
    public String[] PlCellGetList() {
        TreeMap<String, Integer> cells = new TreeMap<>();
        for (Word w : words) {
            if (w.list != null && w.type != 'h' && w.userFreq > 0) {
                cells.merge(w.list, 1, Integer::sum);
            }
        }
        int n = cells.size();
        String[] out = new String[2 * n];
        int i = 0;
        for (String name : cells.keySet()) {
            out[i] = name;
            out[n + i++] = String.valueOf(cells.get(name));
        }
        return out;
    }

    // Removes the words of cell dictionary i of PlCellGetList and saves.
    public void PlCellDelete(int i) {
        removeCell(PlCellGetList()[i]);
    }

    // The words of the cell dictionary (of every one when null) are forgotten.
    private void removeCell(String cell) {
        for (Word w : words) {
            if (w.list != null && w.type != 'h' && (cell == null || cell.equals(w.list))) {
                w.userFreq = 0;
                w.list = null;
            }
        }
        PlClean();
        PlFlush();
    }

    // Learns the contacts' names (of the last postInit) as words; returns how many were new.
    public int PlCtImport() {
        int before = words.size();
        for (String name : contacts.keySet()) {
            learnChinese(name, "");
        }
        PlFlush();
        return words.size() - before;
    }

    // The double-pinyin scheme, a line "key initial finals" a key (initial - for none, finals split by ',').
    public String PlSPGetScheme() {
        StringBuilder sb = new StringBuilder();
        for (Character k : scheme.keySet()) {
            sb.append(k).append(' ').append(scheme.get(k)[0]).append(' ').append(scheme.get(k)[1]).append('\n');
        }
        return sb.toString();
    }

    // Takes the lines of the scheme as PlSPGetScheme gives them in place of the present ones and saves
    // them; returns how many keys it has, 0 when none was read and the present scheme stays.
    public int PlSPSetScheme(String text) {
        TreeMap<Character, String[]> read = new TreeMap<>();
        for (String line : text.split("\n")) {
            String[] f = line.trim().toLowerCase().split("\\s+");
            if (f.length == 3 && f[0].length() == 1) {
                read.put(f[0].charAt(0), new String[] {f[1], f[2]});
            }
        }
        if (!read.isEmpty()) {
            scheme.clear();
            scheme.putAll(read);
            PlFlush();
        }
        return read.size();
    }

    private boolean spOn() {
        return config != null && config[12] != 0;
    }

    // Full pinyin of double-pinyin keys, a pair a syllable ("'" between), a last single key as its
    // initial; null when double pinyin is off or a pair makes no syllable of the table.
    private String doublePinyin(String keys) {
        if (!spOn()) {
            return null;
        }
        StringBuilder py = new StringBuilder();
        for (int i = 0; i < keys.length(); i += 2) {
            String[] first = scheme.get(keys.charAt(i));
            String ini = first == null || first[0].equals("-") ? "" : first[0];
            String syl = i + 1 == keys.length() && ini.length() > 0 ? ini : null;
            String[] second = i + 1 < keys.length() ? scheme.get(keys.charAt(i + 1)) : null;
            for (String fin : second == null ? new String[0] : second[1].split(",")) {
                if (syl == null && syllables.contains(ini + fin)) {
                    syl = ini + fin;
                }
            }
            if (syl == null) {
                return null;
            }
            py.append(py.length() > 0 ? "'" : "").append(syl);
        }
        return py.toString();
    }

    public String[] PlPhraseGetGroups() {
        return groups.toArray(new String[0]);
    }

    // Renames group g, or adds one when g is -1; returns its index, -1 for an empty or taken name.
    public int PlPhraseEditGroup(int g, String name) {
        if (name == null || name.isEmpty() || groups.contains(name)) {
            return -1;
        }
        if (g < 0) {
            groups.add(name);
            return groups.size() - 1;
        }
        String old = groups.set(g, name);
        for (Word w : phrases(old)) {
            w.list = name;
        }
        return g;
    }

    // The phrases of group g: their codes, then their texts.
    public String[] PlPhraseGetList(int g) {
        List<Word> ps = phrases(groups.get(g));
        int n = ps.size();
        String[] out = new String[2 * n];
        for (int i = 0; i < n; i++) {
            out[i] = ps.get(i).code;
            out[n + i] = ps.get(i).text;
        }
        return out;
    }

    // Sets phrase i of group g, or adds one when i is -1; returns 0 for an empty code or text.
    public int PlPhraseEdit(int g, int i, String code, String text) {
        if (code == null || code.isEmpty() || text == null || text.isEmpty()) {
            return 0;
        }
        if (i >= 0) {
            PlPhraseDelete(g, i);
        }
        learn('h', code.toLowerCase(), text);
        wordIndex.get(key('h', code.toLowerCase(), text)).list = groups.get(g);
        return 1;
    }

    // Deletes phrase i of group g, or the group and its phrases when i is -1.
    public void PlPhraseDelete(int g, int i) {
        List<Word> ps = phrases(groups.get(g));
        for (int k = 0; k < ps.size(); k++) {
            if (i < 0 || k == i) {
                ps.get(k).userFreq = 0;
            }
        }
        if (i < 0) {
            groups.remove(g);
        }
        PlClean();
    }

    // The former version's dictionaries: UTF-8 lines of the present fields but the type, which
    // become a learned-words file of phrases (Cp) or pinyin words (Ue).
    public void PlOldCpExport(String src, String dst) {
        oldExport(src, dst, 'h');
    }

    public void PlOldUeExport(String src, String dst) {
        oldExport(src, dst, 'p');
    }

    private static void oldExport(String src, String dst, char type) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String line : new String(Files.readAllBytes(new File(src).toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) {
                    sb.append(type).append('\t').append(line.trim()).append('\n');
                }
            }
            Files.write(new File(dst).toPath(), sb.toString().getBytes(StandardCharsets.UTF_16LE));
        } catch (IOException e) {
            Log.w("EngineHandle", "old dictionary not converted", e);
        }
    }

    // Night colours: red, green and blue halved, alpha kept.
    public void GlSetNight(int[] pixels, int count) {
        for (int i = 0; i < count; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xFF000000) | ((c >> 1) & 0x007F7F7F);
        }
    }

    // ---- table ----

    private static String key(char type, String code, String text) {
        return type + "\t" + code + "\t" + text;
    }

    private List<Word> phrases(String group) {
        ArrayList<Word> ps = new ArrayList<>();
        for (Word w : words) {
            if (w.type == 'h' && w.live() && group.equals(w.list)) {
                ps.add(w);
            }
        }
        return ps;
    }

    private void readTable(String text, boolean sys, String cell) {
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }
            String[] f = line.split("\t");
            char t = f[0].charAt(0);
            if (t == 'v' && f.length >= 2) {
                tableVersion = Integer.parseInt(f[1]);
            } else if (t == 'g' && f.length >= 2) {
                addGroup(f[1]);
            } else if (t == 'd' && f.length >= 4) {
                scheme.put(f[1].charAt(0), new String[] {f[2], f[3]});
            } else if (f.length < 4) {
                continue;
            } else if (t == 't') {
                traditional.put(f[1], f[2]);
            } else if (t == 'y') {
                tabNames.add(f[1]);
                tabSymbols.add(f[2].split(" "));
            } else if (f[3].matches("\\d+")) {
                int n = Integer.parseInt(f[3]);
                Word w = wordIndex.get(key(t, f[1], f[2]));
                if (w == null) {
                    w = new Word(t, f[1], f[2], sys ? n : 0, sys);
                    words.add(w);
                    wordIndex.put(key(t, f[1], f[2]), w);
                    if (t == 'p') {
                        for (String s : f[1].split("'")) {
                            syllables.add(s);
                        }
                    }
                }
                if (!sys) {
                    w.userFreq = n;
                    w.list = f.length > 4 ? f[4] : t == 'h' ? "" : cell;
                    if (t == 'h') {
                        addGroup(w.list);
                    }
                }
            }
        }
    }

    // A learned-words file: UTF-16LE text after an optional BOM, or after a 4-byte server tag.
    private static String readUserFile(String path) {
        byte[] b;
        try (InputStream in = new FileInputStream(path)) {
            b = in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
        int start = 0;
        String tag = b.length >= 4 ? new String(b, 0, 4, StandardCharsets.ISO_8859_1) : "";
        if (tag.equals("bipt") || tag.equals("bdsw")) {
            start = 4;
        }
        if (b.length >= start + 2 && (b[start] & 0xff) == 0xFF && (b[start + 1] & 0xff) == 0xFE) {
            start += 2;
        }
        return new String(b, start, b.length - start, StandardCharsets.UTF_16LE);
    }

    private void addGroup(String name) {
        if (!groups.contains(name)) {
            groups.add(name);
        }
    }

    // Writes the learned words whose type is in types (all, cell words too, when null), the phrase
    // groups first; returns how many words, -1 when the file cannot be written.
    private int write(File file, String types) {
        StringBuilder sb = new StringBuilder();
        if (types == null || types.indexOf('h') >= 0) {
            for (String g : groups) {
                sb.append("g\t").append(g).append('\n');
            }
        }
        for (Character k : types == null ? scheme.keySet() : new TreeSet<Character>()) {
            sb.append("d\t").append(k).append('\t').append(scheme.get(k)[0]).append('\t').append(scheme.get(k)[1]).append('\n');
        }
        int n = 0;
        for (Word w : words) {
            if (w.userFreq > 0 && (types == null || types.indexOf(w.type) >= 0 && (w.list == null || w.type == 'h'))) {
                sb.append(key(w.type, w.code, w.text)).append('\t').append(w.userFreq);
                sb.append(w.list != null ? "\t" + w.list : "").append('\n');
                n++;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xFE);
        out.writeBytes(sb.toString().getBytes(StandardCharsets.UTF_16LE));
        try (FileOutputStream fo = new FileOutputStream(file)) {
            out.writeTo(fo);
        } catch (IOException e) {
            Log.w("EngineHandle", "words not saved", e);
            return -1;
        }
        return n;
    }

    private void learn(char t, String code, String text) {
        Word w = wordIndex.get(key(t, code, text));
        if (w == null) {
            w = new Word(t, code, text, 0, false);
            words.add(w);
            wordIndex.put(key(t, code, text), w);
        }
        w.userFreq++;
    }

    // Pinyin of the word char by char: the reading the raw keys go on with, else the first one.
    private void learnChinese(String word, String raw) {
        if (word == null || word.isEmpty()) {
            return;
        }
        String keys = raw.replace("'", "");
        StringBuilder code = new StringBuilder();
        int p = 0;
        for (int i = 0; i < word.length(); i++) {
            String py = readingOf(word.substring(i, i + 1), keys.substring(Math.min(p, keys.length())));
            if (py == null) {
                return;
            }
            if (keys.startsWith(py, p)) {
                p += py.length();
            }
            if (code.length() > 0) {
                code.append('\'');
            }
            code.append(py);
        }
        learn('p', code.toString(), word);
    }

    // The table reading of one character that the keys begin with, else its most used one.
    private String readingOf(String ch, String keys) {
        String best = null;
        int bestScore = -1;
        for (Word w : words) {
            if (w.type == 'p' && w.text.equals(ch) && w.code.indexOf('\'') < 0) {
                int s = (keys.startsWith(w.code) ? 1_000_000 : 0) + w.score();
                if (s > bestScore) {
                    best = w.code;
                    bestScore = s;
                }
            }
        }
        return best;
    }

    private int learnSelected() {
        if (selected.isEmpty()) {
            return 0;
        }
        StringBuilder text = new StringBuilder();
        StringBuilder code = new StringBuilder();
        for (Cand c : selected) {
            text.append(c.text);
            if (code != null && c.code != null && c.syl != null) {
                code.append(code.length() > 0 ? "'" : "").append(c.code);
            } else {
                code = null;
            }
        }
        if (code != null) {
            learn('p', code.toString(), text.toString());
        } else {
            learnChinese(text.toString(), "");
        }
        return 1;
    }

    // ---- lookups ----

    private Cand cand(int idx) {
        return idx >= 0 && idx < cands.size() ? cands.get(idx) : null;
    }

    private int fixedKeyCount() {
        int n = 0;
        for (int k : fixedKeys) {
            n += k;
        }
        return n;
    }

    private static char tableType(int type) {
        switch (type) {
            case 1:
                return 'p';
            case 2:
                return 'e';
            case 3:
                return 's';
            case 4:
            case 5:
                return 'w';
            default:
                return 0;
        }
    }

    private static String keyLetters(char key) {
        if (key >= '2' && key <= '9') {
            return T9[key - '0'];
        }
        return key >= 'a' && key <= 'z' ? String.valueOf(key) : "";
    }

    // Do k keys of in from q spell the first k letters of s (T9 digits stand for their letters)?
    private static boolean keysMatch(String s, String in, int q, int k) {
        for (int j = 0; j < k; j++) {
            if (keyLetters(in.charAt(q + j)).indexOf(s.charAt(j)) < 0) {
                return false;
            }
        }
        return true;
    }

    // Matches syllables from i on against in from p, each by a non-empty prefix, longest first.
    // Returns the end position, filling the keys (br) and letters (got) per syllable; -1 on failure.
    private static int matchFrom(String[] syl, int i, String in, int p, int[] br, int[] got) {
        if (i == syl.length) {
            return p;
        }
        int q = p;
        while (q < in.length() && in.charAt(q) == '\'') {
            q++;
        }
        for (int k = Math.min(syl[i].length(), in.length() - q); k >= 1; k--) {
            if (keysMatch(syl[i], in, q, k)) {
                int end = matchFrom(syl, i + 1, in, q + k, br, got);
                if (end >= 0) {
                    br[i] = q + k - p;
                    got[i] = k;
                    return end;
                }
            }
        }
        return -1;
    }

    private Cand matchPinyin(Word w, String rest, int start, boolean useFixed) {
        String[] syl = w.code.split("'");
        int m = useFixed ? Math.min(fixed.size(), syl.length) : 0;
        int[] br = new int[syl.length];
        int[] got = new int[syl.length];
        for (int i = 0; i < m; i++) {
            String f = fixed.get(i);
            // A fixed syllable must be the word's; a fixed single letter only begins it.
            if (!syl[i].equals(f) && !(f.length() == 1 && syl[i].charAt(0) == f.charAt(0))) {
                return null;
            }
            br[i] = fixedKeys.get(i);
            got[i] = f.length();
        }
        int end = start;
        if (m < syl.length) {
            end = matchFrom(syl, m, rest, start, br, got);
            if (end < 0) {
                return null;
            }
        }
        Cand c = new Cand();
        c.text = w.text;
        c.code = w.code;
        c.syl = syl;
        c.breaks = br;
        c.keys = end - start + (useFixed ? sum(br, 0, m) : 0);
        c.full = true;
        c.initials = true;
        for (int i = 0; i < syl.length; i++) {
            c.full &= got[i] == syl[i].length();
            c.initials &= got[i] < syl[i].length();
        }
        c.word = w;
        c.flags = (short) (CoreString.LIMIT | (w.userFreq > 0 ? CoreString.USER : 0));
        return c.keys > 0 ? c : null;
    }

    private static int sum(int[] a, int from, int to) {
        int n = 0;
        for (int i = from; i < to; i++) {
            n += a[i];
        }
        return n;
    }

    private static final Comparator<Cand> BY_MATCH = (a, b) -> a.keys != b.keys ? b.keys - a.keys
            : a.full != b.full ? (a.full ? -1 : 1) : b.word.score() - a.word.score();

    private void findPinyin() {
        int fk = fixedKeyCount();
        if (fk > input.length()) {
            fixed.clear();
            fixedKeys.clear();
            fk = 0;
        }
        String rest = input.substring(fk);
        HashSet<String> seen = new HashSet<>();
        ArrayList<Cand> found = new ArrayList<>();
        String typed = rest.replace("'", "");
        for (Word w : words) {
            if (w.type == 'p' && w.live()) {
                Cand c = matchPinyin(w, rest, 0, true);
                if (c != null) {
                    found.add(c);
                }
            } else if (w.type == 'h' && w.live() && fixed.isEmpty() && w.code.equals(typed)) {
                Cand c = item(w.text, input.length(), (short) (CoreString.PHRASE | CoreString.USER));
                c.full = true;
                c.word = w;
                found.add(c);
            }
        }
        found.sort(BY_MATCH);
        for (Cand c : found) {
            if (seen.add(c.text)) {
                cands.add(c);
            }
        }
        if (fixed.isEmpty() && rest.length() > 0 && (cands.isEmpty() || cands.get(0).keys < input.length())) {
            Cand s = compose(rest);
            if (s != null && seen.add(s.text)) {
                cands.add(0, s);
            }
        }
        Cand top = cand(0);
        if (top != null && top.keys == input.length() && !top.full && (top.flags & CoreString.GRAMCJ) == 0) {
            top.flags |= CoreString.TOPPRED;
        }
        for (int i = 0; i < fixed.size(); i++) {
            list.add(item(fixed.get(i), fixedKeys.get(i), CoreString.LISTLOCK));
        }
        int p = 0;
        while (p < rest.length() && rest.charAt(p) == '\'') {
            p++;
        }
        if (p < rest.length()) {
            ArrayList<String> fits = new ArrayList<>();
            for (String s : syllables) {
                if (s.length() <= rest.length() - p && keysMatch(s, rest, p, s.length())) {
                    fits.add(s);
                }
            }
            fits.sort((a, b) -> b.length() - a.length());
            for (String s : fits) {
                list.add(item(s, p + s.length(), (short) 0));
            }
            for (char c : keyLetters(rest.charAt(p)).toCharArray()) {
                if (!fits.contains(String.valueOf(c))) {
                    list.add(item(String.valueOf(c), p + 1, (short) 0));
                }
            }
        }
    }

    private static Cand item(String text, int keys, short flags) {
        Cand c = new Cand();
        c.text = text;
        c.keys = keys;
        c.flags = flags;
        return c;
    }

    // A sentence made of the best word at each point when no single word covers the input.
    private Cand compose(String rest) {
        StringBuilder text = new StringBuilder();
        StringBuilder code = new StringBuilder();
        ArrayList<Integer> br = new ArrayList<>();
        int p = 0;
        int pieces = 0;
        while (p < rest.length()) {
            Cand best = null;
            for (Word w : words) {
                if (w.type == 'p' && w.live()) {
                    Cand c = matchPinyin(w, rest, p, false);
                    if (c != null && (best == null || BY_MATCH.compare(c, best) < 0)) {
                        best = c;
                    }
                }
            }
            if (best == null) {
                return null;
            }
            text.append(best.text);
            code.append(code.length() > 0 ? "'" : "").append(best.code);
            for (int b : best.breaks) {
                br.add(b);
            }
            p += best.keys;
            pieces++;
        }
        if (pieces < 2) {
            return null;
        }
        Cand c = new Cand();
        c.text = text.toString();
        c.code = code.toString();
        c.syl = c.code.split("'");
        c.breaks = br.stream().mapToInt(Integer::intValue).toArray();
        c.keys = rest.length();
        c.flags = (short) (CoreString.GRAMCJ | CoreString.LIMIT);
        return c;
    }

    // Words that start with the input, a 9-key digit standing for any letter of its key.
    private void findEnglish() {
        String low = input.toLowerCase();
        ArrayList<Cand> found = new ArrayList<>();
        for (Word w : words) {
            if (w.type == 'e' && w.live() && low.length() > 0 && (w.code.startsWith(low)
                    || w.code.length() >= low.length() && keysMatch(w.code, low, 0, low.length()))) {
                Cand c = new Cand();
                StringBuilder t = new StringBuilder(w.text);
                for (int i = 0; i < t.length() && i < encase.length; i++) {
                    if (encase[i] == 1) {
                        t.setCharAt(i, Character.toUpperCase(t.charAt(i)));
                    }
                }
                c.text = t.toString();
                c.code = w.code;
                c.keys = input.length();
                c.full = w.code.length() == low.length();
                c.word = w;
                c.flags = (short) (CoreString.EN | CoreString.LIMIT | (w.userFreq > 0 ? CoreString.USER : 0));
                found.add(c);
            }
        }
        found.sort(BY_MATCH);
        cands.addAll(found);
    }

    // Stroke keys carry the stroke (1..5) in their low four bits; anything else matches any stroke.
    private static String strokePattern(String in) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            int d = in.charAt(i) & 0xf;
            sb.append(d >= 1 && d <= 5 ? (char) ('0' + d) : '?');
        }
        return sb.toString();
    }

    // Codes that start with the pattern, wild standing for any one key (and a wubi zone key for
    // any letter of its zone); exact codes first.
    private void findCode(char t, String pattern, char wild) {
        ArrayList<Cand> found = new ArrayList<>();
        for (Word w : words) {
            if (w.type != t || !w.live() || pattern.isEmpty() || w.code.length() < pattern.length()) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < pattern.length() && ok; i++) {
                char p = pattern.charAt(i);
                ok = p == wild || p == w.code.charAt(i)
                        || t == 'w' && p >= '1' && p <= '5' && ZONES[p - '0'].indexOf(w.code.charAt(i)) >= 0;
            }
            if (ok) {
                Cand c = new Cand();
                c.text = w.text;
                c.code = w.code;
                c.keys = pattern.length();
                c.full = w.code.length() == pattern.length();
                c.word = w;
                c.flags = (short) (CoreString.LIMIT | (c.full && t == 'w' ? CoreString.BW_OLDDEF : 0)
                        | (w.userFreq > 0 ? CoreString.USER : 0));
                found.add(c);
            }
        }
        found.sort((a, b) -> a.full != b.full ? (a.full ? -1 : 1)
                : a.code.length() != b.code.length() ? a.code.length() - b.code.length()
                : b.word.score() - a.word.score());
        cands.addAll(found);
    }

    // The tab names are the list; the candidates are the symbols of tab pos - 1.
    private void findSymbols(int pos) {
        for (String name : tabNames) {
            list.add(item(name, 0, (short) 0));
        }
        if (tabSymbols.isEmpty()) {
            return;
        }
        int tab = Math.max(0, Math.min(pos - 1, tabSymbols.size() - 1));
        for (String s : tabSymbols.get(tab)) {
            cands.add(item(s, 0, (short) 0));
        }
    }

    private boolean hasFollowers(String text) {
        for (Word w : words) {
            if (w.type == 'p' && w.live() && w.text.length() > text.length() && w.text.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    // Association: the rest of each table word that begins with prefix.
    private int findAssoc(String prefix) {
        cands.clear();
        list.clear();
        assocWord = prefix;
        if (prefix == null || prefix.isEmpty()) {
            return 0;
        }
        ArrayList<Cand> found = new ArrayList<>();
        for (Word w : words) {
            if (w.type == 'p' && w.live() && w.text.length() > prefix.length() && w.text.startsWith(prefix)) {
                Cand c = item(w.text.substring(prefix.length()), 0, (short) (CoreString.LX | CoreString.LIMIT));
                c.word = w;
                found.add(c);
            }
        }
        found.sort((a, b) -> b.word.score() - a.word.score());
        HashSet<String> seen = new HashSet<>();
        for (Cand c : found) {
            if (seen.add(c.text)) {
                cands.add(c);
            }
        }
        return cands.size();
    }

    // Keys shared out each per character, the rest on the last one.
    private static int[] spread(int keys, int n, int each) {
        int[] br = new int[n];
        for (int i = 0; i < n && keys > 0; i++) {
            br[i] = i == n - 1 ? keys : Math.min(each, keys);
            keys -= br[i];
        }
        return br;
    }

    private static void setLength(byte[] lengths, int k, int v) {
        if (lengths != null && k >= 0 && k < lengths.length) {
            lengths[k] = (byte) v;
        }
    }

    private static void append(StringBuilder sb, String s) {
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(s);
    }

    private static int put(StringBuilder sb, byte[] buf) {
        int n = Math.min(sb.length(), buf.length);
        for (int i = 0; i < n; i++) {
            buf[i] = (byte) sb.charAt(i);
        }
        return n;
    }

    private static int lastVowel(String py) {
        for (int i = py.length() - 1; i >= 0; i--) {
            if ("aeiouv".indexOf(py.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
