/*
 * Holds the input method's process-wide state as static fields: engine and handwriting handles,
 * screen and keyboard metrics, mode flags, and one pending result that EventReceiver delivers.
 * initEngine copies asset data, creates the EngineHandle and then sets up handwriting.
 * applyEngineConfig packs ImeSettings into engineConfig for engine.PlConfig and then reconfigures
 * handwriting. Pending results come in through setPendingResult and leave through takePendingText.
 * Core events reach coreListener only while preference 1814 is on.
 */
package com.baidu.input.pub;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;

import com.baidu.CloudConfig;
import com.baidu.InstallerDialog;
import com.baidu.SubConfig;
import com.baidu.input.HandWritingCore;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.keymap.SoftKeyboardView;
import com.baidu.input.ime.InputManager;
import com.baidu.input.ime.ThemeManager;
import com.baidu.input.ime.CoreListener;
import com.baidu.input.ime.EmojiPanel;
import com.baidu.input.ime.WordFrequencyTable;
import com.baidu.input.ime.editor.KeymapPopupView;
import com.baidu.input.multimedia.AudioPlayer;
import com.baidu.input.noti.NotificationHelper;
import com.baidu.input_spec.ImeService;
import com.baidu.util.ChiperEncrypt;

import java.io.File;
import java.io.UnsupportedEncodingException;

public final class ImeState
{
	public static boolean isShowCandidateBar = true;
	public static boolean isSkinDefault = false;
	public static String pendingApkPath;

	public static String platCode;
	public static int versionCode;

	public static boolean isComposing;

	public static String lastCompositionText;

	public static String clientParams;
	public static String lastCommitText;

	public static short displayWidth;
	public static short displayHeight;
	public static short keysLeft;
	public static short keysRight;

	public static InputManager inputManager;
	public static ImeService imeService;
	public static ThemeManager themeManager;
	public static KeymapPopupView keymapPopup;
	public static CoreListener coreListener;
	public static EmojiPanel emojiPanel;
	public static NotificationHelper notificationManager;
	public static WordFrequencyTable wordFrequencyTable;

	public static InstallerDialog installerDialog;

	public static SoftKeyboardView keyboardView;
	public static DataStore prefs;
	public static AudioPlayer audioPlayer;

	public static String appTitle;
	public static String versionName;

	public static HandWritingCore handWriting;

	/**
	 * Filled by initHandWriting: [0] is the core version and [1] to [3] are the three library
	 * versions.
	 */
	public static int[] hwVersions;

	/**
	 * Four rows of five values: the diagonal scales the first three rows by 0.5 and the fourth by
	 * 1, and all offsets are zero.
	 */
	public static final float[] scaleMatrix = {
		0.5f, 0, 0, 0, 0,
		0, 0.5f, 0, 0, 0,
		0, 0, 0.5f, 0, 0,
		0, 0, 0, 1.f, 0
	};

	public static final int[] paletteColors = {
		0xFF000000,
		0xFF07D5A5,
		0xFFA0431F,
		0xFF95B653,
		0xFFF1C618,
		0xFFFC4AA0,
		0xFF4EAB12,
		0xFF5AD6D6
	};

	public static boolean isPredicting;
	public static boolean isFirstLaunch;

	public static final String[] fullWidthPunctuation = {
			"，", "。", "！", "？", "@"
	};

	public static final String[] halfWidthPunctuation = {
			".", ",", "/", "*", "@"
	};

	public static final String[] urlSuffixes = {
			".com", ".cn", ".net", "/", "@", ".org", "-", "_", "&"
	};

	/**
	 * Set by setPendingResult when a url or picture path arrives, and cleared by takePendingText.
	 */
	public static boolean hasPendingResult;

	/**
	 * Holds "false" when a result arrives with only a picture path.
	 */
	private static String pendingUrl;
	public static String pendingVerifyCode;
	public static int pendingCount;
	public static boolean hasPendingDialog;
	public static String pendingMessage;
	private static String pendingPicPath;
	public static String pendingHint;
	/**
	 * The value 2 makes takePendingText return pendingPicPath instead of pendingUrl; resetPending
	 * sets it back to 1.
	 */
	public static byte pendingResultType;
	public static byte pendingResultMode;

	public static AudioPlayer videoPlayer;

	/**
	 * Holds null, not an empty string.
	 */
	public static final String emptyString = null;
	public static String packageName = null;

	public static long lastSyncTime;
	public static boolean hasStorageDir;

	public static CoreString titleString;
	public static byte titleStyle;
	public static CoreString hintString;
	public static byte hintStyle;
	public static CoreString[] candidateStrings;
	public static CoreString commitString;

	public static String baseDir;
	public static String logDir;

	public static boolean isEnabled;

	public static byte[] engineConfig;

	/**
	 * Created once by initEngine and kept by shutdownEngine; applyEngineConfig locks on it around
	 * PlConfig.
	 */
	public static EngineHandle engine;

	public static boolean isPlConfigActive;

	public static boolean isEngineReady;

	public static int[] keyCodeMap;

	public static boolean[] featureFlags;

	public static ChiperEncrypt cipher;

	public static short keymapHeight;
	public static short keyboardViewWidth;
	public static short barLeft;
	public static short barRight;

	public static float scaleFactor;
	public static short dpiCode;

	public static int screenWidth;

	public static byte paddingUnit;
	public static short hwTimeout;
	public static byte baseTextSize;
	public static byte boxInset;

	public static byte layoutMode;

	public static short keyboardViewHeight;
	public static boolean isLargeScreen;

	public static int keyboardHeight;
	public static int keyboardWidth;
	public static int paddingLeft, paddingTop, paddingRight;

	public static byte themeIndex;
	public static boolean showCandidates;
	public static boolean isPortrait;
	public static boolean hardKeyboardShown;
	public static byte keyboardType;

	public static float densityX, densityY;
	public static float densityScale;
	public static float densityRatio;

	public static byte smallOffset;
	public static short hwStrokeWidth;

	public static boolean isSymbolMode = false;
	public static boolean isEmojiMode = false;
	public static boolean isNumericMode = false;
	public static boolean isFullWidth = false;

	public static boolean isCapsLock = false;
	public static boolean isShowHints = true;

	public static byte[] dataBuffer;

	public static String shownResult;
	public static String lastHandwritingText;
	public static byte hwResultCode;

	public static boolean orientationChanged = false;
	public static int lastEventResult = 0;
	public static boolean isLoggedIn = false;
	public static boolean isDirty = false;
	public static int dirtyCount = 0;
	public static boolean isReloading = false;

	public static int[] coreVersionInfo;
	public static boolean isSaving;

	public static boolean[] keyStates;
	public static long lastEventTime;
	public static byte eventKind;
	public static String eventText;

	public static boolean isRecording;
	public static long recordStartTime;
	public static boolean isCancelled;
	public static boolean isLocked;

	public static String[] menuLabels;
	public static String[] menuIcons;
	public static int engineState;
	public static long engineStartTime;
	public static String pendingTip;
	public static String pendingCaption;
	public static AlertDialog pendingDialog;
	public static short sdkVersion;
	public static boolean hasTelephonyId;
	public static byte networkType;
	public static byte apnIndex;
	public static String proxyHost;
	public static int proxyPort;
	public static byte userLevel;
	public static boolean isVip;
	public static boolean isNetworkReady;
	public static long lastNetCheckTime;
	private static long lastTickTime = 0;
	public static Rect keyboardBounds;
	public static boolean isBoundsChanged;
	public static SubConfig skinManager;
	public static CloudConfig cloudConfig;
	public static byte uiMode;
	public static boolean candidateAreaShown;
	public static boolean isKeyboardShown;

	public static boolean isPopupShown;
	public static boolean isCursorMoving;
	public static boolean isSkinApplied;
	public static boolean isResultShown;
	public static int caretPosition;

	// Candidate bar layout, written by CandidateRenderer.layoutBar.
	public static byte alignMode;
	public static int sideMargin;
	public static boolean animEnabled;
	public static boolean showGramIcon;
	public static boolean composeMode;
	public static CoreString composingText;
	// Notice counters of the candidate bar: [0] the badge count, [3] the special button's bubble.
	public static int[] notiCounts;
	public static int keyboardTop;
	public static byte keyboardPos;
	public static byte candidateStyle;
	public static int symListIndex;
	public static boolean isDefaultLayout;
	public static boolean fullscreen;
	public static String customSkin;
	public static Rect densityRect;
	public static Rect pickedRect;
	public static boolean dialogShowing;
	public static boolean hasAssociation;
	public static boolean variantCodeMode;
	public static byte refreshMode;
	public static int lastKeyCode;
	public static boolean promptDisabled;
	public static String identity;

	/**
	 * Drops the event unless preference 1814 is on and a listener is attached. prefs must already
	 * exist, because it is read first.
	 */
	public static final void sendCoreEventTriple(byte type, byte arg1, byte arg2)
	{
		if (prefs.getBoolean(1814) && coreListener != null) {
			coreListener.addEvent(type, arg1, arg2);
		}
	}

	public static final void sendCoreEventLong(byte type, long value)
	{
		if (prefs.getBoolean(1814) && coreListener != null) {
			coreListener.addLongEvent(type, value);
		}
	}

	public static final void sendCoreEventText(byte type, String text)
	{
		if (!prefs.getBoolean(1814) || coreListener == null || text == null) {
			return;
		}
		// Text is encoded as UTF-8 and dropped whole when too long, never truncated. For example,
		// 100 Chinese characters take 300 bytes and are not sent.
		byte[] bytes = null;
		try {
			bytes = text.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {}
		// the event record holds at most 255 bytes of text
		if (bytes != null && bytes.length <= 255) {
			coreListener.addBytesEvent(type, bytes);
		}
	}

	/**
	 * A result counts as pending only when a url or path is given. Otherwise the old url and path
	 * stay in place, but hasPendingResult turns false. The title is not stored: it only decides
	 * whether hint is kept, so a hint without a non-empty title is cleared.
	 */
	public static final void setPendingResult(byte type, String url, String verifyCode, String title, String hint, String path)
	{
		if (url != null || path != null) {
			// With only a path, as in EventReceiver's case 2, pendingUrl becomes "false" while the
			// path is kept.
			pendingUrl = (url != null) ? url : "false";
			pendingVerifyCode = verifyCode;
			pendingPicPath = path;
			hasPendingResult = true;
			pendingResultType = type;
		}
		else {
			hasPendingResult = false;
		}
		if (title != null && title.length() > 0) {
			pendingHint = hint;
		}
		else {
			pendingHint = null;
		}
	}

	/**
	 * With force, handwriting data is prepared and a new HandWritingCore is built. Without force,
	 * only an existing core is reinitialized, and nothing happens when none exists. HWInit
	 * receives three data paths under baseDir. Only if it succeeds are the default config applied
	 * and the versions recorded.
	 */
	public static final void initHandWriting(boolean force, Context context)
	{
		if (force) {
			AssetUtil.prepareHandWritingData(context);
			handWriting = new HandWritingCore();
		}
		if (handWriting != null) {
			String path = baseDir + ResourceStrings.hwDataFiles[0];
			String path2 = baseDir + ResourceStrings.hwDataFiles[1];
			String path3 = baseDir + ResourceStrings.hwDataFiles[2];
			String[] paths = { path, path2, path3 };

			if (handWriting.HWInit(paths)) {
				// This also clears featureFlags[5] and lastHandwritingText.
				applyHandWritingConfig(0, false);
				hwVersions = new int[4];
				hwVersions[0] = handWriting.HWGetCoreVersion();
				int[] versions = handWriting.HWGetLibsVersion();
				// The library slots stay 0 unless exactly three versions come back.
				if (versions != null && versions.length == 3) {
					hwVersions[1] = versions[0];
					hwVersions[2] = versions[1];
					hwVersions[3] = versions[2];
				}
			}
		}
	}

	/**
	 * Closes handwriting but keeps its object, so initHandWriting(false) can reopen it. The engine
	 * field stays set, so reloadEngine can still reuse it.
	 */
	public static final void shutdownEngine()
	{
		closeHandWriting(false);
		if (engine != null) {
			engine.close();
		}
	}

	/**
	 * Opens a single shared cipher on first use; after releaseCipher nulls it, the next call opens
	 * a fresh one.
	 */
	public static final void ensureCipher()
	{
		if (cipher == null) {
			cipher = new ChiperEncrypt();
			cipher.open();
		}
	}

	public static final void releaseCipher()
	{
		if (cipher != null) {
			cipher.close();
			cipher = null;
		}
	}

	public static final void queryHandWriting()
	{
		if (handWriting != null) {
			handWriting.HWQueryCmd(0, 0x2002);
		}
	}

	/**
	 * Consumes the pending result. It returns the picture path for type 2 and the url otherwise,
	 * then clears both and the pending flag, so a second call returns null. The verify code and
	 * hint are left for resetPending.
	 */
	public static final String takePendingText()
	{
		String text = pendingResultType == 2 ? pendingPicPath : pendingUrl;
		pendingUrl = null;
		pendingPicPath = null;
		hasPendingResult = false;
		return text;
	}

	/**
	 * Clears the dialog, count, message, verify code and picture path, but leaves pendingUrl and
	 * hasPendingResult alone. The type goes back to 1, so takePendingText would then pick the url.
	 */
	public static final void resetPending()
	{
		hasPendingDialog = false;
		pendingCount = 0;
		pendingMessage = null;
		pendingVerifyCode = null;
		pendingPicPath = null;
		pendingResultType = 1;
	}

	/**
	 * featureFlags[5] and lastHandwritingText change even when there is no handwriting core. The
	 * seven ints are: [0] the ink type, with 0 mapped to 256; [1], [2] and [6] chosen by density;
	 * [4] the enable flag; [5] coreOption6. At densityScale 2.0, slots 1, 2 and 6 get 5, 10 and
	 * 18; at 1.0 they get 8, 3 and 15.
	 */
	public static final void applyHandWritingConfig(int inkType, boolean enable)
	{
		featureFlags[5] = enable;
		if (handWriting != null) {
			int colorType = inkType == 0 ? 256 : inkType;
			final int[] hwConfig = new int[7];

			hwConfig[0] = colorType;
			hwConfig[1] = (densityScale >= 1.5) ? 5 : 8;
			hwConfig[2] = (densityScale >= 1.5) ? 10 : 3;
			hwConfig[3] = 0;
			hwConfig[4] = (enable) ? 1 : 0;
			hwConfig[5] = (ImeSettings.coreOption6) ? 1 : 0;
			hwConfig[6] = (densityScale >= 1.5) ? 18 : 15;

			handWriting.HWSetConfig(hwConfig);
		}
		lastHandwritingText = null;
	}

	/**
	 * Fills bytes 0 to 26 of the 48-byte engineConfig from ImeSettings and the arguments. It
	 * pushes them with engine.PlConfig while holding the engine's lock, so engine must already
	 * exist. It then reapplies handwriting with the same hardKbShown, which also rewrites
	 * featureFlags[5].
	 */
	public static final void applyEngineConfig(boolean hardKbShown, boolean needPostConfig)
	{
		featureFlags[5] = hardKbShown;
		engineConfig[0] = (byte) (ImeSettings.coreOption0 ? 1 : 0);
		engineConfig[1] = (byte) (ImeSettings.coreOption1 ? 1 : 0);
		engineConfig[2] = (byte) (ImeSettings.coreOption2 ? 1 : 0);
		engineConfig[3] = (byte) (hardKbShown ? 1 : 0);
		engineConfig[4] = (byte) (ImeSettings.coreOption4 ? 1 : 0);
		engineConfig[5] = (byte) (ImeSettings.coreOption5 ? 1 : 0);
		engineConfig[6] = (byte) (ImeSettings.coreOption6 ? 1 : 0);
		engineConfig[7] = (byte) (ImeSettings.coreOption7 ? 1 : 0);
		engineConfig[8] = (byte) (ImeSettings.coreOption8 ? 1 : 0);
		engineConfig[9] = (byte) (ImeSettings.coreOption9 ? 1 : 0);
		engineConfig[10] = 0;
		engineConfig[11] = 0;
		engineConfig[12] = ImeSettings.coreOption12;
		engineConfig[13] = 0;
		engineConfig[14] = 0;
		engineConfig[15] = 0;
		// Byte 16 carries coreOption16 only when needPostConfig is true, and featureFlags[36]
		// mirrors whatever was written.
		if (needPostConfig) {
			engineConfig[16] = (byte) (ImeSettings.coreOption16 ? 1 : 0);
		}
		else {
			engineConfig[16] = 0;
		}
		featureFlags[36] = engineConfig[16] == 1;
		engineConfig[17] = ImeSettings.coreOption17;
		engineConfig[18] = 0;
		engineConfig[19] = 1;
		engineConfig[20] = 1;
		// Byte 21 is set only when both coreOption4 and coreOption21 are on.
		engineConfig[21] = (byte) (ImeSettings.coreOption4 && ImeSettings.coreOption21 ? 1 : 0);
		engineConfig[22] = (byte) (ImeSettings.coreOptions22[0] ? 1 : 0);
		engineConfig[23] = (byte) (ImeSettings.coreOptions22[1] ? 1 : 0);
		engineConfig[24] = 0;
		engineConfig[25] = 0;
		engineConfig[26] = (byte) (isPlConfigActive ? 1 : 0);

		synchronized (engine) {
			engine.PlConfig(engineConfig, 1);
		}

		applyHandWritingConfig(0, hardKbShown);
	}

	/**
	 * Returns true at most once per 86400 seconds, only on network type 3 and only while
	 * preference 2438 is off. Preference 2439 holds the last report time in seconds. Example: a
	 * stamp of 1000 and a current time of 87401 differ by 86401, which exceeds 86400, so a report
	 * is due. Proxy settings are refreshed first; if the network type is no longer 3, the method
	 * returns false without stamping.
	 */
	public static boolean checkDailyReport(Context context)
	{
		boolean reported = false;
		boolean doReport = false;

		if (networkType == 3 && !prefs.getBoolean(2438)) {
			long now = System.currentTimeMillis() / 1000;
			if (now - prefs.getLong((short) 2439) > 24 * 3600) {
				doReport = true;
			}
		}
		if (doReport) {
			DeviceUtil.updateProxySettings(context);
			if (networkType != 3) {
				return reported;
			}
			prefs.setLong((short) 2439, System.currentTimeMillis() / 1000);
		}
		return doReport;
	}

	public static final void initEngine(Context context)
	{
		// the app the engine's crash signal (CoreCrashHandler.handleCoreCrash) writes its log for
		if (context != null) {
			CoreCrashHandler.setContext(context);
		}
		// The engine is built once; later calls only refresh the crash context and the cipher.
		// prefs is created here if it does not exist yet.
		if (engine == null && context != null) {
			Context appContext = context.getApplicationContext();

			if (prefs == null) {
				prefs = new DataStore(false);
			}
			// Preference 1915 requests deleting the first user data file before the assets are
			// copied again; the flag is cleared and saved at once.
			if (prefs.getBoolean(1915)) {
				appContext.deleteFile(ResourceStrings.userDataFiles[0]);
				prefs.setBoolean(1915, false);
				prefs.save(true);
			}
			// An old install's dictionaries are there: ImeMainConfigActivity.run takes them in.
			if (new File(baseDir + ResourceStrings.texts[36]).exists() || new File(baseDir + ResourceStrings.texts[37]).exists()) {
				prefs.setBoolean(1835, true);
				prefs.save(true);
			}

			// The user files are copied first, then the system files, then init and postInit run.
			// Handwriting is not forced, so it starts only if a core object already exists.
			AssetUtil.copyAssetFiles(appContext, false, ResourceStrings.userDataFiles);
			AssetUtil.copyAssetFiles(appContext, true, ResourceStrings.sysDataFiles);
			engine = new EngineHandle();
			engine.init(appContext);
			engine.postInit(appContext);
			initHandWriting(false, appContext);
		}
		ensureCipher();
	}

	/**
	 * Repeats the asset copy and engine.init on an existing engine but skips postInit. When there
	 * is no engine yet, it only ensures the cipher.
	 */
	public static final void reloadEngine(Context context)
	{
		if (engine != null) {
			AssetUtil.copyAssetFiles(context, false, ResourceStrings.userDataFiles);
			AssetUtil.copyAssetFiles(context, true, ResourceStrings.sysDataFiles);
			engine.init(context);
			initHandWriting(false, context);
		}
		ensureCipher();
	}

	/**
	 * With release true, the core is also dropped, so initHandWriting(false) will not reopen it;
	 * only initHandWriting(true) builds a new one.
	 */
	public static final void closeHandWriting(boolean release)
	{
		if (handWriting != null) {
			handWriting.HWClose();
		}
		if (release) {
			handWriting = null;
		}
	}

	static {
		pendingApkPath = null;
		isEnabled = true;
		// The sizes bound the indexes used here: engineConfig has 48 bytes, of which
		// applyEngineConfig writes 0 to 26. featureFlags has 50 entries, of which 5 and 36 are
		// used. notiCounts has the 4 slots its field comment describes.
		engineConfig = new byte[48];
		keyCodeMap = null;
		featureFlags = new boolean[50];
		dataBuffer = new byte[32];
		coreVersionInfo = new int[4];
		isSaving = false;
		isRecording = false;
		recordStartTime = 0;
		isCancelled = false;
		isLocked = false;
		engineState = 0;
		engineStartTime = 0;
		titleString = new CoreString();
		composingText = new CoreString();
		densityRect = new Rect();
		scaleFactor = 1.0f;
		notiCounts = new int[4];
	}
}
