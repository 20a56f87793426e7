/*
 * Draws and names emoji from one sprite bitmap fetched from BitmapLoader (id 23), whose height
 * holds 16 equal cells stacked in a single column, and a name array from the "emoji" asset. init
 * and reset derive the cell size from the bitmap; cellRect maps an index to its source rectangle
 * and drawEmoji centres that cell inside a target rectangle. setCategory picks a block of 16 names
 * that getEmojiText reads, while indexOfEmoji and fillEmojiStrings use only the first 16 names.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.baidu.BitmapLoader;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.CoreString;

public final class EmojiPanel
{
	private Context mContext;
	/**
	 * Block number 0 to 3 in the name array; getEmojiText reads the name at category*16 + index.
	 */
	private byte category;
    private Bitmap emojiBitmap;
    private int cellHeight;
    private int cellWidth;
    private String[] emojiNames;
    /**
     * Only names starting with "/" are looked up, and the scan assumes the name array has at least
     * 16 entries.
     */
    private byte indexOfEmoji(String name)
    {
    	if (name == null || !name.startsWith("/"))
    		return -1;
    	byte i = 0;
    	for (; i < 16; ++i)
    	{
    		if (emojiNames[i].equals(name))
    			return i;
    	}
    	return -1;
    }
    
    public final byte getEmojiIndex(String name)
    {
    	return indexOfEmoji(name);
    }

    public EmojiPanel(Context ctx)
    {
    	this.mContext = ctx;
        category = 1;
        init();
    }

    private void loadBitmap()
    {
        if (mContext != null)
            emojiBitmap = BitmapLoader.getBitmap((byte)23);
    }

    private void init()
    {
    	emojiNames = AssetUtil.loadStringArray(mContext, "emoji");
        loadBitmap();
        if (emojiBitmap != null)
        {
            // Cell height is a sixteenth of the bitmap height and cell width the whole bitmap
            // width.
            cellHeight = emojiBitmap.getHeight() / 16;
            cellWidth = emojiBitmap.getWidth();
        }
    }

    private Rect cellRect(byte id)
    {
        if (emojiBitmap == null)
        {
            return null;
        } else
        {
            int left = 0;
            // Cell id starts id*cellHeight pixels down: a 640-pixel-high sheet gives 40-pixel
            // cells and puts id 3 at top 120.
            int top = id * cellHeight;
            int right = 0 + cellWidth;
            int bottom = top + cellHeight;
            return new Rect(left, top, right, bottom);
        }
    }

    public void drawEmoji(byte emoji, Canvas canvas, Paint paint, Rect rect)
    {
        Rect celRect = cellRect(emoji);
        if (celRect != null)
        {
            // The cell keeps its size and is centred; the shift halves the spare space, so a
            // 60-wide target and a 40-wide cell give a left offset of 10.
            int xx = rect.left + (rect.width() - celRect.width() >> 1);
            int yy = rect.top + (rect.height() - celRect.height() >> 1);
            Rect newRect = new Rect(xx, yy, xx + celRect.width(), yy
                    + celRect.height());
            canvas.drawBitmap(emojiBitmap, celRect, newRect, paint);
        }
    }
    
    /**
     * Fills strings with names from startIndex up to index 15 and nulls the remaining slots; with
     * startIndex 10, slots 0 to 5 get names 10 to 15.
     */
    public final void fillEmojiStrings(CoreString[] strings, int startIndex)
    {
    	if (emojiNames == null)
    		return;
    	if (startIndex >= emojiNames.length)
    		return;
    	final int size = strings.length, length = 16 - startIndex;
    	int i = 0;
    	for (; i < size; ++i)
    	{
    		if (i < length)
    		{
    			strings[i] = new CoreString();
    			strings[i].value = emojiNames[i + startIndex];
    			strings[i].emojiIndex = (byte)(i + startIndex);
    		}
    		else strings[i] = null;
    	}
    }

    /**
     * Codes not listed fall back to category 1, the same block the constructor selects.
     */
    public final void setCategory(int dl)
    {
        switch (dl)
        {
        default:
			category = 1;
        	break;
        case 2:
        case 5:
        case 31:
        case 32:
			category = 0;
        	break;
        case 3:
        case 33:
			category = 3;
        	break;
        case 4:
        case 34:
			category = 2;
        	break;
        }
    }

    public int getEmojiCount()
    {
        return emojiNames == null ? 0 : 16;
    }

    public int getCellWidth()
    {
        return cellWidth;
    }

    public final void reset()
    {
        emojiBitmap = BitmapLoader.getBitmap((byte)23);
        if (emojiBitmap != null)
        {
            cellHeight = emojiBitmap.getHeight() / 16;
            cellWidth = emojiBitmap.getWidth();
        }
    }

    public String getEmojiText(byte idx)
    {
        if (idx != -1)
        {
            // With category 2 and idx 5 the name at 37 is returned; an index past the array gives
            // null.
            byte index = (byte) (category * 16 + idx);
            if (index < emojiNames.length)
                return emojiNames[index];
        }
        return null;
    }
}
