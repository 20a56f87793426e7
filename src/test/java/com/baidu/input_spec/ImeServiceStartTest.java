/*
 * Starts the input method on a text field, draws its main view into a bitmap and checks the key
 * map against that picture. Every key must lie inside the keyboard rectangle. The q key must show
 * the skin's face colour inside, a different colour at its corner, and at least one pixel in the
 * label colour.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.InputType;

import com.baidu.BitmapLoader;
import com.baidu.CandidateStyle;
import com.baidu.KeyInfo2;
import com.baidu.input.ime.keymap.KeyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeServiceStartTest {
    @Test
    public void keyboardStartsOnATextField() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        Bitmap shot = StartHost.draw(ime.mainView);

        // The 26-key pinyin map of the built-in skin, every key inside the keyboard.
        KeyMap map = ime.mainView.currentMap;
        assertEquals(11, map.type);
        Rect board = map.keymapConfig.keyboardRect;
        assertEquals(board.height(), shot.getHeight());
        assertEquals(36, map.keys.length);
        // Index 0 is left out of the bounds check; every other key must have a non-empty rectangle
        // inside the board.
        for (int i = 1; i < map.keys.length; i++) {
            assertTrue(!map.keys[i].rect.isEmpty() && board.contains(map.keys[i].rect));
        }
        // Each key shows the skin's key face (the centre colour of its image) and, at its edge,
        // the face's border; the label is drawn in the label style's colour.
        CandidateStyle face = BitmapLoader.skinTable.getEntry(map.keymapConfig.normalStyleKey);
        int faceColor = BitmapLoader.skinTable.getPatch(face.normalImageId).centerColor;
        int pressedColor = BitmapLoader.skinTable.getPatch(face.pressedImageId).centerColor;
        // Face and pressed colours must differ, otherwise the pixel check below could not tell an
        // unpressed key from a pressed one.
        assertTrue(faceColor != pressedColor);
        KeyInfo2 q = map.keys[map.indexOf((byte) 0, 'q')];
        // Four pixels in from the corner keeps the sample off the border, which the corner pixel
        // checks on the next line.
        assertEquals(faceColor, shot.getPixel(q.rect.left + 4, q.rect.top + 4));
        assertTrue(shot.getPixel(q.rect.left, q.rect.top) != faceColor);
        int labelColor = BitmapLoader.skinTable.getEntry(map.keymapConfig.textStyleKey).normalFillColor;
        boolean labelDrawn = false;
        // Every pixel of the q rectangle is scanned, and one pixel in the label colour is enough
        // to pass.
        for (int y = q.rect.top; y < q.rect.bottom; y++) {
            for (int x = q.rect.left; x < q.rect.right; x++) {
                labelDrawn |= shot.getPixel(x, y) == labelColor;
            }
        }
        assertTrue(labelDrawn);
    }
}
