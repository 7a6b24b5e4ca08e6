/*
 * Static helpers for the app's platform layer: reading device, network, locale and package facts;
 * looking up resource ids by name; hashing the Android ID with the configured game code into
 * stable keys; converting between org.json values and Java maps and lists; expiring login cookies;
 * and logging which optional channel SDKs are linked. Most methods stand alone and take a Context,
 * and many return null, 0, false or an empty string instead of throwing when the context is null
 * or a lookup fails. Optional SDKs are detected by loading a class whose name comes from Channel
 * before any of their code is used. The JSON converters recurse through one another, so nested
 * structures come back fully converted.
 */
package net.zalvovan.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.impl.GooglePlusImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Log tag used by getNetwork; the other methods pass the literal "Utils" instead.
	 */
	static final String TAG = "Utils";

	/**
	 * Upper-cases only the first character and leaves the rest as is; null or empty input gives
	 * "", and a string that already starts upper-case is returned unchanged.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return new StringBuilder().append(Character.toUpperCase(first)).append(s.substring(1)).toString();
		}
	}
	
	public static boolean checkPermission(Context context, String permission) {
		// Short-circuits to false on a null context or permission, so callers need no null checks
		// of their own.
		return (context != null && permission != null && (context.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)); 
	}
	
	public static boolean checkSDK(Channel channel) {
		boolean enable = false;
		try {
			// Only the class lookup matters; a ClassNotFoundException leaves enable false, which
			// marks the channel's SDK as absent from the build.
			Class.forName(channel.getPackageName());
			enable = true;
		} catch (ClassNotFoundException e) {} 
		return enable;
	}
	
	/**
	 * Whether a class of that name can be loaded (an optional SDK is in the app).
	 */
	public static boolean containsClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static void clearEveryZalvovanCookies(final Activity context) {
		if (context != null) {
			// The cookie calls are posted to the activity's UI thread, so this may be called from
			// any thread; a null activity does nothing.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each domain is expired both with and without a leading dot, so cookies set
					// for the bare host and for its subdomains are both cleared.
					setCookie(context, ".zalvovan.net");
					setCookie(context, "zalvovan.net");
					setCookie(context, ".zalvovan.com");
					setCookie(context, "zalvovan.com");
					setCookie(context, ".zalvovan.com.cn");
					setCookie(context, "zalvovan.com.cn");
				}
			});
		}
	}
	
	public static int dpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by density relative to the 160 dpi baseline and truncates toward zero, e.g. 10 dp
		// at 320 dpi gives 20 px, and 1.5 dp at 240 dpi gives 2.25, then 2.
		float pixel = dp * (metrics.densityDpi / 160f);
		return (int)pixel;
	}
	
	/**
	 * Called from toMap and toList for every value, so objects and arrays at any depth turn into
	 * maps and lists, and JSONObject.NULL becomes a Java null.
	 */
	private static Object fromJson(Object json) throws JSONException {
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else if (json instanceof JSONArray) {
			return toList((JSONArray) json);
		} else {
			return json;
		}
	}

	public static Map<String, String> getAcceptLanguage() {
		Map<String, String> acceptLanguage = new HashMap<String, String>();
		Locale locale = Locale.getDefault();
		StringBuffer language = new StringBuffer();
		// Joins language and country with a hyphen and lower-cases the result, e.g. English in the
		// US gives "en-us"; a locale with no country gives a value ending in "-".
		language.append(locale.getLanguage()).append("-").append(locale.getCountry());
		acceptLanguage.put("Accept-Language", language.toString().toLowerCase(locale));

		return acceptLanguage;
	}
	
	public static String getAdvertisingId(Context context) {
		// Returns null when the Google Play channel classes cannot be loaded, so GooglePlusImpl is
		// only reached when its SDK is present.
		if (!Utils.checkSDK(Channel.GooglePlus))
			return null;
		else
			return GooglePlusImpl.getInstance().getAdvertisingId(context);
	}

	public static String getAndroidID(Context context) {
		if (context == null) {
			Log.e("Utils", "getAndroidID. context is null");
			return null;
		} else {
			return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}
	
	public static int getAnimId(Context context, String name) {
	    return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}
	
	public static String getAppVersion(Context context) {
		if (context == null) {
			return "";
		} else {
			String version = "";
			try {
				// Flags 0 are enough here because only versionName is read; when the lookup
				// throws, the empty string set above is returned.
				PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
				version = packageInfo.versionName;
			} catch (NameNotFoundException ne) {
				ne.printStackTrace();
			}
			
			return version;
		}
	}
	
	public static String getApplicationName(Context context){
		return context.getString(context.getApplicationContext().getApplicationInfo().labelRes);
	}
	
	public static String getCellularKind(Context context){
		if(context == null)
			return null;
		
        TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	int netType = mgr.getNetworkType();
    	String kind = "unknown";
    	
    	// Groups the telephony network types into generation labels; any type not listed,
    	// including ones newer than those named here, falls to "unknown".
    	switch(netType){
    		case TelephonyManager.NETWORK_TYPE_1xRTT:
    		case TelephonyManager.NETWORK_TYPE_CDMA:
    		case TelephonyManager.NETWORK_TYPE_EDGE:
    		case TelephonyManager.NETWORK_TYPE_GPRS:
    		case TelephonyManager.NETWORK_TYPE_IDEN:	
        		kind = "2G";
        		break;
    		case TelephonyManager.NETWORK_TYPE_EHRPD:
    		case TelephonyManager.NETWORK_TYPE_EVDO_0:
    		case TelephonyManager.NETWORK_TYPE_EVDO_A:
    		case TelephonyManager.NETWORK_TYPE_EVDO_B:
    		case TelephonyManager.NETWORK_TYPE_HSDPA:
    		case TelephonyManager.NETWORK_TYPE_HSPA:
    		case TelephonyManager.NETWORK_TYPE_HSUPA:
    		case TelephonyManager.NETWORK_TYPE_UMTS:
    		case TelephonyManager.NETWORK_TYPE_HSPAP:
    			kind = "3G";
    			break;
    		case TelephonyManager.NETWORK_TYPE_LTE:
    			kind = "4G";
    			break;
    		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
    		default:
    			kind = "unknown";
    			break;
    	}
    
    	return kind;
	}
	
	@SuppressLint("NewApi")
	public static String getClipData(Context context){
		String text = null;
		int sdkVersion = Build.VERSION.SDK_INT;
		// Below API 11 only the older text clipboard exists, so the branch picks the matching
		// ClipboardManager class at runtime.
		if(sdkVersion < Build.VERSION_CODES.HONEYCOMB){		// API level 11
			ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager.hasText() == true) {
				text = clipboardManager.getText().toString();
			}
		} else {
			android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboardManager.hasPrimaryClip() == true) {
				ClipData clip = clipboardManager.getPrimaryClip();
				// Only the first clip item is read, and an item with no text (such as a URI or
				// intent) leaves the result null.
				if ( clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
					text = clip.getItemAt(0).getText().toString();
				}
			}
		}
		return text; 
	}
	
	/**
	 * Synchronized on the Utils class, so concurrent callers are serialized around the clock read.
	 */
	public static synchronized long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// The comparison is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme
		// X1", while model "X1" gives "Acme X1" by prefixing the capitalized manufacturer.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return new StringBuilder().append(capitalize(manufacturer)).append(" ").append(model).toString();
		}
	}
	
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
	
	public static String getFacebookKeyHash(Context context){
		String returnValue = null;
		
		try{
			// GET_SIGNATURES is required, since without it the signatures array is not filled in.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if(info.signatures.length < 1)
				return returnValue;
			
			Signature signature = info.signatures[0];
			// The name "SHA" resolves to SHA-1; the first signing certificate's bytes are hashed,
			// and flag 0 (Base64.DEFAULT) encodes the 20-byte digest with a trailing newline.
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(signature.toByteArray());
			
			returnValue = new String(Base64.encode(md.digest(), 0));
			
		}catch(NameNotFoundException e){
		   e.printStackTrace();
		}catch(NoSuchAlgorithmException e){
		   e.printStackTrace();
		}catch(Exception e){
	       e.printStackTrace();
	    }
		
		return returnValue;
	}
	
	public static String getFixedDeviceKey(Context context) {
		String fixedDeviceKey = null;
		if (context == null) {
			Log.e("Utils", "context is null");
		} else {
			// The key is derived, not stored: the same device and game code always hash to the
			// same value, and any missing input logs which one and returns null.
			String androidID = Utils.getAndroidID(context);
			if (TextUtils.isEmpty(androidID)) {
				Log.e("Utils", "androidID is null or empty");
			} else {
				String gameCode = Configuration.getGameCode();
				if (TextUtils.isEmpty(gameCode)) {
					Log.e("Utils", "gameCode is null or empty");
				} else {
					// The middle marker keeps this hash distinct from getFixedPlayerID, which
					// hashes the same two inputs with a different separator.
					fixedDeviceKey = Utils.getMD5Digest(androidID + "_fixedDeviceKey_" + gameCode);
				}
			}
		}
		return fixedDeviceKey;
	}
	
	public static String getFixedPlayerID(Context context) {
		String fixedPlayerID = null;
		if (context == null) {
			Log.e("Utils", "context is null");
		} else {
			String androidID = Utils.getAndroidID(context);
			if (TextUtils.isEmpty(androidID)) {
				Log.e("Utils", "androidID is null or empty");
			} else {
				String gameCode = Configuration.getGameCode();
				if (TextUtils.isEmpty(gameCode)) {
					Log.e("Utils", "gameCode is null or empty");
				} else {
					// Same derivation as getFixedDeviceKey but with its own marker, so the player
					// ID and device key never coincide for a device.
					fixedPlayerID = Utils.getMD5Digest(androidID + "_fixedPlayerID_" + gameCode);
				}
			}
		}
		return fixedPlayerID;
	}
	
	public static int getIconResourceID(Context context) {
		return context.getApplicationContext().getApplicationInfo().icon;
	}
	
	public static int getLayoutId(Context context, String name) {
	    return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 upper-case hex characters, or null for empty input
	 * or an unavailable algorithm.
	 */
	private static String getMD5Digest(String input) {
		String returnValue = null;
		byte digestMd5[];
		try {
			if (!TextUtils.isEmpty(input)) {
				digestMd5 = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			} else {
				Log.e("Utils", "input is null or empty");
				return returnValue;
			}
			StringBuilder md5;
			md5 = new StringBuilder();
			for (int i = 0; i < digestMd5.length; i++) {
				// Masking with 255 turns the signed byte into 0..255 before hex conversion, e.g.
				// byte -1 gives "ff" rather than "-1".
				String tmp = Integer.toString(digestMd5[i] & 255, 16);
				// Pads single-digit values so every byte takes two characters, e.g. 10 becomes
				// "0a", keeping the output fixed-length.
				if (1 == tmp.length()) {
					md5.append('0');
				}
				md5.append(tmp);
			}
			return md5.toString().toUpperCase(Locale.ENGLISH);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return returnValue;
	}
	
	public static Map<String, Object> getMap(JSONObject json, String key) throws JSONException {
		// Throws JSONException if the key is missing or its value is not an object.
		return toMap(json.getJSONObject(key));
	}

	public static boolean getMetaDataBoolean(Context context, String key) {
		boolean value = false;
		if (context == null) {
			Log.e("Utils", "getMetaDataBoolean. context is null");
		} else {
			try {
				// Reads from the manifest meta-data Bundle; a key that is absent or holds a
				// non-boolean gives the Bundle default, false.
				value = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean(key);
				
				Log.v("Utils", "getMetaDataBoolean. value : " + value);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static int getMetaDataInteger(Context context, String key) {
		int value = 0;
		if (context == null) {
			Log.e("Utils", "getMetaDataInteger. context is null");
		} else {
			try {
				// An absent key gives the Bundle default of 0, which callers cannot tell apart
				// from a real 0.
				value = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(key);
				
				Log.v("Utils", "getMetaDataInteger. value : " + value);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static String getMetaDataString(Context context, String key) {
		String value = null;
		if (context == null) {
			Log.e("Utils", "getMetaDataString. context is null");
		} else {
			try {
				// An absent key, or one holding a non-string value, gives null.
				value = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
				
				Log.v("Utils", "getMetaDataString. " + key + " : " + value);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	public static String getMobileNumber(Context context){
		if(context == null)
			return null;
		
        TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = null;

        // The result is whatever the SIM reports; it may be null or empty on many devices.
        phoneNumber = mgr.getLine1Number();
        
        return phoneNumber;
	}
	
	/*
	type: network type
		  TYPE_MOBILE (0): mobile data
		  TYPE_WIFI (1): wifi
		  TYPE_WIMAX (6): WiMax
		  TYPE_ETHERNET (9): ethernet
		  TYPE_BLUETOOTH (7): bluetooth
	*/
	
	public static String getNetwork(Context context) {
		// Returned unchanged when there is no context, no connectivity service or neither network
		// is up.
		String network = "NONE";
		if (context == null) {
			Log.w(TAG, "context is null");
			return network;
		}
		
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan == null) {
			Log.w(TAG, "connectivityManager is null");
			return network;
		}
		NetworkInfo netInfo;

		// Mobile data is checked before Wi-Fi, so a device with both up reports "WWAN"; a network
		// that is still connecting already counts as up.
		netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null) {
			NetworkInfo.State mobile = netInfo.getState();
			if (mobile != null) {
				if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
					network = "WWAN"; // WWAN
					return network;
				}
			}
		}
		netInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null) {
			NetworkInfo.State wifi = netInfo.getState();
			if (wifi != null) {
				if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
					network = "WIFI"; // WIFI
					return network;
				}
			}
		}

		return network;
	}
	
	public static String getNetworkOperater(Context context){
		if (context == null)
			return null;
		
        TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return mgr.getNetworkOperatorName();
	}
	
	public static int getResourceId(Context context, String folderName, String fileName) {
		int resId = 0;
		// Null arguments give 0, the same value getIdentifier returns for a name it cannot find,
		// so 0 always means "no resource".
		if (context == null || folderName == null || fileName == null)
			return resId;
		
	    resId = context.getResources().getIdentifier(fileName, folderName, context.getPackageName());
	    return resId;
	}
	
	public static String getScreenSize(Context context){
		// A null context yields an empty string rather than null.
		String screenSize = new String();
		if (context == null) {
			Log.e("Utils", "getScreenSize. context is null");
			return screenSize;
		} else {
			WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;

			StringBuffer buffer = new StringBuffer();
			// Produces "width, height" in pixels for the current orientation, e.g. "1080, 1920".
			buffer.append(width);
			buffer.append(", ");
			buffer.append(height);
			
			return buffer.toString();
		}
	}
	
	public static int getStringId(Context context, String name) {
	    return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
	
	public static int getTheme(Context context){
		if (context == null)
			return 0;
		
		int theme = 0;
		try{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The application-wide theme resource id from the manifest; 0 means none is set or the
			// lookup failed.
			theme = packageInfo.applicationInfo.theme;
		}catch(NameNotFoundException e){
			e.printStackTrace();
		}	
		return theme;
	}

	public static long getTime(String strDate) {
		Date date = null;
		try {
			// - ISO 8601 format
			String strDateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
			// Pattern letter Z accepts RFC 822 offsets such as "+0900", not "Z" or "+09:00"; any
			// parse failure returns 0 rather than throwing.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strDateFormat, Locale.getDefault());
			date = simpleDateFormat.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (date == null) {
			return 0;
		} else {
			return date.getTime();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String getTimeZone() {
		// The Calendar's zone does not change the output, because the formatter below uses the
		// default time zone.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		SimpleDateFormat SDF = new SimpleDateFormat("Z", Locale.US);
		String tz = SDF.format(cal.getTime());
		// Reshapes an offset such as "+0900" into "GMT+09:00" by splitting after the sign and
		// hours.
		String timeZone = new StringBuilder("GMT").append(tz.substring(0, 3)).append(":").append(tz.substring(3, 5)).toString(); // GMT+09:00
		return timeZone;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getTimeZoneOnLog() {
		Calendar cal = Calendar.getInstance();
		Date currentTime = cal.getTime();
		SimpleDateFormat SDF = new SimpleDateFormat("Z", Locale.US);
		String tz = SDF.format(currentTime);
		// Same reshaping without the GMT prefix: "-0530" becomes "-05:30".
		String timeZone = tz.substring(0, 3) + ":" + tz.substring(3); // +09:00
		return timeZone;
	}
	
	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static boolean isAvailableIntent(Context context, String scheme) {
		boolean isAvailable = false;

		if ((context == null) || (scheme == null)) {
			return isAvailable;
		}

		Uri uri = Uri.parse(scheme);
		// Asks whether any installed activity would handle a VIEW of this URI, such as a custom
		// app scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager packageManager = context.getApplicationContext().getPackageManager();

		// MATCH_DEFAULT_ONLY limits results to activities that accept the default category, the
		// ones startActivity would reach.
		List<ResolveInfo> results = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if ((results != null) && (results.size() > 0)) {
			isAvailable = true;
		}
		return isAvailable;
	}
	
	public static boolean isEmptyObject(JSONObject obj) {
		// For an empty object names() returns null, so the instanceof test fails and the method
		// reports true; a null argument throws.
		return !(obj.names() instanceof JSONArray);
	}

	public static boolean isExistFile(Context context, String fileName) {
		// Looks only inside the app's private files directory, and a directory of that name does
		// not count.
		File file = new File(context.getFilesDir(), fileName);
		return file != null && file.exists() && !file.isDirectory();
	}
	
	public static boolean isInstalledPackage(Context context, String packageName) {
        boolean isInstalled = false;
        PackageManager packageManager = context.getPackageManager();
        
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which leaves
            // isInstalled false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (NameNotFoundException e) {}
        
        return isInstalled;
	}
	public static boolean isMainThread() {
		// A thread without a Looper has a null myLooper and so is never taken for the main thread.
		return Looper.getMainLooper() == Looper.myLooper();
	}

	public static void printCOSDK(String tag) {
		try {
			// The channel class check comes first; after that the version is read by reflection,
			// and every exception is swallowed so logging never breaks startup.
			Class.forName(Channel.CO.getPackageName());
			Class<?> cls = Class.forName("com.tencent.cosdk.api.COSDKApi");
			Method getCOSDKVersion = cls.getDeclaredMethod("getCOSDKVersion");
			String version =  (String)getCOSDKVersion.invoke(null);

			android.util.Log.i(tag, "COSDK version " + version);
		} catch (Exception e) {
		}
	}		
	public static void printFacebookSDK(String tag) {
		try {
			Class.forName(Channel.Facebook.getPackageName());
			// Reached only after the channel class loads; only ClassNotFoundException is caught
			// here.
			String version = com.facebook.Settings.getSdkVersion();
			android.util.Log.i(tag, "Facebook SDK version "+version);
		} catch (ClassNotFoundException e) {
		}
	}
	public static void printGooglePlaySDK(Context context, String tag) {
		try {
			Class.forName(Channel.GooglePlus.getPackageName());
			// The version is read from the integer resource bundled with the library; if that
			// resource is missing nothing is logged.
			int id = Utils.getResourceId(context, "integer", "google_play_services_version");
			if (id != 0) {
				String version = String.valueOf(context.getResources().getInteger(id));
				android.util.Log.i(tag, "GooglePlus SDK version "+version);
			}
		} catch (ClassNotFoundException e) {
		}
	}	
	public static void printKakaoSDK(String tag) {
		try {
			Class.forName(Channel.Kakao.getPackageName());
			// The version logged is a fixed string, not read from the SDK.
			String version = "1.3.2";
			android.util.Log.i(tag, "KaKao SDK version "+version);
		} catch (ClassNotFoundException e) {
		}
	}

	public static void printMSDK(String tag) {
		try {
			// Like printCOSDK, this calls the static version method through reflection and stays
			// silent on any failure.
			Class.forName(Channel.QQ.getPackageName());
			Class<?> cls = Class.forName("com.tencent.msdk.api.WGPlatform");
			Method goVersion = cls.getDeclaredMethod("WGGetVersion");
			String version =  (String)goVersion.invoke(null);

			android.util.Log.i(tag, "MSDK version "+version);
		} catch (Exception e) {
		}	
	}
	
	public static void printNaverSDK(String tag) {
		try {
			Class.forName(Channel.Naver.getPackageName());
			// The version logged is a fixed string, not read from the SDK.
			String version = "4.1.3";
			android.util.Log.i(tag, "Naver SDK version "+version);
		} catch (ClassNotFoundException e) {
		}	
	}
	 
	private static void setCookie(Context context, String domain){
		// Called before CookieManager is touched, and again for every domain.
		CookieHelper.start(context);
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		// Each named cookie is overwritten with an empty value and an expiry in the past, which
		// marks it expired for that domain.
		final String EXPIRED = ";expires=Sat, 1 Jan 2000 00:00:01 UTC";
		try {
			cookieManager.setCookie(domain, "PublicToken=" + EXPIRED);
			cookieManager.setCookie(domain, "UserToken=" + EXPIRED);
			cookieManager.setCookie(domain, "PersistentToken=" + EXPIRED);
			cookieManager.setCookie(domain, "PersistentSignToken=" + EXPIRED);
			cookieManager.setCookie(domain, "SecureToken=" + EXPIRED);
			cookieManager.setCookie(domain, "MobileVerification=" + EXPIRED);
			cookieManager.setCookie(domain, "UserNumber=" + EXPIRED);
			cookieManager.setCookie(domain, "DisplayCn=" + EXPIRED);
			cookieManager.setCookie(domain, "cn=" + EXPIRED);
			
			// Drops the just-expired entries; a failure here is only printed, and sync still runs
			// below.
			cookieManager.removeExpiredCookie();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Pushes the cookie changes to persistent storage.
		CookieSyncManager.getInstance().sync();
	}
	
	public static Object toJSON(Object object){
		try{
			// Maps become JSONObjects keyed by each key's toString, and values are converted
			// recursively.
			if (object instanceof Map) {
			    JSONObject json = new JSONObject();
			    Map map = (Map) object;
			    for (Object key : map.keySet()) {
			        json.put(key.toString(), toJSON(map.get(key)));
			    }
			    return json;
			}
			
			// Any Iterable, not just lists, becomes a JSONArray, with each element converted in
			// turn.
			if ((object instanceof Iterable)) {
				JSONArray array = new JSONArray();
				for (Object value : (Iterable)object) {
					array.put(toJSON(value));
				}
				return array;
			}
		}catch(Exception e){
			e.printStackTrace();
			// An exception at any level replaces only that level with an empty JSONObject, since
			// each nested call catches its own failures.
			return new JSONObject();
		}
		
		// Scalars, strings and existing JSON values pass through unchanged.
		return object;
	}
	
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			// Index order is kept, and nested values go through fromJson, so the list holds maps,
			// lists, nulls and plain values.
			list.add(fromJson(array.get(i)));
		}
		return list;
	}

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		// The keys come out in the JSONObject's own order, but the HashMap does not keep that
		// order.
		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = (String) keysItr.next();
			Object value = object.get(key);
			map.put(key, fromJson(value));
		}
		return map;
	}
}
