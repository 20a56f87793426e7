package com.baidu.input_spec;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.baidu.BitmapLoader;
import com.baidu.input.ime.CandidateManager;
import com.baidu.input.ime.CommonWordStore;
import com.baidu.input.ime.EmojiPanel;
import com.baidu.input.ime.HintView;
import com.baidu.input.ime.ImeConfig;
import com.baidu.input.ime.ImeKeyHandler;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.KeyState2;
import com.baidu.input.ime.WordFrequencyTable;
import com.baidu.input.ime.cand.CandidateRenderer;
import com.baidu.input.ime.cand.CandidateView;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.ime.keymap.MoreCandidateWordView;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.EventReceiver;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.io.FileWriter;
import java.io.IOException;

// The input method service: builds the shared state, the key handler and the views, and feeds them the editor's events.
public final class ImeService extends InputMethodService implements Runnable {
    public static CandidateManager candidateManager;
    // Log of typed text and editing keys, kept while pref 1813 is on.
    public static InputLog inputLog;

    public ImeConfig imeConfig;
    public KeyState2 keyboardState;
    public ImeKeyHandler keyHandler;
    public SoftKeyboardView mainView;
    public MoreCandidateWordView candidateView;
    public CandidateView candidateBarView;
    public int imeOptions;
    public int inputType;

    private Handler handler;
    private EventReceiver mmReceiver;

    // Appends to the input log file (baseDir + fileNames[55]): "T<tab>text" for committed text,
    // "K<tab>code<tab>caret<tab>extra" for an editing key (8 delete, 9 tab, 10 enter).
    public static final class InputLog {
        public void append(String text) {
            write("T\t" + text);
        }

        public void logKey(int code, int pos, int extra) {
            write("K\t" + code + "\t" + pos + "\t" + extra);
        }

        private static void write(String line) {
            try (FileWriter out = new FileWriter(ImeState.baseDir + ResourceStrings.fileNames[55], true)) {
                out.write(line + "\n");
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImeState.imeService = this;
        ResourceStrings.load(this, true);
        // The common words that function keys 9 and 71 list on the panel.
        CommonWordStore.loadWords(this);
        DeviceUtil.initDirectories(this);
        inputLog = new InputLog();
        ImeState.wordFrequencyTable = new WordFrequencyTable();
        DeviceUtil.applyDisplayConfig(getResources());
        DeviceUtil.loadAppVersion(this);
        ImeState.initEngine(this);
        DeviceUtil.detectPlatform(this);
        ImeSettings.apply(this, true);
        BitmapLoader.setContext(this);
        BitmapLoader.install(this);
        loadSkin();
        handler = new Handler();

        imeConfig = new ImeConfig();
        keyboardState = new KeyState2();
        // The keyboard chosen first (input chooser, setup guide) is the one to start with.
        keyboardState.selectKeyType(keyboardState.readStateSlots()[0]);
        candidateManager = new CandidateManager(this);
        keyHandler = new ImeKeyHandler(this);
        ImeState.emojiPanel = new EmojiPanel(this);
        candidateBarView = new CandidateView(this);
        CandidateRenderer.attach(this);
        mainView = new SoftKeyboardView(this);
        ImeState.keyboardView = mainView;
        candidateView = new MoreCandidateWordView(this);
        ImeState.keymapPopup = new KeymapPopupView(this);
        keyHandler.hintView = new HintView(this);
    }

    @Override
    public View onCreateInputView() {
        detach(mainView);
        return mainView;
    }

    @Override
    public View onCreateCandidatesView() {
        detach(candidateBarView);
        return candidateBarView;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        inputType = attribute.inputType;
        imeOptions = attribute.imeOptions;
        ImeState.eventText = attribute.packageName;
        byte layoutMode = ImeState.layoutMode;
        ImeSettings.apply(this, true);
        // The narrowed keyboard turned on or off, or a height chosen (SOFTH, in prefs 30/31 since
        // ImeSettings.apply), on the settings screen: the skin lays the keys out again.
        if (ImeState.layoutMode != layoutMode
                || BitmapLoader.heightIndex != ImeState.prefs.getInt(ImeState.isPortrait ? 30 : 31)) {
            reloadSkin(false);
        }
        // A hardware keyboard that is open switches to uiMode 2, where the candidates view replaces the soft keyboard.
        DeviceUtil.applyDisplayConfig(getResources());
        ImeState.uiMode = ImeState.hardKeyboardShown ? (byte) 2 : (byte) 1;
        keyHandler.inputConnection = getCurrentInputConnection();
        keyHandler.clearComposition();
        keyHandler.applyInputMode(inputType);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        imeConfig.candidateEnabled = ImeState.isShowCandidateBar;
        imeConfig.suggestEnabled = ImeSettings.showHint;
        imeConfig.barEnabled = ImeSettings.barEnabled;
        imeConfig.mode = ImeSettings.keyboardMode;
        imeConfig.inputBarMode = ImeState.uiMode == 1 ? ImeSettings.inlineEditMode1 : ImeSettings.inlineEditMode2;
        if (imeConfig.inputBarMode) {
            keyHandler.createInputBar();
        } else {
            keyHandler.destroyInputBar();
        }
        keyHandler.resetKeys();
        mainView.loadSoftMap(true);
        keyHandler.hintView.init();
        keyHandler.updateStatusIcon();
        keyHandler.refreshCandidateView();
        // Back on a field with a media page's result waiting (EventReceiver): the keyboard's next
        // frame puts it in (ImeKeyHandler.tickTimer).
        ImeState.hasPendingDialog = ImeState.hasPendingResult;
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        keyHandler.dismissHint();
        keyHandler.dismissPopups();
        keyHandler.destroyPanels();
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onFinishInput() {
        keyHandler.cancelPendingInput();
        keyHandler.clearComposition();
        save2Core(false);
        ImeState.prefs.save(false);
        super.onFinishInput();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        keyHandler.destroyPanels();
        reloadSkin(false);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(this);
        keyHandler.destroyPanels();
        keyHandler.destroyInputBar();
        if (mmReceiver != null) {
            unregisterReceiver(mmReceiver);
            mmReceiver = null;
        }
        save2Core(true);
        ImeState.prefs.save(true);
        ImeState.imeService = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0 && isInputViewShown()) {
                    keyHandler.handleCloseKey();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (keyHandler.handleDpadKey(keyCode)) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DEL:
                if (ImeState.uiMode == 2) {
                    keyHandler.handleDeleteKey();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SYM:
            case KeyEvent.KEYCODE_SPACE:
                // The symbol list (function key 1; while it moves the cursor, the key closes it), and
                // space (function key 38), which commits the word that the bar shows.
                if (ImeState.uiMode == 2) {
                    keyHandler.currentKey.code = keyCode == KeyEvent.KEYCODE_SYM ? 983041 : 983078;
                    keyHandler.update();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                if (ImeState.uiMode == 2 && ImeState.featureFlags[4]) {
                    keyHandler.handleEnterKey();
                    return true;
                }
                break;
            default:
                // In uiMode 2 a printable key goes through the key handler like a soft key.
                int c = event.getUnicodeChar();
                if (ImeState.uiMode == 2 && c > 32 && c < 127) {
                    keyHandler.currentKey.code = c;
                    keyHandler.update();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void hideSoft() {
        requestHideSelf(0);
    }

    // Shows or hides the candidates view; in uiMode 1 the keyboard view draws the candidates itself.
    public void changeCandState(boolean show) {
        if (ImeState.uiMode == 2) {
            setCandidatesViewShown(show);
        }
    }

    // In uiMode 2 shift lives only in the key state and the status icon.
    public void handleShiftStat() {
        keyboardState.setShiftState((byte) 0);
        keyHandler.updateStatusIcon();
    }

    // The D-pad goes to the candidates view's list while the list moves the cursor (function keys
    // 1 and 7 with a hardware keyboard), to the bar again after (function key 4).
    public void switchCandHandler() {
        candidateBarView.dpadToList = ImeState.isCursorMoving;
    }

    private static void loadSkin() {
        new BitmapLoader().load((byte) 0, ResourceStrings.resolveName(ResourceStrings.skinName,
                !ImeState.isSkinApplied), true);
    }

    // Reads the skin again and rebuilds every keyboard map (after a size or skin change), then reloads the current one.
    public void reloadSkin(boolean show) {
        DeviceUtil.applyDisplayConfig(getResources());
        loadSkin();
        for (byte i = 0; i < 16; i++) {
            mainView.closeKeyMap(i);
        }
        mainView.loadSoftMap(show);
        mainView.requestLayout();
        keyHandler.hintView.init();
        // the panels' keys too, read again when a panel next opens
        candidateView.cleanSkins();
        candidateView.resetSize();
    }

    // A height preset was chosen (and stored, prefs 30/31): the settings' SOFTH shows it, the keyboard takes it.
    public void onKeyboardHeightChanged(int presetIndex) {
        getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit().putInt("SOFTH", presetIndex).commit();
        reloadSkin(true);
    }

    // Settings changed: read them again and reload the keyboard.
    public void resetSysState() {
        ImeSettings.apply(this, true);
        keyboardState.applyState(keyHandler);
        reloadSkin(true);
    }

    // Hands the words learned since the last flush to the engine and saves the typing frequency table;
    // force flushes any amount.
    public void save2Core(boolean force) {
        if (candidateManager != null && ImeState.engine != null) {
            candidateManager.flushPending(force);
        }
        if (ImeState.wordFrequencyTable != null) {
            ImeState.wordFrequencyTable.saveIfDirty(force);
        }
    }

    // Listens for the result the multimedia screen broadcasts.
    public void registerMmRec() {
        if (mmReceiver == null) {
            mmReceiver = new EventReceiver(this);
            registerReceiver(mmReceiver, new IntentFilter("com.baidu.input.mm"));
        }
    }

    // delay in ms; -1 cancels. See run().
    public void startRunner(int delay) {
        handler.removeCallbacks(this);
        if (delay >= 0) {
            handler.postDelayed(this, delay);
        }
    }

    // Applies a keyboard reload or a popup request of the key handler; with neither, the multi-tap wait is over.
    @Override
    public void run() {
        boolean acted = false;
        if (imeConfig.needsUpdate) {
            imeConfig.needsUpdate = false;
            mainView.loadSoftMap(true);
            mainView.requestLayout();
            mainView.update();
            acted = true;
        }
        switch (imeConfig.popupFlags) {
            case 1:
                imeConfig.popupFlags = 0;
                candidateView.setKeymapType(keyHandler.pendingLabel);
                candidateView.show(mainView);
                acted = true;
                break;
            case 2:
                keyHandler.dismissPopups();
                acted = true;
                break;
            default:
                break;
        }
        if (!acted) {
            keyHandler.cancelPendingInput();
        }
    }
}
