package com.baidu.input_spec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;
import android.text.InputType;
import android.inputmethodservice.InputMethodService;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.baidu.KeyInfo2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.Collections;

/**
 * The host's part of a start under Robolectric: Android starts the keyboard service on a plain text
 * field and opens the launcher with the input method enabled and default; each prints what it shows.
 * Run by the README's start command (its name ends in no Test, so `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
    /**
     * Shows the input view in a window, as the input method's window does, and starts input on a
     * field of that input type, handing the service the field's connection as Android does when
     * the field takes focus; returns the field.
     */
    static EditText startInput(ImeService ime, int inputType) {
        return startInput(ime, inputType, EditorInfo.IME_NULL);
    }

    static EditText startInput(ImeService ime, int inputType, int imeOptions) {
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ime.onCreateInputView());
        EditText field = new EditText(ime);
        field.setInputType(inputType);
        field.setImeOptions(imeOptions);
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        ime.onStartInputView(info, false);
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    /** A tap at (x, y) of the keyboard view. */
    static void touch(ImeService ime, int x, int y) {
        long t = SystemClock.uptimeMillis();
        ime.mainView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ime.mainView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the keys of the keyboard labelled with each of the labels, in turn. */
    static void type(ImeService ime, String... labels) {
        for (String label : labels) {
            for (KeyInfo2 key : ime.mainView.currentMap.keys) {
                if (key != null && label.equals(key.label)) {
                    touch(ime, key.rect.centerX(), key.rect.centerY());
                }
            }
        }
    }

    /** Taps candidate i of the bar, once the window has drawn the bar (it can't be touched before). */
    static void tapCandidate(ImeService ime, int i) {
        draw(ime.mainView);
        int[] bounds = ReflectionHelpers.getField(ime.candidateBarView.renderer, "layoutBounds");
        Rect strip = ReflectionHelpers.getField(ime.candidateBarView.renderer, "candRect");
        touch(ime, strip.left + (bounds[5 * i] + bounds[5 * i + 1]) / 2, strip.centerY());
    }

    static Bitmap draw(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** Tells the system that this input method is enabled and the default one. */
    static void enableAsDefault() {
        Context ctx = RuntimeEnvironment.getApplication();
        InputMethodInfo info = new InputMethodInfo(ctx.getPackageName(), ImeService.class.getName(), "ime", null);
        shadowOf((InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Collections.singletonList(info));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                ctx.getPackageName() + "/.ImeService");
    }

    @Test
    public void start() throws Exception {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        startInput(ime, InputType.TYPE_CLASS_TEXT);
        Bitmap shot = draw(ime.mainView);
        try (FileOutputStream out = new FileOutputStream("target/keyboard.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Keyboard view " + ime.mainView.getClass().getSimpleName() + ", " + shot.getWidth()
                + "x" + shot.getHeight() + " (drawn to target/keyboard.png), keymap " + ime.mainView.currentMap.type + ":");
        StringBuilder row = new StringBuilder();
        int top = -1;
        for (int i = 1; i < ime.mainView.currentMap.keys.length; i++) {
            KeyInfo2 key = ime.mainView.currentMap.keys[i];
            if (key.rect.top != top && row.length() > 0) {
                System.out.println(row);
                row.setLength(0);
            }
            top = key.rect.top;
            row.append(" [").append(key.label).append(']');
        }
        System.out.println(row);

        enableAsDefault();
        ImeMainConfigActivity main = Robolectric.buildActivity(ImeMainConfigActivity.class).setup().get();
        System.out.println("Launcher " + main.getClass().getSimpleName() + ": " + main.getTitle());
        print(main.getPreferenceScreen(), "  ");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            System.out.println(indent + pref.getTitle() + (pref.getSummary() != null ? " - " + pref.getSummary() : ""));
            if (pref instanceof PreferenceGroup && !(pref instanceof android.preference.PreferenceScreen)) {
                print((PreferenceGroup) pref, indent + "  ");
            }
        }
    }
}
