/*
 * Builds the body of a settings dialog with one seek bar that sets key sound volume (type 25),
 * vibration strength (type 26) or candidate text size (type 27). init picks the mode and loads the
 * stored value. Moving the bar previews the value with a key click, a vibration or a resized
 * sample word, and the dialog's positive button saves it. Types 25 and 26 keep their level in the
 * app's default shared preferences under KEYWAV or VIBRATE. Type 27 uses ImeState.prefs entries
 * 26, 27 and 28 together with the default-size check box.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.ImeState;

public final class MenuDialogLayout extends LinearLayout implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Text sizes for the four bar positions in type 27; the bar's max is the length minus one, so
     * progress 2 gives 26.
     */
    public static final int[] sizeSteps = {22, 24, 26, 27};
    private CheckBox defaultSizeCheck;
    private TextView bigLabel;
    private TextView previewText;
    private TextView showWordText;
    private TextView smallLabel;
    private SeekBar seekBar;
    /**
     * Size last applied to the sample word, taken from either the skin size or sizeSteps.
     */
    private int textSize;
    private int type;

    public MenuDialogLayout(Context context) {
        super(context);
        LayoutInflater factory = (LayoutInflater) context.getSystemService("layout_inflater");
        View root = factory.inflate(com.baidu.input_spec.R.layout.gear_adjustment, null);

        previewText = (TextView) root.findViewById(com.baidu.input_spec.R.id.preview);
        showWordText = (TextView) root.findViewById(com.baidu.input_spec.R.id.show_word);
        defaultSizeCheck = (CheckBox) root.findViewById(com.baidu.input_spec.R.id.default_size);
        seekBar = (SeekBar) root.findViewById(com.baidu.input_spec.R.id.candsize_seekbar);
        smallLabel = (TextView) root.findViewById(com.baidu.input_spec.R.id.small);
        bigLabel = (TextView) root.findViewById(com.baidu.input_spec.R.id.big);

        defaultSizeCheck.setOnCheckedChangeListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(root);
    }

    public final void init(byte type) {
        this.type = type;
        String[] speedMark = getResources().getStringArray(com.baidu.input_spec.R.array.MARKS);
        switch (this.type) {
            case 25:
            case 26:
                previewText.setVisibility(View.GONE);
                showWordText.setVisibility(View.GONE);
                defaultSizeCheck.setVisibility(View.GONE);

                // The file is the package name plus "_preferences", the same file that onClick
                // writes.
                SharedPreferences pref = this.getContext().getSharedPreferences(this.getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                String key = this.type == 26 ? "VIBRATE" : "KEYWAV";
                int value = 0;
                if (pref != null) {
                    value = pref.getInt(key, 0);
                }
                // Levels run from 0 to 9, and a missing key reads as 0.
                seekBar.setMax(9);
                seekBar.setProgress(value);
                smallLabel.setText(speedMark[6]);
                bigLabel.setText(speedMark[7]);
                break;
            case 27:
                showWordText.setVisibility(View.VISIBLE);
                defaultSizeCheck.setVisibility(View.VISIBLE);

                boolean bUseSkinTextSize = ImeState.prefs.getBoolean(26);
                // The listener is off while the box takes the stored state, so onCheckedChanged
                // does not write the bar's progress over pref 27 before it is read below.
                defaultSizeCheck.setOnCheckedChangeListener(null);
                defaultSizeCheck.setChecked(bUseSkinTextSize);
                defaultSizeCheck.setOnCheckedChangeListener(this);
                // With the skin size in use, pref 28 is divided by densityScale, so 54 at a scale
                // of 2.0 gives 27; otherwise sizeSteps is indexed by the bar's current progress,
                // read before the stored progress is set below.
                textSize = (int) (bUseSkinTextSize ? ImeState.prefs.getInt(28) / ImeState.densityScale : sizeSteps[seekBar.getProgress()]);
                showWordText.setTextSize(textSize);
                byte prog = ImeState.prefs.getByte(27);
                seekBar.setMax(sizeSteps.length - 1);
                // A change of progress made here calls onProgressChanged, which recomputes
                // textSize for the new position.
                seekBar.setProgress(prog);
                smallLabel.setText(speedMark[8]);
                bigLabel.setText(speedMark[9]);
                break;
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton cb, boolean skinPref) {
        // Checking the box shows the skin size and stores the bar's position in pref 27;
        // unchecking shows sizeSteps at the current position and leaves pref 27 unchanged.
        textSize = (int) (skinPref ? ImeState.prefs.getInt(28) / ImeState.densityScale : sizeSteps[seekBar.getProgress()]);
        showWordText.setTextSize(textSize);
        if (skinPref) {
            ImeState.prefs.setInt(27, seekBar.getProgress());
        }
    }

    @Override
    public final void onClick(DialogInterface dlg, int pos) {
        switch (pos) {
            // Only the positive button saves anything.
            case DialogInterface.BUTTON_POSITIVE:
                switch (this.type) {
                    case 25:
                    case 26:
                        SharedPreferences pref =
                                this.getContext().getSharedPreferences(this.getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
                        if (pref != null) {
                            String key = this.type == 26 ? "VIBRATE" : "KEYWAV";
                            int value = this.seekBar.getProgress();
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt(key, value);
                            editor.commit();
                            if (this.type == 25) {
                                // The saved level is also copied into ImeSettings as a byte;
                                // levels 0 to 9 fit.
                                ImeSettings.keyWavVolume = (byte) value;
                            } else {
                                ImeSettings.vibrateLevel = (byte) value;
                            }
                        }
                        break;
                    case 27:
                        // Pref 26 records as 1 or 0 whether the skin text size is used, and pref
                        // 27 records the bar position.
                        ImeState.prefs.setInt(26, defaultSizeCheck.isChecked() ? 1 : 0);
                        ImeState.prefs.setInt(27, this.seekBar.getProgress());
                        break;
                }

                // After saving, the service state is reset unless the candidate bar is shown and
                // enabled; in that case only a sound change (type 25) reinitialises the main
                // view's media.
                if (ImeState.imeService != null) {
                    if (ImeState.isShowCandidateBar) {
                        if (!ImeState.imeService.imeConfig.candidateEnabled) {
                            ImeState.imeService.resetSysState();
                        } else if (this.type == 25 && ImeState.imeService.mainView != null) {
                            ImeState.imeService.mainView.initMedia();
                        }
                    } else {
                        ImeState.imeService.resetSysState();
                    }
                }
                break;
        }
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        switch (this.type) {
            case 25:
                // Position 0 and changes made by code play nothing; the volume is 0.05 per step,
                // so level 9 plays at 0.45.
                if (progress > 0 && fromUser) {
                    AudioManager am = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
                    am.loadSoundEffects();
                    am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.05f * progress);
                }
                break;
            case 26:
                if (progress > 0 && fromUser) {
                    Vibrator vibrator = (Vibrator) this.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrates for 10 ms per step, so level 9 gives 90 ms.
                    vibrator.vibrate(10 * progress);
                }
                break;
            case 27:
                // Computed as in init and onCheckedChanged, so while the box is checked, moving
                // the bar keeps the skin size.
                textSize = (int) (defaultSizeCheck.isChecked() ? ImeState.prefs.getInt(28) / ImeState.densityScale
                        : sizeSteps[seekBar.getProgress()]);
                showWordText.setTextSize(textSize);
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        // Releasing the bar at a position other than stored pref 27 unchecks the box and clears
        // pref 26, so a drag means a custom size; unchecking triggers onCheckedChanged, which
        // shows the sizeSteps value for the new position.
        if (this.type == 27 && defaultSizeCheck.isChecked() && ImeState.prefs.getByte(27) != bar.getProgress()) {
            defaultSizeCheck.setChecked(false);
            ImeState.prefs.setInt(26, 0);
        }
    }
}
