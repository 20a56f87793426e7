/*
 * Keeps the list of common words shown to the user: words appended to the private file
 * "user_common_words", one per line, followed by words from the "common_words" asset, held in
 * ResourceStrings.commonWords. appendWord and trimUserWords edit the file and then call loadWords,
 * which rebuilds commonWords and a zeroed commonWordCells array of the same length.
 * arrangeWordsByWidth then fills that array with each word's cell width and reorders words so wide
 * ones do not straddle rows. wordCount, set by loadWords, is the number of user words at the front
 * of the list and bounds what removeOldestLines may remove.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Paint;

import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class CommonWordStore {
	/**
	 * Number of user words loaded from the file; they occupy indices 0 to wordCount-1 of
	 * commonWords, newest first.
	 */
	public static int wordCount;

	/**
	 * Needs commonWordCells at least as long as commonWords, as loadWords allocates it; only a
	 * null word list is checked.
	 */
	public static final void arrangeWordsByWidth(Paint p, int w, int maxLen) {
		if (ResourceStrings.commonWords == null) {
			return;
		}
		int len = 0;
		int aimStrEndPos = 0;
		boolean[] preIsBiggerThan2English = new boolean[ResourceStrings.commonWords.length];
		for (int i = 0; i < ResourceStrings.commonWords.length; i++) {
			float sw = p.measureText(ResourceStrings.commonWords[i]);
			len += 1;
			if (preIsBiggerThan2English[i]) {
				aimStrEndPos++;
			}
			// A word wider than one cell of width w takes two cells, otherwise one.
			if (sw > w) {
				ResourceStrings.commonWordCells[i] = 2;
				len += 1;
				if (preIsBiggerThan2English[i]) {
					aimStrEndPos++;
				}
			} else {
				ResourceStrings.commonWordCells[i] = 1;
			}
		}
		// The second pass walks rows of maxLen cells; len counts the cells used in the current row
		// and is reset when the row overflows.
		len = 0;
		for (int i = 0; i < ResourceStrings.commonWords.length; i++) {
			len += ResourceStrings.commonWordCells[i];
			if (len > maxLen) {
				// Overflow by exactly one caused by a two-cell word: with maxLen 4 and cells
				// 1,1,1,2, len reaches 5, so the next one-cell word at or after i is swapped into
				// i to fill the last cell and the wide word moves down the list.
				if (len == maxLen + 1 && ResourceStrings.commonWordCells[i] == 2) {
					int j = i;
					while (j < ResourceStrings.commonWords.length && ResourceStrings.commonWordCells[j] != 1) {
						j++;
					}
					if (j == ResourceStrings.commonWords.length) {
						j = -1;
					}
					if (j != -1) {
						String tmp = ResourceStrings.commonWords[i];
						ResourceStrings.commonWords[i] = ResourceStrings.commonWords[j];
						ResourceStrings.commonWords[j] = tmp;
						byte tmpCells = ResourceStrings.commonWordCells[i];
						ResourceStrings.commonWordCells[i] = ResourceStrings.commonWordCells[j];
						ResourceStrings.commonWordCells[j] = tmpCells;
						boolean tmpFlag = preIsBiggerThan2English[i];
						preIsBiggerThan2English[i] = preIsBiggerThan2English[j];
						preIsBiggerThan2English[j] = tmpFlag;
					} else {
						// no narrow word follows: move the nearest narrow word before it to the end
						for (j = i; j >= 0; j--) {
							if (ResourceStrings.commonWordCells[j] == 1 && (j != 0 || !preIsBiggerThan2English[j])) {
								String tmp = ResourceStrings.commonWords[ResourceStrings.commonWords.length - 1];
								ResourceStrings.commonWords[ResourceStrings.commonWords.length - 1] = ResourceStrings.commonWords[j];
								ResourceStrings.commonWords[j] = tmp;
								byte tmpCells = ResourceStrings.commonWordCells[ResourceStrings.commonWords.length - 1];
								ResourceStrings.commonWordCells[ResourceStrings.commonWords.length - 1] = ResourceStrings.commonWordCells[j];
								ResourceStrings.commonWordCells[j] = tmpCells;
								boolean tmpFlag = preIsBiggerThan2English[ResourceStrings.commonWords.length - 1];
								preIsBiggerThan2English[ResourceStrings.commonWords.length - 1] = preIsBiggerThan2English[j];
								preIsBiggerThan2English[j] = tmpFlag;
								// Stepping i back, with len reset below, makes the loop start a
								// new row at index i again.
								i--;
								break;
							}
						}
					}
				} else {
					// For any other overflow, stepping i back lets the word that overflowed start
					// the next row, since len is reset to 0 and the loop counts it again.
					i--;
				}
				len = 0;
			}
		}
	}

	/**
	 * A non-negative lineCount removes the one user word at that list index; a negative one
	 * deletes the whole user file. Either way the lists are reloaded, so commonWordCells comes
	 * back all zero until arrangeWordsByWidth runs again.
	 */
	public static boolean trimUserWords(Context ctx, int lineCount) {
		boolean success = true;
		if (lineCount >= 0) {
			success = removeOldestLines(ctx, lineCount);
		} else {
			File f = ctx.getFileStreamPath("user_common_words");
			if (f.exists()) {
				success = f.delete();
			}
		}
		ResourceStrings.commonWords = null;
		ResourceStrings.commonWordCells = null;
		if (ResourceStrings.commonWords == null) {
			loadWords(ctx);
		}
		return success;
	}

	/**
	 * Removes a single line: cnt is an index into commonWords, which lists user words newest
	 * first, so file line cut = wordCount-1-cnt is dropped. With 5 user words and cnt 1, cut is 3,
	 * the fourth line of the file. Returns false when cnt does not name a user word.
	 */
	private static boolean removeOldestLines(Context ctx, int cnt) {
		if (wordCount - 1 < cnt)
			return false;
		int cut = wordCount - 1 - cnt;
		try {
			FileInputStream ins = ctx.openFileInput("user_common_words");
			// The whole file is read before openFileOutput with mode 0 truncates it.
			byte[] segs = new byte[ins.available()];
			ins.read(segs);
			ins.close();
			FileOutputStream outs = ctx.openFileOutput("user_common_words", 0);
			int i = 0;
			int start = -1;
			int cur = 0;
			// start becomes the index of the newline ending line cut-1 (or 0 when cut is 0), and
			// the loop stops at the newline ending line cut, leaving i there.
			for (;; ++i) {
				if (i >= segs.length) {
					i = -1;
					break;
				}
				if (segs[i] == '\n') {
					++cur;
					if (start > -1)
						break;
					if (cur == cut)
						start = i;
				} else if (i == 0 && cut == 0) {
					start = 0;
				}
			}
			// Bytes up to and including that earlier newline are kept, then everything after the
			// removed line's newline.
			if (start > 0) {
				outs.write(segs, 0, start + 1);
			}
			if (i < segs.length - 1) {
				outs.write(segs, i + 1, segs.length - i - 1);
			}
			outs.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The word is written with a trailing newline so loadWords, which splits on '\n', sees it;
	 * being last in the file it becomes index 0 after the reload.
	 */
	public static boolean appendWord(Context ctx, String word) {
		File file = ctx.getFileStreamPath("user_common_words");
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fout = ctx.openFileOutput("user_common_words", Context.MODE_APPEND);
			try {
				// getBytes here and the String constructor in loadWords both use the platform
				// default charset, so they agree.
				fout.write(word.getBytes());
				fout.write('\n');
			} finally {
				fout.close();
			}
		} catch (Exception exception) {
			return false;
		}
		ResourceStrings.commonWords = null;
		ResourceStrings.commonWordCells = null;
		if (ResourceStrings.commonWords == null) {
			loadWords(ctx);
		}
		return true;
	}

	/**
	 * A missing or unreadable file leaves data null and gives only asset words; a null asset array
	 * gives only user words.
	 */
	public static void loadWords(Context ctx) {
		byte[] data = null;
		try {
			FileInputStream fin = ctx.openFileInput("user_common_words");
			data = new byte[fin.available()];
			fin.read(data);
			fin.close();
		} catch (Exception e) {
		}
		ArrayList<String> words = new ArrayList<String>();
		if (data != null) {
			int lastBytePos = 0;
			// Text after the last newline is not turned into a word.
			for (int i = 0; i < data.length; i++) {
				if (data[i] == '\n') {
					words.add(new String(data, lastBytePos, i - lastBytePos));
					lastBytePos = i + 1;
				}
			}
		}
		String[] word = AssetUtil.loadStringArray(ctx, "common_words");
		wordCount = words.size();
		int neededSize = words.size()
				+ (word == null ? 0 : word.length);
		ResourceStrings.commonWords = new String[neededSize];
		for (int i = 0; i < neededSize; i++) {
			if (i < words.size()) {
				// User words are copied in reverse, so the most recently appended word comes
				// first.
				ResourceStrings.commonWords[i] = words.get(words.size() - i - 1);
			} else {
				ResourceStrings.commonWords[i] = word[i - words.size()];
			}
		}
		if (ResourceStrings.commonWords != null) {
			ResourceStrings.commonWordCells = new byte[ResourceStrings.commonWords.length];
		}
	}
}
