/*
 * Counts how often words are entered, per dictionary type 1 to 14, in an 8 KB byte table kept in a
 * file under ImeState.baseDir. Records are packed from offset 0: a length byte, a type byte, the
 * text as big-endian UTF-16, then a two-byte count; the first zero length byte ends the table.
 * recordEntry raises a count or appends a record and adds the word's length to dirtyCount,
 * saveIfDirty writes the table and reloads it, and toBuilders turns the table into text per type.
 */
package com.baidu.input.ime;

import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

public final class WordFrequencyTable {
	private static final int NUMBER_OF_BYTES = 8 * 1024;
	private String fileName = ImeState.baseDir + ResourceStrings.fileNames[37];
	private byte[] data;
	public static final int MAX_STRING_LENGTH = 16;
	private char[] charBuffer;
	private int dirtyCount;
	private static final int FLUSH_WHEN_EXCEED_THIS_VALUE = 512;

	public WordFrequencyTable() {
		init();
	}

	private void init() {
		data = AssetUtil.readFile(fileName, false);
		// A file of any other size is discarded and the table starts empty.
		if (data != null && data.length != NUMBER_OF_BYTES)
			data = null;
		if (data == null)
			data = new byte[NUMBER_OF_BYTES];
		charBuffer = new char[MAX_STRING_LENGTH];
		dirtyCount = 0;
	}

	/**
	 * Words longer than 16 characters, or with a type outside 1 to 14, are ignored.
	 */
	public final void recordEntry(String s, byte DicType) {
		if (data == null || charBuffer == null)
			return;
		if (DicType <= 0 || DicType > 14)
			return;
		if (s == null)
			return;
		int length = s.length();

		if (length > MAX_STRING_LENGTH)
			return;

		s.getChars(0, length, charBuffer, 0);

		for (int i = 0; i < NUMBER_OF_BYTES && i >= 0;) {
			if (data[i] == 0) {
				// A new record needs 2*length+4 bytes, 8 for a two-character word; when the table
				// lacks room the word is dropped.
				if (i + (length << 1) + 4 <= NUMBER_OF_BYTES) {
					data[i++] = (byte) length;
					data[i++] = DicType;
					int k = i;
					for (int j = 0; j < length; j++) {
						data[k++] = (byte) (charBuffer[j] >> 8);
						data[k++] = (byte) charBuffer[j];
					}
					data[k++] = 0;
					// A new record starts with a count of 1.
					data[k++] = 1;

					dirtyCount += length;
				}
				break;
			}

			int keywordLength = data[i++];
			int wordTypeValue = data[i++];

			if (keywordLength == length && wordTypeValue == DicType) {
				boolean contentEquals = true;
				// bytes of the entry's text left unread after a mismatch
				int k = 0;
				if (keywordLength == 1) {
					if ((char) ((data[i++] & 0xFF) << 8
							| (data[i++] & 0xFF)) != charBuffer[0]) {
						contentEquals = false;
					}
				} else {
					// For longer words k starts at the record's text size and drops by 2 per
					// character read, so after a mismatch i += k skips the rest; a one-character
					// word's only character has already been read.
					k = keywordLength << 1;
					for (int j = 0; j < keywordLength; j++) {
						char ch = (char) ((data[i++] & 0xFF) << 8
								| (data[i++] & 0xFF));
						k -= 2;
						if (ch != charBuffer[j]) {
							contentEquals = false;
							break;
						}
					}
				}

				if (contentEquals) {
					int count = (data[i++] & 0xFF) << 8 | (data[i++] & 0xFF);
					// Counts stop at 32000, so the two bytes never overflow.
					if (count < 32000) {
						count += 1;
					}
					data[i - 2] = (byte) (count >> 8);
					data[i - 1] = (byte) count;
					dirtyCount += length;
					break;
				}
				i += k;
				i += 2;
			} else {
				i += keywordLength << 1;
				i += 2;
			}
		}
	}

	/**
	 * Returns a 16-slot array indexed by type, each builder holding lines of text, a tab, the
	 * count and a newline. The file is read only to check that it exists; the records come from
	 * the in-memory table.
	 */
	public final StringBuilder[] toBuilders() {
		StringBuilder[] builders = new StringBuilder[MAX_STRING_LENGTH];
		byte[] fileData = AssetUtil.readFile(fileName, false);
		if (null == fileData)
			return builders;
		for (int i = 0; i < NUMBER_OF_BYTES;) {
			if (data[i] == 0)
				break;

			int length = data[i++];
			int type = data[i++];

			if (builders[type] == null) {
				builders[type] = new StringBuilder();
			}

			for (int j = 0; j < length; j++) {
				char ch = (char) ((data[i++] & 0xFF) << 8 | (data[i++] & 0xFF));
				builders[type].append(ch);
			}
			builders[type].append('\t');
			int num = (data[i++] & 0xFF) << 8 | (data[i++] & 0xFF);
			builders[type].append(num);
			builders[type].append('\n');
		}
		return builders;
	}

	public final void saveIfDirty(boolean force) {
		// Writes when forced or after 512 changed characters, but never when nothing was recorded
		// since the last write.
		if (force || dirtyCount >= FLUSH_WHEN_EXCEED_THIS_VALUE) {
			if (dirtyCount <= 0)
				return;
			dirtyCount = 0;
			AssetUtil.writeFile(fileName, data);
			// init re-reads the written file and resets the character buffer.
			init();
		}
	}

	/**
	 * With the file deleted, init starts from an all-zero table.
	 */
	public final void reset() {
		AssetUtil.deleteFile(fileName);
		init();
	}
}
