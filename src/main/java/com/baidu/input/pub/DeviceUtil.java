/*
 * Gathers device, display, network and app facts into ImeState's shared static fields, and builds
 * from them the query string kept in ImeState.clientParams. The calls depend on order through that
 * state. loadAppVersion creates ImeState.prefs, which reportDailyUsage and generateCode use, and
 * sets the versionName that buildRequestParams reads. applyDisplayConfig and initDirectories set
 * the display size and base directory that buildRequestParams also reads. buildRequestParams
 * gathers thirteen values, derives summaryParts, and hands the values to buildUrlParams, which
 * assembles the string.
 */
package com.baidu.input.pub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.baidu.AdManager;
import com.baidu.Reporter;
import com.baidu.Identifiers;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input_spec.R;
import com.baidu.util.Base64Encoder;
import com.baidu.util.NetworkUtil;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Random;
import java.util.TimeZone;

public final class DeviceUtil extends NetworkUtil {
	/**
	 * Loaded once from the "ap" asset by detectPlatform and reused afterwards.
	 */
	private static String[] packageFilterList;
	/**
	 * Null until buildRequestParams runs. It then holds cfrom, the reversed device id, the
	 * generated code and the first ten chars of the raw model string.
	 */
	public static String[] summaryParts;

	/**
	 * The day number is local millis divided by a day, using the raw offset, so daylight saving is
	 * ignored. With 100 stored and today 101, it stores 101 and connects a Reporter; later calls
	 * that day find 101 not below 101 and do nothing. The day is saved before connecting, so a
	 * failed connection is not retried that day.
	 */
	public static final void reportDailyUsage(final byte reporterId, final short prefKey) {
		final long daysSinceEpoch = (System.currentTimeMillis() + TimeZone
				.getDefault().getRawOffset()) / (24L * 60 * 60 * 1000);
		if (ImeState.prefs.getLong(prefKey) < daysSinceEpoch) {
			ImeState.prefs.setLong(prefKey, daysSinceEpoch);
			Reporter daily = new Reporter(reporterId);
			daily.connect();
		}
	}
	
	/**
	 * Returns the 16-byte digest as 32 uppercase hex chars, high nibble first: byte 0x0A gives
	 * "0A" and 0xF3 gives "F3". Any exception yields null.
	 */
	public static final char[] md5HexOfBytes(final byte[] src) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(src);
			byte[] digest = algorithm.digest();
			byte[] cur = digest;
			int byte2HexLen = cur.length << 1;
			char[] hexDigist = new char[byte2HexLen];
			for (int i = 0, j = 0; i < byte2HexLen; i += 2) {
				byte b = cur[j++];
				int b1 = b & 0xff;
				if(b1 < 0x10){
					hexDigist[i] = '0';
					hexDigist[i+1] = toHexDigit(b1);
				}else{
					hexDigist[i] = toHexDigit(b1 >> 4);
					hexDigist[i+1] = toHexDigit(b1 & 0x0f);
				}
			}
			return hexDigist;
		} catch (Exception e) {
		}
		return null;
	}
	
	private static final char toHexDigit(int h) {
		char c;
		if (h < 10) {
			c = (char) ('0' + h);
		} else {
			c = (char) ('A' + h - 10);
		}
		return c;
	}

	public static final char[] md5HexOfString(final String s) {
		// getBytes() uses the platform default charset, so non-ASCII text hashes according to it.
		return DeviceUtil.md5HexOfBytes(s.getBytes());
	}

	public static final boolean isSmallDisplay(final int swidth, final int sheight) {
		boolean result = false;
		if (swidth < 150 || sheight < 150) {
			result = true;
		}
		return result;
	}

	/**
	 * Keyboard type is 0 for no keys, 1 for twelve-key and 2 for anything else.
	 */
	public static final void applyDisplayConfig(final Resources res) {
		Configuration config = res.getConfiguration();
		ImeState.isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
		switch (config.keyboard) {
		case Configuration.KEYBOARD_NOKEYS:
			ImeState.keyboardType = 0;
			break;
		case Configuration.KEYBOARD_12KEY:
			ImeState.keyboardType = 1;
			break;
		default:
			ImeState.keyboardType = 2;
			break;
		}

		ImeState.hardKeyboardShown = config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		// When isLocked, a hardware keyboard counts as shown, and any type but twelve-key becomes
		// 2.
		if (ImeState.isLocked) {
			if (ImeState.keyboardType != 1) {
				ImeState.keyboardType = 2;
			}
			ImeState.hardKeyboardShown = true;
		}
		// The layout picked for the hardware keyboard (硬键盘布局, ImeSettings.keyHandMode: 0 九键,
		// 1 全键盘) is its kind; with 不再提示 (2) the configuration's stands.
		if (ImeState.hardKeyboardShown && ImeSettings.keyHandMode < 2) {
			ImeState.keyboardType = (byte) (ImeSettings.keyHandMode + 1);
		}

		DisplayMetrics dm = res.getDisplayMetrics();
		ImeState.displayWidth = (short) dm.widthPixels;
		ImeState.displayHeight = (short) dm.heightPixels;
		ImeState.keyboardViewWidth = ImeState.displayWidth;
		ImeState.barRight = ImeState.displayWidth;

		// Each side is looked up in the table for its orientation, and the smaller scale wins. On
		// a portrait 720 by 1280 display, width 720 gives 2.25 from the vertical table and height
		// 1280 gives 2.5 from the other, so densityScale is 2.25.
		float devScaleLand = DeviceUtil.getDensityScale(ImeState.displayWidth, ImeState.isPortrait);
		float devScalePort = DeviceUtil.getDensityScale(ImeState.displayHeight, !ImeState.isPortrait);
		ImeState.densityScale = devScaleLand < devScalePort ? devScaleLand
				: devScalePort;
		ImeState.densityX = dm.density;	
		ImeState.densityY = dm.density;
		if (ImeState.isPortrait) {
			ImeState.isLargeScreen = (ImeState.displayWidth / dm.density >= 600);
		} else {
			ImeState.isLargeScreen = (ImeState.displayWidth / dm.density >= 800);
		}
		if (ImeState.isLargeScreen) {
			ImeState.densityScale = (ImeState.densityScale + dm.density) / 2.0f;
		}
		
		// With density 2.0 and densityScale 1.5, this gives boxInset 32, smallOffset 3 (3.75
		// truncated), paddingUnit 18 and hwTimeout 225.
		ImeState.boxInset = (byte) Math.round(16.0f * dm.density);
		ImeState.smallOffset = (byte) (2.5 * ImeState.densityScale);
		ImeState.baseTextSize = 18;
		// A differing font scale shrinks or grows the base size by density over scaledDensity:
		// density 2.0 and scaledDensity 2.5 turn 18 into 14.
		if (dm.density != dm.scaledDensity) {
			ImeState.baseTextSize = (byte) (ImeState.baseTextSize * dm.density / dm.scaledDensity);
		}
		ImeState.paddingUnit = (byte) (12.0f * ImeState.densityScale);
		ImeState.hwTimeout = (short) (150.0f * ImeState.densityScale);
		ImeState.sdkVersion = Short.parseShort(Build.VERSION.SDK);
		ImeState.isShowHints = true;
	}

	/**
	 * The vertical table starts with an inclusive bound and then uses strict ones, while the other
	 * table mixes both. So 480 gives 1.5 when vertical but 1.0 otherwise.
	 */
	public static final float getDensityScale(int screenWidthOrHeight, boolean isVertical) {
		float scale;
		if(isVertical){
			if (screenWidthOrHeight <= 240) 
				scale = 0.75f;
			else if (screenWidthOrHeight < 360) 
				scale = 1.0f;
			else if (screenWidthOrHeight < 480) 
				scale = 1.2f;
			else if (screenWidthOrHeight < 600) 
				scale = 1.5f;
			else if (screenWidthOrHeight < 720) 
				scale = 2.0f;
			else if (screenWidthOrHeight < 800) 
				scale = 2.25f;
			else if (screenWidthOrHeight < 960) 
				scale = 2.5f;
			else if (screenWidthOrHeight < 1080) 
				scale = 3.0f;
			else if (screenWidthOrHeight < 1152) 
				scale = 3.3f;
			else if (screenWidthOrHeight < 1280) 
				scale = 3.6f;
			else 
				scale = 4.0f;
		}
		else{
			if (screenWidthOrHeight <= 430) 
				scale = 0.75f;
			else if (screenWidthOrHeight <= 480) 
				scale = 1.0f;
			else if (screenWidthOrHeight <= 640) 
				scale = 1.25f;
			else if (screenWidthOrHeight < 960) 
				scale = 1.5f;	 
			else if (screenWidthOrHeight <= 1024) 
				scale = 2.0f;
			else if (screenWidthOrHeight <= 1280) 
				scale = 2.5f;  
			else if (screenWidthOrHeight < 1600) 
				scale = 3.0f;   
			else if (screenWidthOrHeight < 1920) 
				scale = 3.5f; 
			else 
				scale = 4.0f; 
		}
		return scale;
	}

	/**
	 * Returns false when requests should use a proxy. Only network info with extra info, the APN
	 * name, is examined. The system default proxy is copied into ImeState before the name is
	 * tested.
	 */
	private static boolean isDirectNetwork(final Context context, final NetworkInfo ni) {
		boolean result = true;
		if (ni != null && ni.getExtraInfo() != null) {
			ImeState.proxyHost = Proxy.getDefaultHost();
			ImeState.proxyPort = Proxy.getDefaultPort();
			String extInfo = ni.getExtraInfo().toLowerCase();
			if (extInfo != null) {
				// Names with these wap prefixes always use a proxy on port 80, while the net
				// prefixes below are direct whatever proxy the system reports.
				if (extInfo.startsWith("cmwap") || extInfo.startsWith("uniwap")
						|| extInfo.startsWith("3gwap")
						|| extInfo.startsWith("ctwap")) {
					ImeState.proxyPort = 80; // 移动，联通，电信
					return false;
				}
				if (extInfo.startsWith("cmnet") || extInfo.startsWith("uninet")
						|| extInfo.startsWith("ctnet")
						|| extInfo.startsWith("3gnet")) {
					return true;
				}
			}
			//判断是否为代理方式
			if (ImeState.proxyHost != null && ImeState.proxyHost.length() > 0) {
				if("10.0.0.172".equals(ImeState.proxyHost.trim()) ){
					ImeState.proxyPort = 80;
					result = false;
				} else if("10.0.0.200".equals(ImeState.proxyHost.trim())){
					ImeState.proxyPort = 80;
					result = false;
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	public static final void updateProxySettings(final Context context) {
		ImeState.networkType = getNetworkType(context);
		boolean isDirect = true;
		// Only network types 1 and 2 inspect the network. Every direct result clears the proxy host
		// and port.
		if (ImeState.networkType > 0 && ImeState.networkType < 3) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null active network reaches isDirectNetwork and counts as direct.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			isDirect = DeviceUtil.isDirectNetwork(context, ni);
		}
		if (isDirect) {
			ImeState.proxyHost = null;
			ImeState.proxyPort = 0;
		}
	}


	//首次调用时生成并保存，之后从存储中读取
	private static final String generateCode() {
		int i;
		int k;
		byte[] pid = new byte[10];
		// Preference byte 8 flags that a code exists; the ten code bytes live in bytes 9 to 18.
		if (ImeState.prefs.getByte(8) == 0) {
			int pcidLen;
			// Hex millis are padded with random digits to at least seven chars, because the
			// interleaving reads indexes 2 to 6 and the last five chars.
			String pcid = Long.toHexString(System.currentTimeMillis())
					.toUpperCase();
			pcidLen = pcid.length();
			if (pcidLen < 7) {
				Random rd = new Random();
				while (pcidLen < 7) {
					pcid += (char) (rd.nextInt(10) + '0');
					pcidLen++;
				}
			}
			k = pcidLen - 1;
			// Even slots take chars from the end backwards and odd slots take chars from index 2
			// on, so "18F3A2B4C5D" gives D F 5 3 C A 4 2 B B.
			for (i = 0; i < 5; i++) {
				pid[i + i] = (byte) pcid.charAt(k--);
				pid[i + i + 1] = (byte) pcid.charAt(i + 2);
			}
			ImeState.prefs.setByte(8, 1);
			for (i = 0, k = 8; i < 10; i++) {
				// Non-digits keep their low three bits as a digit ('A' to '1', 'D' to '4', 'F' to
				// '6'), so the example stores "4653314222".
				if ((pid[i] < '0') || (pid[i] > '9')) {
					pid[i] &= 0x7; // 非数字字符映射为数字
					pid[i] += '0';
				}
				ImeState.prefs.setByte(++k, pid[i]);
			}
		} else {
			for (i = 0, k = 9; i < 10; i++) {
				pid[i] = ImeState.prefs.getByte(k++);
			}
		}
		return new String(pid);
	}

	public static final boolean isSmallScreen() {
		return (!ImeState.isLargeScreen) && (ImeState.densityScale >= 1.5);
	}

	public static final void initDirectories(Context ctx) {
		// Both paths end in '/', so file names are appended directly, as buildRequestParams does
		// with baseDir.
		ImeState.baseDir = ctx.getFilesDir().getPath() + '/';
		ImeState.logDir = ctx.getCacheDir().getPath() + '/';
		try {
			// Sub-directories are attempted only if the root exists or was created. hasStorageDir
			// reflects only the root, because failures creating sub-directories are ignored.
			File f = new File(ResourceStrings.strings[7]);
			boolean mkDirsSuccess = f.exists();
			if(!mkDirsSuccess){
				mkDirsSuccess = f.mkdir();
			}
			if (mkDirsSuccess) {
				f = new File(ResourceStrings.strings[8]);
				if (!f.exists()) {
					f.mkdir();
				}
				f = new File(ResourceStrings.strings[8] + ResourceStrings.strings[25]);
				if (!f.exists()) {
					f.mkdir();
				}
				f = new File(ResourceStrings.strings[8] + ResourceStrings.strings[11]);
				if (!f.exists()) {
					f.mkdir();
				}
				f = new File(ResourceStrings.strings[8] + ResourceStrings.strings[31]);
				if (!f.exists()) {
					f.mkdir();
				}
				ImeState.hasStorageDir = true;
			} else {
				ImeState.hasStorageDir = false;
			}
		} catch (Exception e) {
			ImeState.hasStorageDir = false;
		}
	}

	/**
	 * If the lookup throws, the version fields keep their previous values, but prefs is still
	 * created and initialised.
	 */
	public static final void loadAppVersion(final Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			ImeState.versionCode = pi.versionCode;
			ImeState.versionName = pi.versionName;
			ImeState.appTitle = context.getString(R.string.app_name);
			int dot = ImeState.versionName.indexOf('.', 3);
			if (dot > 0) {
				ImeState.appTitle += (' ' + ImeState.versionName.substring(0, dot));
			}
		} catch (Exception e) {
		}
		if (ImeState.prefs == null) {
			ImeState.prefs = new DataStore(false);
		}
		ImeState.prefs.init(ImeState.versionName, context);
	}

	public static final void buildRequestParams(Context ctx) {
		if (ImeState.pendingCaption == null) {
			ImeState.pendingCaption = AdManager.create(ctx);
		}
		if (ImeState.platCode == null) {
			try {
				ImeState.platCode = ctx.getPackageManager()
						.getApplicationInfo(ctx.getPackageName(),
								PackageManager.GET_META_DATA).metaData
						.getString("platcode");
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		int paramsLen = 13;
		String[] params = new String[paramsLen];
		params[0] = String.valueOf(ImeState.displayWidth);
		params[1] = String.valueOf(ImeState.displayHeight);
		params[4] = ImeState.platCode;
		// Spaces, underscores and slashes become '-', keeping '_' free as the separator
		// buildUrlParams puts between ua fields.
		params[2] = (Build.MODEL + '-' + Build.DEVICE);
		params[2] = params[2].replace(' ', '-');
		params[2] = params[2].replace('_', '-');
		params[2] = params[2].replace('/', '-');
		int vEnd = ImeState.versionName.indexOf(' ');
		if (vEnd < 0) {
			vEnd = ImeState.versionName.length();
		}
		params[3] = ImeState.versionName.substring(0, vEnd);
		params[3] = params[3].replace('.', '-');
		params[5] = DeviceUtil.getDeviceId(ctx);
		String xPortal = params[5];
		if (xPortal != null) {
			int xLen = xPortal.length();
			StringBuilder xb = new StringBuilder();
			// The device id is sent reversed: "12345" becomes "54321".
			for (int i = xLen - 1; i >= 0; i--) {
				xb.append(xPortal.charAt(i));
			}
			params[5] = xb.toString();
		}
		params[7] = DeviceUtil.generateCode();
		// A file in baseDir overrides the bundled asset of the same name; if neither exists,
		// params[6] stays null and cfrom may copy it.
		byte[] customDomain = AssetUtil.readFile(
				ImeState.baseDir + ResourceStrings.strings[48], false);
		if (customDomain == null) {
			customDomain = AssetUtil.readAsset(ctx, ResourceStrings.strings[48]);
		}
		if (customDomain != null) {
			params[6] = new String(customDomain).trim();
			params[6] = URLEncoder.encode(params[6]);
		}
		byte[] customFrom = AssetUtil.readFile(ImeState.baseDir + ResourceStrings.strings[28],
				false);
		if (customFrom == null) {
			params[9] = params[6];
		} else {
			params[9] = new String(customFrom).trim();
			params[9] = URLEncoder.encode(params[9]);
		}
		params[10] = Build.VERSION.RELEASE.replace('_', '-');
		if (ImeState.engine != null) {
			params[11] = String.valueOf(ImeState.engine.PlGetCoreVersion());
			params[12] = String.valueOf(ImeState.engine.PlCellGetSysVER());
		} else {
			params[11] = String.valueOf(0);
			params[12] = String.valueOf(0);
		}
		summaryParts = new String[4];
		summaryParts[0] = params[9];
		summaryParts[1] = params[5];
		summaryParts[2] = params[7];
		// Filled before params[2] is URL-encoded, so summaryParts keeps the raw model string.
		if (params[2].length() > 10) {
			summaryParts[3] = params[2].substring(0, 10);
		} else {
			summaryParts[3] = params[2];
		}
		params[2] = URLEncoder.encode(params[2]);
		params[8] = Identifiers.getCuid(ctx);
		params[8] = URLEncoder.encode(params[8]);
		DeviceUtil.buildUrlParams(params);
	}

	//编码后拼接
	private static final void buildUrlParams(String[] params) {
		// ua joins width, height, model, version and platcode with '_', such as "bd_720_1280_...",
		// before Base64 encoding. cuid is Base64 of the already URL-encoded value, while from,
		// cfrom and rid go in unchanged.
		String ua = "bd_" + params[0] + '_' + params[1] + '_'
				+ params[2] + '_' + params[3] + '_' + params[4];
		ua = Base64Encoder.encode(ua, "UTF-8");
		String uc = String.valueOf(ImeState.sdkVersion) + '_' + params[10]
				+ '_' + params[11] + '_' + params[12] + '_' + ImeState.versionCode;
		uc = Base64Encoder.encode(uc, "UTF-8");
		ImeState.clientParams = "env=2&cen=ua_cuid_uc&ua=" + ua + "&uc="
				+ uc + "&cuid=" + Base64Encoder.encode(params[8], "UTF-8")
				+ "&cfrom=" + params[9] + "&from=" + params[6] + "&rid="
				+ params[7];
		
	}

	public static final String getDeviceId(final Context context) {
		// Reset on every call; with no telephony service it stays false and the generated code is
		// returned.
		ImeState.hasTelephonyId = false;
		String did = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null) {
			did = generateCode();
			return did;
		}else{
			did = tm.getDeviceId();
		}
		// Ids shorter than two chars, or made of one repeated char such as "0000", are replaced by
		// the generated code. hasTelephonyId is set whenever telephony returned an id of length
		// two or more, even if that id was then replaced.
		if(did == null || did.length() < 2){
			did = generateCode();
		}else{
			if (DeviceUtil.isDegenerateCode(did)) {
				did = generateCode();
			}
			ImeState.hasTelephonyId = true;
		}
		return did;
	}

	public static final void detectPlatform(final Context context) {
		// 12 stands when there is no APN name, no exact match in the list, or an exception.
		// Otherwise the index of the first match is kept, and isLoggedIn holds only for 1, 4, 8
		// and 9.
		byte detected = 12;
		try {
			String userAgent = getApnName(context);
			if (userAgent != null && userAgent.length() > 0) {
				userAgent = userAgent.toLowerCase();
				if (packageFilterList == null) {
					packageFilterList = AssetUtil
							.loadStringArray(context, "ap");
				}
				for (byte i = 0; i < packageFilterList.length; i++) {
					if (userAgent.equals(packageFilterList[i])) {
						detected = i;
						break;
					}
				}
			}
		} catch (Exception e) {
		}
		ImeState.isLoggedIn = (detected == 1) ||
			(detected == 4) || (detected == 8) ||
			(detected == 9);
		ImeState.apnIndex = detected;
	}

	/**
	 * True when every char equals the first: "0000" gives true, while "0010" stops at index 2 and
	 * gives false. It reads charAt(0), so the id must not be empty.
	 */
	private static boolean isDegenerateCode(String deviceId) {
		int len = deviceId.length();
		char c = deviceId.charAt(0);
		int idx = 1;
		while (idx < len) {
			if (c == deviceId.charAt(idx)) {
				++idx;
			} else {
				break;
			}
		}
		return idx >= len;
	}

}
