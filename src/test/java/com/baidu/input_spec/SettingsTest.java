/*
 * Drives the settings screens as a user would and checks that each change reaches the keyboard
 * service the next time input starts. Each test opens the launcher through open, which first marks
 * the input method as enabled and default, and follows a row's intent to a sub-screen. It then
 * changes a value with tap, which clicks the row in the list adapter, or with slideUp, which sends
 * real touch events to the row's seek bar. It then builds an ImeService, starts input through
 * StartHost, and checks key rects, candidates, stored prefs or system services.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.baidu.BitmapLoader;
import com.baidu.input.pub.ImeState;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/** A value changed on a settings screen changes what the keyboard does the next time it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Opening the launcher can set off its network check, so after each test this rule lets those
     * requests finish and stops the server. Nothing they post then reaches the next test.
     */
    @Rule
    public final ServerHost serverHost = new ServerHost();

    /** Opens the launcher and from it the settings screen of the entry key. */
    static PreferenceActivity open(String key) {
        // This runs before the launcher is built, so the launcher reads the input method as
        // already enabled and default when it is set up.
        StartHost.enableAsDefault();
        ImeMainConfigActivity main = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        // The sub-screen is built from the intent that the launcher row's click started, so it
        // gets whatever extras that row puts on its intent.
        return Robolectric.buildActivity(ImeSubConfigActivity.class, tap(main, key)).setup().get();
    }

    /** A tap on the entry's row; returns the screen that it starts, if any. */
    static Intent tap(PreferenceActivity screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        // onItemClick takes a position in the list, not a preference, so the loop looks for the
        // adapter slot that holds the same object that findPreference returns.
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (root.getRootAdapter().getItem(i) == root.findPreference(key)) {
                // A click with no view and id 0 still goes through the screen's own click
                // handling, which runs the preference's click just as a finger on that row would.
                root.onItemClick(screen.getListView(), null, i, 0);
            }
        }
        // getNextStartedActivity takes the intent off the shadow's queue, so a later tap on the
        // same screen returns only what that tap started. It returns null when the tap started
        // nothing, as with a check box.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Drags the entry's seek bar to its high end. */
    static void slideUp(PreferenceActivity screen, String key) {
        Preference pref = screen.getPreferenceScreen().findPreference(key);
        // The row is inflated outside any window and laid out by hand at 300 px wide. The seek bar
        // needs a real width so that the touch x can map to a progress.
        View view = pref.getView(null, screen.getListView());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, 300, view.getMeasuredHeight());
        // The seek bar is reached by position: it is the second child of the row's second child.
        SeekBar bar = (SeekBar) ((ViewGroup) ((ViewGroup) view).getChildAt(1)).getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // The touch stays at mid-height so it lands inside the bar. The down at the centre, then
        // the move and up at width - 1, drag the thumb to the last pixel, which gives the bar's
        // top progress.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
    }

    @Test
    public void keySoundAndVibrationSetOnTheSoftKeyboardScreenPlayOnAKeyPress() {
        // Both sliders are saved before the service is created, so the service's first start of
        // input already sees them.
        PreferenceActivity screen = open("virtual");
        slideUp(screen, "KEYWAV");
        slideUp(screen, "VIBRATE");

        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        // The anonymous AudioManager can only capture effectively final locals, so a one-element
        // array lets it hand back the volume passed to playSoundEffect.
        final float[] volume = {0};
        // Both methods are overridden, so no sound effects are loaded and the last requested
        // volume is simply kept in volume[0].
        AudioManager audio = new AudioManager(ime) {
            @Override
            public void loadSoundEffects() {
            }

            @Override
            public void playSoundEffect(int effect, float v) {
                volume[0] = v;
            }
        };
        ((ShadowContextImpl) Shadow.extract(ime.getBaseContext())).setSystemService(Context.AUDIO_SERVICE, audio);
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        StartHost.type(ime, "q");
        // the high end: 9 steps of 0.05 volume and of 10 ms
        assertEquals(0.45f, volume[0], 0.001f);
        // The vibrator shadow keeps the duration of the last vibrate call.
        assertEquals(90, shadowOf((Vibrator) ime.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void theKeyboardHeightSetOnTheSoftKeyboardScreenIsTheKeyboardsHeightOnTheNextField() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // the heights of the presets, the one in use being the keyboard's
        int[] heights = BitmapLoader.getHeights(9);
        // binarySearch gives the index of the keyboard's current height among the presets. This
        // only holds if the heights are sorted in ascending order and the current height equals a
        // preset exactly; otherwise it returns a negative insertion point.
        int inUse = Arrays.binarySearch(heights, ime.mainView.currentMap.keymapConfig.keyboardRect.height());
        PreferenceActivity screen = open("virtual");
        Preference pref = screen.getPreferenceScreen().findPreference("SOFTH");
        View view = pref.getView(null, screen.getListView());
        // The SOFTH slider shows the preset in use as its progress, so the progress and the preset
        // index share one range, 0 to 8.
        assertEquals(inUse, ((SeekBar) ((ViewGroup) ((ViewGroup) view).getChildAt(1)).getChildAt(1)).getProgress());
        StartHost.type(ime, "符"); // the symbol panel, at the height in use
        // The symbol panel is opened and closed at the old height first, so its keymap already
        // exists. The check at the end shows that it is rebuilt at the new height.
        Rect back = SymbolPanelTest.key(ime.candidateView.getCurrentKeyMap(), "返回");
        SymbolPanelTest.touch(ime.candidateView, back.centerX(), back.centerY());
        // Sliding to the top picks the last of the 9 presets, heights[8].
        slideUp(screen, "SOFTH");
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // Both height checks allow 1 px either way.
        assertEquals(heights[8], ime.mainView.currentMap.keymapConfig.keyboardRect.height(), 1);
        StartHost.type(ime, "符");
        assertEquals(heights[8], ime.candidateView.getCurrentKeyMap().keymapConfig.keyboardRect.height(), 1);
    }

    @Test
    public void aHeightChosenInOneOrientationLeavesTheOthers() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        int portrait = ime.mainView.currentMap.keymapConfig.keyboardRect.height();
        // setQualifiers only changes the configuration. The service learns of it through
        // onConfigurationChanged, as it would on a rotation.
        RuntimeEnvironment.setQualifiers("+land");
        ime.onConfigurationChanged(ime.getResources().getConfiguration());
        slideUp(open("virtual"), "SOFTH");
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        assertEquals(8, ImeState.prefs.getInt(31));
        RuntimeEnvironment.setQualifiers("+port");
        ime.onConfigurationChanged(ime.getResources().getConfiguration());
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // Back in portrait, the keyboard has the height it had before the landscape change, so the
        // height chosen in landscape did not overwrite the portrait one.
        assertEquals(portrait, ime.mainView.currentMap.keymapConfig.keyboardRect.height());
    }

    @Test
    @Config(qualifiers = "keyshidden-qwerty")
    public void aHardwareKeyboardTurnedOnTakesTheCandidateSizeOfItsScreen() {
        // The keyshidden-qwerty qualifiers describe a device that has a qwerty hardware keyboard
        // with its keys hidden.
        PreferenceActivity screen = open("hard_keyboard");
        // HASHARD is a toggle, so the intent returned by tap is not used.
        tap(screen, "HASHARD");
        slideUp(screen, "CANDSIZE");

        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        assertEquals(2, ImeState.uiMode);
        // textSize is a private short in the renderer, so it is read by reflection. It must equal
        // 28 times the vertical density, truncated to an int.
        short size = ReflectionHelpers.getField(ime.candidateBarView.renderer, "textSize");
        assertEquals((int) (28 * ImeState.densityY), size);
    }

    @Test
    public void doublePinyinTurnedOnTypesTwoKeysASyllable() {
        // Only the stored value matters here, so the intent returned by tap is ignored.
        tap(open("general_setting"), "shuangpin");
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // zh is v and ong s, g and uo o
        StartHost.type(ime, "v", "s", "g", "o");
        // The four keys spell the two syllables zhong and guo, and the first candidate holds both
        // characters.
        assertEquals("中国", ime.candidateBarView.renderer.candidates[0].value);
        // The key labelled 空格 commits the first candidate to the field.
        StartHost.type(ime, "空格");
        assertEquals("中国", field.getText().toString());
    }

    /** A tap on the square of the narrowed keyboard's control. */
    private static void touchControl(ImeService ime, int square) {
        Rect zone = ime.mainView.hoverRects[square];
        // The zone's x centre is used as it is, while its y centre is subtracted from
        // ImeState.keymapHeight; hoverRects hold y counted up from the keymap's bottom.
        StartHost.touch(ime, zone.centerX(), ImeState.keymapHeight - (zone.top + zone.bottom) / 2);
    }

    @Test
    public void theNarrowedKeyboardTurnedOnShrinksAndMovesFromItsControlUntilTurnedOff() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // With NARROW off, the first key starts at the left edge.
        assertEquals(0, KeyboardOptionsTest.key(ime, "q").rect.left);
        PreferenceActivity screen = open("virtual");
        tap(screen, "NARROW");
        // The setting is picked up on the next start of input, so input is started again after the
        // tap.
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        int left = KeyboardOptionsTest.key(ime, "q").rect.left;
        assertTrue(left > 0);
        // no label runs over the edges of its narrowed key
        Rect key = KeyboardOptionsTest.key(ime, "9键").rect;
        // ink is the fill colour of the keymap's text style. A 2 px wide strip over each side edge
        // of the 9键 key is searched for that colour, and a total of 0 means the label stays inside
        // the key.
        int ink = BitmapLoader.skinTable.getEntry(ime.mainView.currentMap.keymapConfig.textStyleKey).normalFillColor;
        Bitmap shot = StartHost.draw(ime.mainView);
        assertEquals(0, KeyboardOptionsTest.pixels(shot, new Rect(key.left - 1, key.top, key.left + 1, key.bottom), ink)
                + KeyboardOptionsTest.pixels(shot, new Rect(key.right - 1, key.top, key.right + 1, key.bottom), ink));
        // the third square narrows the keys, the first moves them to the other side
        touchControl(ime, 2);
        // Touching the third square stores 75 in pref 68 at once, and the keys redraw further
        // right.
        assertEquals(75, ImeState.prefs.getInt(68));
        assertTrue(KeyboardOptionsTest.key(ime, "q").rect.left > left);
        touchControl(ime, 0);
        // The first square docks the keys at the left, so q is back at 0 and p ends before the
        // view's right edge.
        assertEquals(0, KeyboardOptionsTest.key(ime, "q").rect.left);
        assertTrue(KeyboardOptionsTest.key(ime, "p").rect.right < ime.mainView.getWidth());
        // Keys in the narrowed layout still take taps and reach the field.
        StartHost.type(ime, "n", "i");
        assertEquals("ni", field.getText().toString());

        // A second tap on the same row turns the setting off, and the next start spreads the keys
        // across the full width again.
        tap(screen, "NARROW");
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        assertEquals(ime.mainView.getWidth(), KeyboardOptionsTest.key(ime, "p").rect.right);
    }

    @Test
    public void restoringTheDefaultSettingsUndoesAChange() {
        // Two screens and a touch on the control change three stored values, all of which the
        // restore must undo.
        tap(open("virtual"), "NARROW");
        tap(open("general_setting"), "shuangpin");
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        touchControl(ime, 2);
        assertEquals(75, ImeState.prefs.getInt(68));

        // The restore row's intent starts ImeUpdateActivity, and building the activity with that
        // intent runs the restore during create.
        Intent restore = tap(open("advanced_setting"), "default_setting");
        Robolectric.buildActivity(ImeUpdateActivity.class, restore).create();
        assertEquals(79, ImeState.prefs.getInt(68));
        StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        StartHost.type(ime, "n", "i");
        // With shuangpin back off, n and i spell the full syllable ni, and the first candidate is
        // 你.
        assertEquals("你", ime.candidateBarView.renderer.candidates[0].value);
    }

    @Test
    public void helpOpensTheGuideAndAppRecommendationsTheAppMarket() {
        PreferenceActivity help = open("help");
        // The help row names the guide activity's class, while the recommendation row's intent
        // only carries the app market category.
        assertEquals(ImeGuiderActivity.class.getName(), tap(help, "HELP").getComponent().getClassName());
        assertTrue(tap(help, "APP_RECOMMAND").hasCategory(Intent.CATEGORY_APP_MARKET));
    }
}
