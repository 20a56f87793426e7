/*
 * Checks that skins and picture themes chosen on the skin screen reach the keyboard's drawing.
 * Skins are folders under the skin directory on storage, made here from the built-in assets with
 * one part rewritten. The candidate bar's skin button opens the skin screen, a click on a listed
 * skin finishes it, and the keyboard is redrawn with that skin. The picture-theme tests go through
 * the crop screen and the gallery, or put a picture where the crop screen saves it, and then read
 * colours from drawn bitmaps.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeThemeActivityTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    private static ListView list(Activity screen) {
        // The skin screen's content frame holds the skin ListView as its first child.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theSkinKeyOpensTheSkinScreenWhoseChosenSkinTheKeyboardDraws() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        CandidateBarTest.compose(ime); // the bar shows its skin button while words are listed
        // A skin of the skin folder on storage: the built-in style table with red key faces.
        File skin = new File(ResourceStrings.strings[8] + ResourceStrings.strings[11] + "red");
        skin.mkdirs();
        String styles = new String(AssetUtil.readAsset(ime, "skin/skin_styles.sty"), StandardCharsets.UTF_8)
                .replace("[STY1]\nnormal=keys,1\npressed=keys,2", "[STY1]\nfill=FFC62828");
        AssetUtil.writeFile(new File(skin, "skin_styles.sty").getPath(), styles.getBytes(StandardCharsets.UTF_8));
        // A file that is not a folder sits beside the skin, and the check that position 1 is red
        // runs with it present.
        AssetUtil.writeFile(new File(skin.getParentFile(), "readme.txt").getPath(), "not a skin".getBytes(StandardCharsets.UTF_8));

        CandidateBarTest.tapButton(ime, 13);
        Intent open = shadowOf(ime).getNextStartedActivity();
        ImeThemeActivity screen = Robolectric.buildActivity(ImeThemeActivity.class, open).setup().get();
        ListView skins = list(screen);
        assertEquals("red", skins.getItemAtPosition(1));
        skins.performItemClick(null, 1, 1);
        assertTrue(screen.isFinishing());
        Rect q = SymbolPanelTest.key(ime.mainView.currentMap, "q");
        // Three pixels in from the corner lies on the key face, away from its edge.
        assertEquals(0xFFC62828, StartHost.draw(ime.mainView).getPixel(q.left + 3, q.top + 3));
    }

    @Test
    public void aSkinsMenuKeyOnTheKeyboardOpensTheMenuOfTheBarsMenuButton() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        CandidateBarTest.compose(ime);
        // A skin of the skin folder whose keyboard has the menu key (function key 73) in place of 符.
        File skin = new File(ResourceStrings.strings[8] + ResourceStrings.strings[11] + "menu");
        skin.mkdirs();
        String keys = new String(AssetUtil.readAsset(ime, "skin/default.cfg"), StandardCharsets.UTF_8)
                .replace("code=983041\nrect=192,202,224,256\ntext=符", "code=983113\nrect=192,202,224,256\ntext=菜单");
        AssetUtil.writeFile(new File(skin, "default.cfg").getPath(), keys.getBytes(StandardCharsets.UTF_8));
        CandidateBarTest.tapButton(ime, 13);
        ImeThemeActivity screen = Robolectric.buildActivity(ImeThemeActivity.class, shadowOf(ime).getNextStartedActivity()).setup().get();
        list(screen).performItemClick(null, 1, 1);

        // Space first commits the pinyin that compose left, so the menu key is pressed with
        // nothing composed.
        StartHost.type(ime, "空格", "菜单"); // the menu opens while no pinyin is composed
        assertTrue(ImeState.keymapPopup.isShowing());
        assertEquals(4, ImeState.keymapPopup.getType());
    }

    @Test
    public void aGalleryPictureCroppedOnTheSkinScreenBecomesTheKeyboardsTheme() throws Exception {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        StartHost.enableAsDefault();
        Robolectric.buildActivity(ImeMainConfigActivity.class).setup();
        // Here the skin screen is opened from its settings entry instead of the bar button, after
        // the main settings screen is set up.
        Intent open = ImeUpdateActivityTest.clickSetting((byte) 2, "SKTHEME");
        ImeThemeActivity screen = Robolectric.buildActivity(ImeThemeActivity.class, open).setup().get();
        ListView items = list(screen);
        // The last list item leads to the crop screen, which is started for a result.
        items.performItemClick(null, items.getCount() - 1, 0);

        // The crop screen opens the gallery, which hands back a dark blue picture.
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        ImeCropImageActivity cropper = Robolectric.buildActivity(ImeCropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picture = File.createTempFile("picture", ".png");
        Bitmap blue = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(0xFF1E3A8A);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer is handed to the crop screen by hand, as Robolectric does not
        // deliver results between activities built apart; the data Uri points at the PNG just
        // written.
        shadowOf(cropper).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        cropper.findViewById(R.id.save).performClick();
        // the crop is saved on a thread of its own, which then has the screen finish
        for (long end = System.currentTimeMillis() + 5000; !cropper.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The keys are drawn over the picture; the words on the bar in the theme's light text.
        Rect n = SymbolPanelTest.key(ime.mainView.currentMap, "n");
        SymbolPanelTest.touch(ime.mainView, n.centerX(), n.centerY());
        Bitmap shot = StartHost.draw(ime.mainView);
        int face = shot.getPixel(n.left + 3, n.top + 3);
        // Blue exceeding red by more than 60 shows the dark blue picture through the key face.
        assertTrue(Color.blue(face) - Color.red(face) > 60);
        // Half of the q key's top is a row inside the bar above the keys.
        int barY = SymbolPanelTest.key(ime.mainView.currentMap, "q").top / 2;
        int bar = shot.getPixel(1, barY);
        assertTrue(Color.blue(bar) - Color.red(bar) > 60);
        boolean lightText = false;
        for (int x = 0; x < shot.getWidth(); x++) {
            // A pixel with both red and blue above 0xE0 counts as the light text.
            lightText |= Color.red(shot.getPixel(x, barY)) > 0xE0 && Color.blue(shot.getPixel(x, barY)) > 0xE0;
        }
        assertTrue(lightText);
    }

    @Test
    public void thePictureThemesKeyHintShowsItsLetterFilled() throws Exception {
        // The picture that the crop screen saved makes the skin a theme of it from the next start on.
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        // The picture is written to the path found through the same name lookup, before the
        // keyboard is built again.
        File crop = new File(ResourceStrings.resolveName(ResourceStrings.strings[29], true));
        crop.getParentFile().mkdirs();
        Bitmap blue = Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888);
        blue.eraseColor(0xFF1E3A8A);
        try (FileOutputStream out = new FileOutputStream(crop)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The service is built a second time so the start that follows sees the picture on disk.
        ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        Rect m = SymbolPanelTest.key(ime.mainView.currentMap, "m");
        long t = SystemClock.uptimeMillis();
        // Only the down event is sent, so the key stays held and its hint view is showing when
        // drawn.
        ime.mainView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, m.centerX(), m.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap hint = StartHost.draw(ime.keyHandler.hintView);
        // The letter, in the theme's white, has stems wider than an outline's one pixel.
        boolean filled = false;
        for (int y = 0; y < hint.getHeight(); y++) {
            // x + 1 stays inside the width, as each pixel is paired with its right neighbour; two
            // white neighbours mean a stem at least two pixels wide.
            for (int x = 0; x + 1 < hint.getWidth(); x++) {
                filled |= hint.getPixel(x, y) == Color.WHITE && hint.getPixel(x + 1, y) == Color.WHITE;
            }
        }
        assertTrue(filled);
    }
}
