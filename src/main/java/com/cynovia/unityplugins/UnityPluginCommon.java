/*
 * Bridges a Unity game to Android: Unity calls these static methods, which either return device,
 * storage, network or display facts directly or post UI work through Common.runOnUiThred and
 * report back later with Common.SendMessageToUnity. Deep links flow from onNewIntent, or from the
 * launch intent on the first onResume, into onHandleOpenUrl(Intent), then onHandleOpenUrl(Uri),
 * then ProcessDeeplink. URIs that IsHandleByDeepLinkListener accepts are skipped there and left to
 * the listener installed by setDeepLinkDelegate. Static fields hold shared state: the one-time
 * resume flag, the loading overlay, the packet key, the cached screen-size array and the active
 * location request. A location request starts in TryGetLocation, may continue in
 * onRequestPermissionsResult, and ends in onGetLocationSuccess or onGetLocationFailed, both of
 * which tear the request down.
 */
package com.cynovia.unityplugins;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.AppEvents;
import net.zalvovan.Session;
import com.zalvovan.mherosgb.SRNativeActivity;
import com.cynovia.common.Common;
import com.cynovia.common.Devices;
import com.cynovia.common.Log;
import com.cynovia.location.SimpleLocation;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller shares one set of fields; the static initializer hands
 * this class to Common.addActivityHandler the first time the class is loaded.
 */
public class UnityPluginCommon {
    /**
     * Starts true and is cleared by the first onResume, so the launch intent is parsed once per
     * process; later links arrive through onNewIntent instead.
     */
    private static boolean flag = true;

    static {
        Log.Print("Created common plugin.");
        Common.addActivityHandler(UnityPluginCommon.class);
    }

    public static String getCallbackName() {
        return "Plugin Callback Object";
    }

    public static void create()
    {
        // layoutInDisplayCutoutMode exists only from API 28, so older devices skip this.
        // SHORT_EDGES lets the window draw into a cutout on the short edges, which is why
        // getSafeInsets must report an inset rectangle.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = UnityPlayer.currentActivity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            UnityPlayer.currentActivity.getWindow().setAttributes(lp);
        }
    }

    public static void onNewIntent(Intent intent)
    {
        // New intents always go through parsing, unlike onResume, which parses only once.
        Log.Print("onNewIntent");
        onHandleOpenUrl(intent);
    }

    public static void onResume() {
        // Without this guard every resume would replay the same launch intent and send its Unity
        // messages again.
        if (UnityPluginCommon.flag) {
            Log.Print("onResume");
            Intent intent = UnityPlayer.currentActivity.getIntent();
            onHandleOpenUrl(intent);
            UnityPluginCommon.flag = false;
        }
    }

    public static void setDeepLinkDelegate() {
        // The listener acts only on URIs that IsHandleByDeepLinkListener accepts, the same test
        // onHandleOpenUrl(Uri) uses to skip them, so each URI is handled on one path only.
        AppEvents.setDeepLinkListener(new AppEvents.DeepLinkListener() {
            @Override
            public void onDeepLink(Uri deepLink) {
                if (deepLink == null) {
                    Log.Print("[onDeepLink] uri is null!");
                    return;
                }
                if (!IsHandleByDeepLinkListener(deepLink)) {
                    return;
                }
                Log.Print("[onDeepLink] uri : " + deepLink.toString());
                String host = deepLink.getHost();
                // invitemessage is checked first, so a URI carrying both parameters opens the
                // share sheet and is not forwarded to ProcessDeeplink.
                if (APP_EVENT_MANAGER.equals(host)) {
                    if (deepLink.getQueryParameter(INVITE_MESSAGE_EVENT) != null) {
                        String invite_message = deepLink.getQueryParameter(INVITE_MESSAGE_EVENT);
                        Log.Print("[onDeepLink] invitemessage : " + invite_message);
                        String title = deepLink.getQueryParameter("title");
                        // A missing or empty title falls back to "Title". For example
                        // ?invitemessage=Hi&title=Share opens a chooser titled "Share" that shares
                        // the text "Hi".
                        if (title == null || "".equals(title)) {
                            title = "Title";
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, invite_message);
                        intent.setType("text/plain");
                        UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, title));
                    } else if (deepLink.getQueryParameter(MFF_DEEPLINK_EVENT) != null) {
                        // The payload sent to Unity comes from the r and d query parameters; see
                        // ProcessDeeplink.
                        ProcessDeeplink(deepLink);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the host is APP_EVENT_MANAGER and at least one of the two event
     * parameters is present. A null host fails the equals test, so such URIs return false.
     */
    public static boolean IsHandleByDeepLinkListener(Uri deepLink) {
        if (deepLink == null)
            return false;        
        String host = deepLink.getHost();
        if (APP_EVENT_MANAGER.equals(host)) {
            if (deepLink.getQueryParameter(INVITE_MESSAGE_EVENT) != null)
                return true;
            if (deepLink.getQueryParameter(MFF_DEEPLINK_EVENT) != null)
                return true;
        }
        return false;
    }

    /**
     * Push extras are checked before the action, so a "deeplink" extra reaches Unity as
     * OnPushClicked whatever the intent's action is. Only ACTION_VIEW intents then have their data
     * URI parsed. Any exception is logged and not rethrown, so a malformed intent cannot break the
     * lifecycle callback that passed it in.
     */
    public static void onHandleOpenUrl(Intent intent) {
        try {
            if (intent == null) {
                Log.Print("intent null!");
                return;
            }
            Log.Print("onHandleOpenUrl intent : " + intent.toString());

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("deeplink")) {
                    Common.SendMessageToUnity("OnPushClicked", bundle.getString("deeplink"));
                }
            }

            String action = intent.getAction();
            if (action == null) {
                Log.Print("action null!");
                return;
            }
            Log.Print("action : " + action);
            if (!Intent.ACTION_VIEW.equals(action)) {
                Log.Print("action not equal! " + Intent.ACTION_VIEW + "," + action);
                return;
            }

            // getData can be null; the Uri overload logs that and returns.
            onHandleOpenUrl(intent.getData());
        } catch (Exception ex) {
            Log.PrintError("onHandleOpenUrl: exception=" + ex.toString());
        }
    }

    /**
     * Routes by host and path. For example app.event.manager/coppa/resetsession resets the Session
     * and sends OnNewGame, and app.event.manager/reward sends OnAppEventsReward. A host equal to
     * the app's own package string goes to ProcessDeeplink. Any other host or path is ignored.
     */
    public static void onHandleOpenUrl(Uri uri) {
        try {
            if (uri == null) {
                Log.Print("uri null!");
                return;
            }

            // Leaves these URIs to the listener from setDeepLinkDelegate, so the two paths never
            // both act on one link.
            if (IsHandleByDeepLinkListener(uri))
                return;

            Log.Print("onHandleOpenUrl uri : " + uri.toString());
            String host = uri.getHost();
            if (host == null) {
                Log.Print("host null!");
                return;
            }

            Log.Print("host : " + host);
            if (host.equals(APP_EVENT_MANAGER)) {
                String path = uri.getPath();
                // A URI with no path cannot match either event, so it stops here.
                if (path == null) {
                    return;
                }
                Log.Print("path : " + path);

                if (path.equals("/coppa/resetsession")) {
                    // The session is reset before Unity is told, so the Unity side's handling of
                    // OnNewGame runs after the reset.
                    Session.getInstance().resetSession();
                    Common.SendMessageToUnity("OnNewGame", "");
                    return;
                }
                if (path.equals("/reward")) {
                    // The payload here is always the literal "/reward", because the path has just
                    // matched it.
                    Common.SendMessageToUnity("OnAppEventsReward", path);
                    return;
                }
            } else if (host.equals("com.zalvovan.mherosgb")) {
                ProcessDeeplink(uri);
            }
        } catch (Exception ex) {
            Log.PrintError("onHandleOpenUrl: exception=" + ex.toString());
        }
    }

    /**
     * Packs the query into JSON for Unity. For example ?r=shop&d=42 sends {"r":"shop","d":"42"};
     * without d only "r" is included, and without r nothing is sent. getQueryParameter returns the
     * decoded values.
     */
    public static void ProcessDeeplink(Uri uri) {
        try {
            if (uri == null) {
                Log.Print("uri null!");
                return;
            }
            Log.Print("ProcessDeeplink uri : " + uri.toString());

            JSONObject jdeeplink = new JSONObject();
            String path = uri.getQueryParameter("r");
            String data = uri.getQueryParameter("d");
            if (path == null) {
                Log.Print("req null!");
                return;
            }
            Log.Print("req : " + path);
            jdeeplink.put("r", path);
            if (data != null) {
                jdeeplink.put("d", data);
            }

            Common.SendMessageToUnity("OnHandleOpenUrl", jdeeplink.toString());
        } catch (Exception ex) {
            Log.PrintError("ProcessDeeplink: exception=" + ex.toString());
        }
    }

    /**
     * Uri.parse does not validate the string, and startActivity throws when no activity can view
     * the URI; that exception is not caught here.
     */
    public static void openWeb(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipMan;
        clipMan = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // "label" is only the clip's description; the copied content is the text alone.
        ClipData clip = ClipData.newPlainText("label", text);
        clipMan.setPrimaryClip(clip);
    }

    public static void keepScreenOn(final boolean enable) {
        // Window flags must be changed on the UI thread, so the change is posted there and may
        // take effect after this method returns.
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    UnityPlayer.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    UnityPlayer.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * getAdvertisingIdInfo blocks and must not run on the main thread. Any failure yields "", so
     * callers cannot tell an error apart from a missing id.
     */
    public static String getAdvertisingId() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
            return adInfo.getId();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * An exception becomes "", but a null result from Settings is returned as null; getDeviceID
     * differs by turning null into the text "null".
     */
    public static String getAndroidId() {
        try
        {
            return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
         }
        catch(Exception e)
        {
            return "";
        }        
    }

    /**
     * A failure returns false, the same value as a real "not limited" answer.
     */
    public static boolean isLimitAdTrackingEnable() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
            return adInfo.isLimitAdTrackingEnabled();
        } catch (Exception ex) {
            return false;
        }
    }

    public static String getProductName() {
        // labelRes is the resource id of the application label, which is resolved against the
        // current activity's resources.
        int stringId = UnityPlayer.currentActivity.getApplicationInfo().labelRes;
        return UnityPlayer.currentActivity.getString(stringId);
    }

    public static String getBundleVersion() {
        return Common.getBundleVersion(UnityPlayer.currentActivity);
    }

    public static String getTelecomOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        return carrierName;
    }

    /**
     * getExternalFilesDir returns the literal "" when no external directory exists, and that
     * selects the internal files path. A null from a failed mkdir is passed through.
     */
    public static String getCachePath() {
        String externalPath = getExternalFilesDir();
        return (externalPath != "" ? externalPath : getInternalFilesDir());
    }

    /**
     * Classifies the active network. A mobile connection with subtype GPRS, EDGE, CDMA, 1xRTT or
     * IDEN gives "2G"; LTE gives "LTE"; any other mobile subtype gives "3G". No active network, or
     * any non-mobile type, gives "WIFI".
     */
    public static String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null) {
            return "WIFI";
        } else if (activeNetworkInfo.getTypeName().equalsIgnoreCase("mobile")) {
            switch (activeNetworkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";
            }

            return "3G";
        } else {
            return "WIFI";
        }
    }

    public static String getMacAddress() {
        // The application context is used for the Wi-Fi service, not the activity.
        WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        return wInfo.getMacAddress();
    }

    /**
     * Reads the first line of cpu0's maximum frequency file, which holds kilohertz. For example
     * "2400000" is at least 1,000,000, so it becomes 2400000/1e6 = "2.4GHz". "800000" becomes
     * 800000/1000 = "800MHz", and that integer division truncates. An empty line or an IOException
     * leaves "".
     */
    public static String getProcessPrequency() {
        String result = "";
        try
        {
            String cmd = "cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
            Process proc = Runtime.getRuntime().exec(cmd);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String maxFreq = bufferedReader.readLine();
            if (!TextUtils.isEmpty(maxFreq)) {
                int maxProcessor = Integer.parseInt(maxFreq);
                if (maxProcessor >= 1000 * 1000) {
                    result = maxProcessor / (1000.0f * 1000.0f) + "GHz";
                } else {
                    result = maxProcessor / 1000 + "MHz";
                }
            }

            // The reader and process are released only on the success path; an IOException skips
            // them.
            bufferedReader.close();
            proc.destroy();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Non-null exactly while the overlay is attached. It is read and written only inside UI-thread
     * runnables and guards both branches, so repeated show or hide calls do nothing.
     */
    private static RelativeLayout loadingLayout_ = null;
    public static void showActivityIndicator(final boolean bShow) {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                if (bShow) {
                    if (loadingLayout_ != null) {
                        return;
                    }

                    loadingLayout_ = new RelativeLayout(UnityPlayer.currentActivity.getApplicationContext());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // The full-screen layout is added on top of the existing content; the spinner
                    // is centered in it by CENTER_IN_PARENT in params.
                    UnityPlayer.currentActivity.addContentView(loadingLayout_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ProgressBar progrssBar = new ProgressBar(UnityPlayer.currentActivity.getApplicationContext(), null, android.R.attr.progressBarStyleLarge);
                    loadingLayout_.addView(progrssBar, params);
                } else {
                    if (loadingLayout_ == null) {
                        return;
                    }
                    ((ViewManager) loadingLayout_.getParent()).removeView(loadingLayout_);
                    loadingLayout_ = null;
                }
            }
        });
    }

    public static void showExit(final String text) {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                // Expects "message&positive&negative", for example "Quit?&Yes&No". Fewer than
                // three parts shows nothing, parts after the third are ignored, and a message
                // containing "&" is cut at that point.
                final String[] contents = text.split("&");
                if (contents.length < 3) {
                    return;
                }

                String message = contents[0];
                AlertDialog.Builder builder= new AlertDialog.Builder(UnityPlayer.currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
                builder.setMessage(message);
                builder.setCancelable(true);

                builder.setPositiveButton(
                        contents[1],
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The positive button does not end the process itself; it only
                                // sends OnProcessKill to Unity and closes the dialog.
                                Common.SendMessageToUnity("OnProcessKill", "");
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton( contents[2],
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    public static void applicationQuit() {
        // killProcess ends this process; System.exit(1) follows as a second way to stop it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    public static void showAlert(final String text) {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                String message = text;
                AlertDialog.Builder builder= new AlertDialog.Builder(UnityPlayer.currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
                builder.setMessage(message);
                // Not cancelable, so only the OK button closes the dialog.
                builder.setCancelable(false);

                builder.setNeutralButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public static String getUUID() {   
        final String androidId;
        androidId = "" + Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is empty or equals this fixed value, a random UUID is stored in
        // "devicePrefs" under "device_id" and returned on every later call.
        if ("9774d56d682e549c".equals(androidId) || androidId.isEmpty()) {
            SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE);
            String device_id = prefs.getString("device_id", null);
            if (device_id == null) {
                device_id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("device_id", device_id);
                // commit writes synchronously, so the id is saved before it is returned.
                editor.commit();
            }
            return device_id;
        }
        // Both 64-bit halves are the id's String hashCode, sign-extended from int, so the same
        // ANDROID_ID always gives the same UUID without storing anything. For example a hashCode
        // of 1 gives 00000000-0000-0001-0000-000000000001, and -1 gives
        // ffffffff-ffff-ffff-ffff-ffffffffffff.
        return new UUID(androidId.hashCode(), androidId.hashCode()).toString();
    }

    /**
     * Computes the id once and caches it in "ff_openudid" with version 1. It is rebuilt only when
     * the stored version is below 1 or no id is stored, so the hardware values read below affect
     * only the first computation.
     */
    public static String getUUID2() {   
        String serial = null;
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences("ff_openudid", Context.MODE_PRIVATE);

        final int prefsVersion = prefs.getInt("version", 0);
        String deviceId = prefs.getString("device_id", null);

        if (prefsVersion < 1 || deviceId == null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version", 1);

            String serial1 = null;
            try {
                // Reads the ro.serialno system property by reflection, with "Unknown" as the
                // default; any failure leaves null, which becomes "0".
                final Class<?> c = Class.forName("android.os.SystemProperties");
                final Method get = c.getMethod("get", String.class, String.class);
                serial1 = (String) get.invoke(c, "ro.serialno", "Unknown");
            } catch (final Exception ignored) {
            }
            if (serial1 == null) {
                serial1 = "0";
            }
            // A second reflective read fills serial; any failure leaves it null, which becomes
            // "0".
            try {
                final Class<?> c = Class.forName("android.os.SystemProperties");
                final Method[] methods = c.getMethods();             
                final Object[] args = new Object[2];            
                args[0] = new String("ro.serialno");            
                args[1] = new String("Unknown");            
                serial = (String) methods[2].invoke(c, args);           
            } catch (final Exception ignored) {
            }
            if (serial == null) {
                serial = "0";
            }
            String android_id = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null or this fixed ANDROID_ID value is treated as "0".
            if (android_id == null || "9774d56d682e549c".equals(android_id)) {
                android_id = "0";
            }
            // Two keys are built: the first depends only on ANDROID_ID, the second on both serial
            // reads and ANDROID_ID. With id "abc" and both serials "0", both keys are "0,0,abc",
            // so both halves of the result match.
            String md5_1 = "0,0," + android_id;
            String md5_2 = serial1 + "," + serial + "," + android_id;
            // When all three inputs are "0", the second key becomes a random UUID, so the second
            // half differs per install.
            if ("0,0,0".equals(md5_2)) {
                md5_2 = UUID.randomUUID().toString();
            }
            String infos = Devices.getDeviceName();
            String deviceId1 = md5(md5_1 + infos);
            String deviceId2 = md5(md5_2 + infos);
            // Each half is 32 hex digits, so the stored id is 65 characters: half, dash, half.
            deviceId = deviceId1 + "-" + deviceId2;

            editor.putString("device_id", deviceId);
            editor.commit();
        }

        return deviceId;
    }

    /**
     * Hashes the string's default-charset bytes with MD5 and writes lowercase hex. Returns "" only
     * when MD5 is unavailable.
     */
    public final static String md5(final String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF stops negative bytes from sign-extending. For example byte -1
                // becomes 255 and gives "ff", and byte 10 gives "a", which is padded to "0a", so
                // the output is always 32 digits.
                String hex = Integer.toHexString(0xFF & bytes[i]);
                while (hex.length() < 2) hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back in order: SIM country, then network country, then the default locale's country,
     * which may itself be "".
     */
    public static String getCountry() {
        TelephonyManager telManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryCode = telManager.getSimCountryIso();
        if(simCountryCode.isEmpty()) {
            simCountryCode = telManager.getNetworkCountryIso();
        }
        if(simCountryCode.isEmpty()) {
            simCountryCode = Locale.getDefault().getCountry();
        }
        return simCountryCode;
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Locale.toString joins language and country with an underscore, for example "en_US".
        String current = locale.toString();
        return current;
    }

    /**
     * Returns "" when the system gives no external directory and null when creating it fails;
     * getCachePath treats only "" as the cue to use internal storage.
     */
    public static String getExternalFilesDir() {
        File dir = UnityPlayer.currentActivity.getExternalFilesDir(null);
        if (dir == null){
            return "";
        }
        // mkdir creates only the last path component, not missing parents.
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                return null;
            }
        }
        return dir.getAbsolutePath();
    }

    public static String getInternalFilesDir() {
        File dir = UnityPlayer.currentActivity.getFilesDir();
        if (dir == null){
            return "";
        }
        return dir.getAbsolutePath();
    }

    /**
     * Posts a notification whose tap launches SRNativeActivity as a launcher MAIN intent.
     * Notification id 1 and request code 0 are fixed, so each call replaces the previous
     * notification instead of adding another.
     */
    public static void localNotification(String title, String text)
    {
        Log.Print("call localNotification");
        Activity activity = UnityPlayer.currentActivity;
        // The small icon is the drawable named "app_icon", looked up by name through
        // Common.getDrawableResId.
        int resId = Common.getDrawableResId(activity, "app_icon");
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setComponent(new ComponentName(activity.getApplicationContext(), SRNativeActivity.class));
        PendingIntent intent = PendingIntent.getActivity(activity.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder = new Notification.Builder(activity.getApplicationContext());
        // From API 26 a notification must belong to a channel; creating a channel that already
        // exists does nothing, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "local_notification";
            NotificationChannel channel = new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        // The vibration pattern waits 1000 ms, vibrates 300 ms, then pauses 1000 ms; the light is
        // blue, on 1000 ms and off 300 ms. On API 26 and later the channel's settings take
        // precedence over these builder values.
        Notification noti = builder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(resId)
                .setContentIntent(intent)
                .setTicker(text)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setVibrate(new long[]{1000, 300, 1000})
                .setLights(Color.BLUE, 1000, 300)
                .build();
        notificationManager.notify(1, noti);
    }

    public static String getAppId() {
        Activity activity = UnityPlayer.currentActivity;
        Resources resources = activity.getResources();
        // Looks up the string resource named "app_id" at runtime; if it is absent, getIdentifier
        // returns 0 and getString throws.
        return resources.getString(resources.getIdentifier("app_id", "string", activity.getPackageName()));
    }

    /**
     * duration is handed to Toast.makeText, where 0 means LENGTH_SHORT and 1 means LENGTH_LONG.
     */
    public static void showToast(final String msg, final int duration) {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), msg, duration).show();
            }
        });
    }

    public static int getSDKVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getDeviceID() {
        // Concatenating with "" turns a null ANDROID_ID into the text "null".
        return "" + Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads GL_MAX_TEXTURE_SIZE from the current EGL context, so it only gives a meaningful value
     * on a thread that has a GL context current, such as Unity's render thread.
     */
    public static int getMaxTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext eglContext = egl.eglGetCurrentContext();
        GL10 gl = (GL10) eglContext.getGL();
        IntBuffer intBuffer = IntBuffer.allocate(1);
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, intBuffer);
        return intBuffer.get();
    }

    public static String getAesKey() {
        return "AES_KEY_PLACEHOLDER";
    }

    /**
     * Holds the key as bytes; setPacketKey writes it and getPacketKey reads it, and getPacketKey
     * returns "" until the first set.
     */
    private static byte[] packetKey_ = null;

    public static String getPacketKey() {
        if (packetKey_ == null) {
            return "";
        }

        try {
            // Decoding as UTF-8 restores the string that setPacketKey encoded with the platform
            // default charset, which is UTF-8 on Android.
            return new String(packetKey_, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static void setPacketKey(String encryptKey) {
        byte[] key = encryptKey.getBytes();
        // The array is reused when the new key has the same byte length and reallocated otherwise.
        // For example, after "abc" the key "xyz" overwrites the same three bytes, while "abcd"
        // allocates four.
        if (packetKey_ == null || key.length != packetKey_.length) {
            packetKey_ = new byte[key.length];
        }
        System.arraycopy(key, 0, packetKey_, 0, key.length);
    }

    /**
     * Each numbered case checks one or two fixed package names; type 2 and any unlisted value
     * return false.
     */
    public static boolean isAppInstalled(int type)
    {
        switch (type) {
            case 0:
                if (appInstalledOrNot("net.whatsapp.WhatsApp"))
                {
                    return true;
                }
                else if (appInstalledOrNot("com.whatsapp"))
                {
                    return true;
                }
                break;
            case 1:
                if (appInstalledOrNot("com.twitter.android"))
                {
                    return true;
                }
                break;
            case 3:
                if (appInstalledOrNot("jp.naver.line.android"))
                {
                    return true;
                }
               break;
            case 4:
                if (appInstalledOrNot("com.kakao.talk"))
                {
                    return true;
                }
                break;
            case 5:
                if (appInstalledOrNot("com.kakao.story"))
                {
                    return true;
                }
               break;
        }
        return false;
    }

    /**
     * getPackageInfo throws when the package is not visible to this app, so any exception means
     * "not installed".
     */
    private static boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        boolean isInstalled = false;

        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (Exception e) {
            isInstalled = false;
        } 

        return isInstalled;      
    }

    /**
     * Captured when the class is loaded, so ticks count from that moment, not from process start.
     */
    public static long startTime = System.nanoTime();

    public static long GetRealtimeSinceStartupTick()
    {
        long endTime = System.nanoTime();
        // Converts nanoseconds to milliseconds. For example a difference of 2,500,000,000 ns gives
        // 2500.
        long diff = (endTime - startTime) / (1000 * 1000);
        return diff;
    }

    public static long GetUsedMemory() {
        // Covers the Java heap only: the heap allocated so far minus the free part of it, not the
        // maximum heap.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public static long GetFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    private static SimpleLocation simpleLocation_ = null;
    private static final int REQUEST_LOCATION = 1234;
    /**
     * Routes SimpleLocation callbacks to the static handlers, which end the request after one
     * result.
     */
    private static SimpleLocation.Listener simpleLocationListener_ = new SimpleLocation.Listener()
    {
        public void onPositionChanged()
        {
            onGetLocationSuccess();
        }

        public void onUnableToGetPosition()
        {
            onGetLocationFailed("unable to get device's position");
        }
    };

    /**
     * Sends one fix, for example {"latitude":37.5,"longitude":127.0}, then stops updates and
     * clears simpleLocation_. Later callbacks find it null and do nothing, so each request yields
     * at most one message.
     */
    private static void onGetLocationSuccess()
    {
        if (simpleLocation_ != null)
        {
            JSONObject jLocation = new JSONObject();

            try
            {
                double lat = simpleLocation_.getLatitude();
                double lon = simpleLocation_.getLongitude();

                jLocation.put("latitude", lat);
                jLocation.put("longitude", lon);

                Log.Print("onPositionChanged: " + jLocation.toString());
                Common.SendMessageToUnity("OnGetLocation", jLocation.toString());
            }
            catch (JSONException e)
            {
                // The failure handler already tears down the request, so returning here skips a
                // second teardown.
                onGetLocationFailed(e.toString());
                return;
            }

            simpleLocation_.endUpdates();
            simpleLocation_.setListener(null);
            simpleLocation_ = null;
        }
    }

    /**
     * Acts only while a request is active; the error text is "" when the permission is refused.
     */
    private static void onGetLocationFailed(String error)
    {
        if (simpleLocation_ != null)
        {
            JSONObject jError = new JSONObject();
            try
            {
                // A failed put is only logged; OnGetLocationFailed is still sent, with whatever
                // jError holds.
                jError.put("error", error);
            }
            catch (JSONException ex)
            {
                Log.PrintError("onGetLocationFailed: exception=" + ex.toString());
            }
            Log.PrintError("onGetLocationFailed: " + jError.toString());
            Common.SendMessageToUnity("OnGetLocationFailed", jError.toString());

            simpleLocation_.endUpdates();
            simpleLocation_.setListener(null);
            simpleLocation_ = null;
        }
    }

    private final static int REQUEST_PERMISSION = 1;

    public static void requestDangerousPermissions()
    {
        if (getSDKVersion() < 23)
        {
            return;
        }
    }

    public static boolean onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        // Only REQUEST_LOCATION is consumed; returning false tells the caller that other request
        // codes were not handled here.
        switch (requestCode) {
            case REQUEST_LOCATION:
                // Requires exactly one result and that it is granted; any other outcome reports a
                // failure.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try
                    {
                        simpleLocation_ = new SimpleLocation(UnityPlayer.currentActivity, false, false, 1000, true);
                        simpleLocation_.setListener(simpleLocationListener_);
                        simpleLocation_.beginUpdates();
                    }
                    catch (Exception e)
                    {
                        Log.Print(e.toString());
                        onGetLocationFailed("");
                    }
                }
                else
                {
                    onGetLocationFailed("");
                }
                // True for this code whatever the outcome, because the result was consumed here.
                return true;
        }
        return false;
    }

    public static void TryGetLocation ()
    {
        // The permission check and SimpleLocation creation run on the UI thread, so results always
        // arrive later as messages.
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Log.Print("Trying to get gps location ...");
                    Common.RequestPermissionResult result = Common.requestPermission( Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_LOCATION );
                    // Allowed starts updates at once and Denied reports failure; any other result
                    // starts nothing here, and the answer comes back through
                    // onRequestPermissionsResult under REQUEST_LOCATION.
                    if(result == Common.RequestPermissionResult.Allowed)
                    {
                        simpleLocation_ = new SimpleLocation(UnityPlayer.currentActivity, false, false, 1000, true);
                        simpleLocation_.setListener(simpleLocationListener_);
                        simpleLocation_.beginUpdates();
                    }
                    else if(result == Common.RequestPermissionResult.Denied)
                    {
                        onGetLocationFailed("");
                    }
                }
                catch (Exception e)
                {
                    onGetLocationFailed(e.toString());
                }
            }
        });
    }

    /**
     * Reports system-wide available RAM in bytes, unlike GetFreeMemory, which covers only this
     * process's heap.
     */
    public static long getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    public static long getMemoryThreshold() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.threshold;
    }

    /**
     * The system sets lowMemory once available memory falls to or below the threshold returned by
     * getMemoryThreshold.
     */
    public static boolean isLowMemory() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.lowMemory;
    }

    /**
     * Multiplies blocks available to apps by block size in BigInteger. For example 1,000,000
     * blocks × 4096 gives 4,096,000,000 bytes.
     */
    public static long GetFreeDiskSpace(boolean external) {
        StatFs stats = getStats(external);
        long availableBlocks = stats.getAvailableBlocksLong();
        long size = stats.getBlockSizeLong();
        BigInteger availableSpace = BigInteger.valueOf(availableBlocks);
        BigInteger blockSize = BigInteger.valueOf(size);
        long availableBytes = availableSpace.multiply(blockSize).longValue();
        return availableBytes;
    }

    public static long GetUsedDiskSpace(boolean external) {
        StatFs stats = getStats(external);
        long totalBlocks = stats.getBlockCountLong();
        long size = stats.getBlockSizeLong();
        // Uses free blocks, which include blocks reserved from apps, so used plus GetFreeDiskSpace
        // can be less than the total.
        long availableBlocks = stats.getFreeBlocksLong();

        BigInteger totalSpace = BigInteger.valueOf(totalBlocks);
        BigInteger blockSize = BigInteger.valueOf(size);
        BigInteger availableSpace = BigInteger.valueOf(availableBlocks);

        // For example 2,000,000 total and 500,000 free blocks of 4096 bytes give (2,000,000 −
        // 500,000) × 4096 = 6,144,000,000 bytes.
        BigInteger usedSpace = totalSpace.multiply(blockSize).subtract(availableSpace.multiply(blockSize));
        long usedBytes = usedSpace.longValue();
        return usedBytes;
    }

    private static StatFs getStats(boolean external) {
        // Non-external reads the system root directory (/system), not the app data partition.
        String dir = (external) ? Environment.getExternalStorageDirectory().getAbsolutePath () : Environment.getRootDirectory().getAbsolutePath();
        StatFs stats = new StatFs(dir);
        return stats;
    }

    /**
     * Returns false when the permission is already granted, and true when the system would not
     * show a rationale. That state covers both "never asked yet" and "denied with don't ask
     * again", and this method cannot tell the two apart.
     */
    public static boolean requestPermissionUndefined(String permission)
    {
        int val = PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, permission);
        if (val == PermissionChecker.PERMISSION_GRANTED) {
            return false;
        }

        boolean isUndefined = !UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(permission);
        return isUndefined;
    }

    public static void TryRequestPermission() {
        Common.runOnUiThred(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.Print("Trying to Request Permission ...");
                    // Requests every permission the manifest declares, all under
                    // REQUEST_PERMISSION. When none are declared requestedPermissions is null, and
                    // the resulting exception is logged.
                    PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
                    String[] permissions = info.requestedPermissions;
                    Common.requestPermissions(permissions, REQUEST_PERMISSION);
                    for (int i = 0; i < permissions.length; i++) {
                        Log.Print("Requested Permission : " + permissions[i]);
                    }
                } catch (Exception e) {
                    Log.PrintError("TryRequestPermission: exception = " + e.toString());
                }
            }
        });
    }

    public static boolean isNetworkConnected() {
        // Starts true, so an exception while querying reports the device as connected; only a
        // missing or unconnected network gives false.
        boolean result = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) {
                result = false;
            }
        } catch (Exception ex) {
            Log.PrintError("isNetworkConnected: exception=" + ex.toString());
        }

        return result;
    }

    /**
     * Returns {x, y, width, height} in decor-view pixels, and the full view {0, 0, w, h} before
     * API 28, when there is no cutout data, or on failure. The view size is 0 before the first
     * layout.
     */
    public static float[] getSafeInsets() {
        int screenWidth = UnityPlayer.currentActivity.getWindow().getDecorView().getWidth();
        int screenHeight = UnityPlayer.currentActivity.getWindow().getDecorView().getHeight();
        Log.Print("getSafeInsets - screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
		float[] safeArea = new float[] { 0.0f, 0.0f, screenWidth, screenHeight };
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                DisplayCutout cutout = UnityPlayer.currentActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (cutout != null) {
                    // The larger side inset is applied to both sides. For example a 2400x1080 view
                    // with left 80, right 0, top 0 and bottom 0 gives {80, 0, 2240, 1080}.
                    safeArea[0] = cutout.getSafeInsetLeft() > cutout.getSafeInsetRight() ? cutout.getSafeInsetLeft() : cutout.getSafeInsetRight();
                    safeArea[1] = cutout.getSafeInsetBottom();
                    safeArea[2] -= safeArea[0] * 2;
                    safeArea[3] -= cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();
                    Log.Print("getSafeInsets - safeArea[0] = " + safeArea[0] + ", safeArea[1] = " + safeArea[1] + ", safeArea[2] = " + safeArea[2] + ", safeArea[3] = " + safeArea[3]);

                    float scaleX = UnityPlayer.currentActivity.getWindow().getDecorView().getScaleX();
                    float scaleY = UnityPlayer.currentActivity.getWindow().getDecorView().getScaleY();
                    safeArea[0] *= scaleX;
                    safeArea[1] *= scaleX;
                    safeArea[2] *= scaleY;
                    safeArea[3] *= scaleY;   
					Log.Print("getSafeInsets - view.scaleX = " + scaleX + ", view.scaleY = " + scaleY);             
                } else {
                    Log.Print("Model : " + Build.MODEL + ", Device : " + Build.DEVICE);
                    // One device model reports no cutout, so a fixed 104-pixel margin is applied
                    // on each side and 208 is taken from the width.
                    if(Build.MODEL.equals("SM-F907N")) {
                        safeArea[0] = 104.0f;
                        safeArea[1] = 0.0f;
                        safeArea[2] -= 208.0f;
                        safeArea[3] -= 0.0f;
                        Log.Print("SM-F907N getSafeInsets - safeArea[0] = " + safeArea[0] + ", safeArea[1] = " + safeArea[1] + ", safeArea[2] = " + safeArea[2] + ", safeArea[3] = " + safeArea[3]);

                        float scaleX = UnityPlayer.currentActivity.getWindow().getDecorView().getScaleX();
                        float scaleY = UnityPlayer.currentActivity.getWindow().getDecorView().getScaleY();
                        safeArea[0] *= scaleX;
                        safeArea[1] *= scaleX;
                        safeArea[2] *= scaleY;
                        safeArea[3] *= scaleY;
                        Log.Print("SM-F907N getSafeInsets - view.scaleX = " + scaleX + ", view.scaleY = " + scaleY);  
                    }
                }
            }
        } catch (Exception ex) {
            Log.PrintError("getSafeInsets: exception=" + ex.toString());
        }

		return safeArea;
	}

    /**
     * One shared array is returned on every call and overwritten by the next call, so callers must
     * copy values they want to keep.
     */
    private static int screenSize[] = new int[2];

    public static int[] getScreenSize() {
        screenSize[0] = UnityPlayer.currentActivity.getWindow().getDecorView().getWidth();
        screenSize[1] = UnityPlayer.currentActivity.getWindow().getDecorView().getHeight();
        return screenSize;
    }

    /**
     * Infers the natural orientation from rotation and current shape. If rotation is 0 or 180 with
     * a taller view, or 90 or 270 with a wider view, the device is naturally portrait; otherwise
     * it is naturally landscape. For example a phone at ROTATION_90 measuring 2400x1080 gives
     * LANDSCAPE, and a tablet at ROTATION_90 measuring 800x1280 gives PORTRAIT.
     */
    public static int getScreenOrientation() {
        // The initial value is always replaced, because each switch has a default; the result is
        // an ActivityInfo.SCREEN_ORIENTATION_ value.
        int orientation = Configuration.ORIENTATION_LANDSCAPE;
        int rotation = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // A square view fails both shape tests and is treated as naturally landscape.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                height > width) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        width > height)) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.Print("Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.Print("Unknown screen orientation. Defaulting to landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        Log.Print("getScreenOrientation : " + orientation);
        return orientation;
    }
    /**
     * Host that marks app-event URIs; the next two constants are the query parameter names that
     * send a URI to the listener path.
     */
    private static final String APP_EVENT_MANAGER = "app.event.manager";
    private static final String MFF_DEEPLINK_EVENT = "mffdeeplink";
    private static final String INVITE_MESSAGE_EVENT = "invitemessage";
    private static final int WRIET_EXTERNAL_STORAGE = 1233;
   
    /**
     * Reads and then resets the shortcut type, so a second call returns "0" until Common stores a
     * new value.
     */
    public static String getShortcutItemType() {
        String shortcutItemType = Common.getShortcutItemType();
        Common.setShortcutItemType("0");
        return shortcutItemType;
    }
}
