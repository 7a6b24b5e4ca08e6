/*
 * Holds the SDK's process-wide configuration singleton. Defaults are set in the constructor and
 * then overwritten by text values from res/xml/nmconfiguration.xml. checkDynamicConfiguration can
 * later apply key=value pairs from a stored custom configuration string. The Context used for
 * resources, manifest metadata, permission checks and SessionDataManager calls is captured only
 * once, while the singleton is being built. checkConfiguration validates gameCode, zone and
 * market, then runs the Play Services, COSDK metadata and manifest permission checks. Setters and
 * getters let callers override values at runtime, and print and toString dump the current state.
 */
package net.zalvovan.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import net.zalvovan.Channel;
import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.util.Utils;

import org.xmlpull.v1.XmlPullParser;

public class ConfigurationImpl {
    /**
     * Tag for every log line written by this class; it is the fully qualified class name.
     */
    public final static String TAG = ConfigurationImpl.class.getCanonicalName();
    
    public static int latencyChance = 0;
    
    private String gameCode;
    private String zone;
    /**
     * Starts as "google", is replaced by the XML text if a market tag exists, and is reset to
     * "google" by checkConfiguration if it ends up empty.
     */
    private String market;               //google, tStore, olleh, nStore
    private boolean useLog;
    private int httpTimeOutSec;
    private boolean usePush;
    private boolean useFixedPlayerID;
    private String gmc2Url;

    /**
     * Assigned only inside initWithXml. If neither the session activity nor
     * Configuration.getContext() was available when the singleton was created, it stays null for
     * the life of the process. Then checkPermission, checkPushIcon and checkDynamicConfiguration
     * log and return early.
     */
    private Context context;

    /**
     * Kept as a string and only passed through the getter and setter here; toString and print do
     * not include it.
     */
    private String localizedLevel; // default 1

    /**
     * Private so that the only instance is the one built by the holder class.
     */
    private ConfigurationImpl() {
        useLog = false;
        usePush = true;
        useFixedPlayerID = false;
        market = "google";

        httpTimeOutSec = 15;

        localizedLevel = "1";

        // Defaults must be assigned before this call so that XML values overwrite them, while tags
        // missing from the XML leave the defaults in place.
        initWithXml();
    }

    /**
     * Initialization-on-demand holder: the JVM initialises this nested class once, on the first
     * getInstance call. The constructor, and with it the XML load and context capture, runs at
     * that moment. Calling getInstance before a context is available fixes context as null.
     */
    private static class ConfiguraionImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfiguraionImplHolder.instance;
    }

    /**
     * This method initialize "nmconfiguration.xml" values.
     * if context is null return.
     */
    private void initWithXml() {
        // The session's activity is tried first as the context source.
        Activity act = SessionImpl.getInstance().getActivity();
        if(act != null) {
            context = act;
        }

        // Assigned second, so Configuration.getContext() wins whenever both sources are non-null.
        if(Configuration.getContext() != null) {
            context = Configuration.getContext();
        }

        if(context == null) {
            android.util.Log.e(TAG, "context is null");
            return;
        }

        // getIdentifier returns 0 when the app has no such xml resource, so the defaults are kept.
        int id = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        if(id == 0) {
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
            return;
        }

        XmlResourceParser parser = context.getResources().getXml(id);
        loadXml(parser);
    }

    /**
     * Walks the pull-parser events and remembers the name of the latest start tag. On each TEXT
     * event it stores the text into the field matching that name. Any exception ends the loop and
     * is logged, and fields assigned before the failure keep their new values.
     */
    private void loadXml(XmlPullParser parser) {
        int eventType;
        String tagName = null;
        try{
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.END_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    // Tag names are matched ignoring case, and text under unrecognised tags is
                    // skipped.
                    if (tagName.equalsIgnoreCase("gameCode")) {
                        gameCode = parser.getText();
                    } else if (tagName.equalsIgnoreCase("zone")) {
                        zone = parser.getText();
                    } else if (tagName.equalsIgnoreCase("market")) {
                        market = parser.getText();
                    } else if (tagName.equalsIgnoreCase("useLog")) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case; any
                        // other text, including "yes" or "1", gives false.
                        useLog = Boolean.parseBoolean(parser.getText());
                    } else if (tagName.equalsIgnoreCase("httpTimeOutSec")) {
                        String tm = parser.getText();
                        // isDigitsOnly rejects a sign, so "-5" takes the error branch and the
                        // default 15 stays. "0" passes this test but fails the next one. A digit
                        // string too large for int makes parseInt throw, which the outer catch
                        // turns into a parse failure.
                        if(!TextUtils.isEmpty(tm) && TextUtils.isDigitsOnly(tm)) {
                            int time = Integer.parseInt(tm);
                            // Example: "30" gives httpTimeOutSec = 30, while "0" logs an error and
                            // leaves the previous value.
                            if(time > 0) {
                                httpTimeOutSec = time;
                            } else {
                                Log.e(TAG, "httpTimeOutSec <= 0");
                            }
                        } else {
                            Log.e(TAG, "httpTimeOutSec is null or empty or not digits");
                        }
                    } else if (tagName.equalsIgnoreCase("usePush")) {
                        usePush = Boolean.parseBoolean(parser.getText());
                    } else if (tagName.equalsIgnoreCase("useFixedPlayerID")) {
                        useFixedPlayerID = Boolean.parseBoolean(parser.getText());
                    } else if (tagName.equalsIgnoreCase("gmc2Url")) {
                        gmc2Url = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                // Advancing inside the loop is what eventually reaches END_DOCUMENT.
                eventType = parser.next();
            }
        } catch (Exception e){
            Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /**
     * Expects "key=value" pairs joined by "&". For example, "zone=dev&useLog=true" makes two
     * setDynamicConfiguration calls. A pair with no "=", or an empty value such as "zone=", passes
     * a null value, which the setter rejects. For "a=b=c" only "b" is used as the value.
     */
    private void initDynamicConfigurationValue(String customConfig) {
        android.util.Log.v(TAG, "initDynamicConfigurationValue : " + customConfig);
        if(!TextUtils.isEmpty(customConfig)) {
            String[] cfgAry = customConfig.split("&");
            String[] temp = null;
            for (String cfg : cfgAry) {
                temp = cfg.split("=");
                setDynamicConfiguration(temp[0], temp.length > 1 ? temp[1] : null);
            }
        }
    }

    /*
     * Local configuration
     * check game code, zone, market
     */
    public boolean checkConfiguration() {
        boolean ret = false;

        if(TextUtils.isEmpty(gameCode)) {
            StringBuffer buf = new StringBuffer();
            buf.append("gameCode is not setting.\n");
            buf.append("<!-- set your issued gameCode -->\n");
            buf.append("<gameCode>banana</gameCode>");
            Log.e(TAG, buf.toString());
        } else if(TextUtils.isEmpty(zone)) {
            StringBuffer buf = new StringBuffer();
            buf.append("zone is not setting.\n");
            buf.append("<!-- dev, real -->\n");
            buf.append("<zone>real</zone>");
            Log.e(TAG, buf.toString());
        } else {
            Log.v(TAG, "check zone");
            boolean tmp = (
                    zone.equalsIgnoreCase("dev") ||
                    zone.equalsIgnoreCase("beta") ||
                    zone.equalsIgnoreCase("alpha") ||
                    zone.equalsIgnoreCase("real"));
            if(tmp) {
                if(TextUtils.isEmpty(market)) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("nmconfiguration.xml is wrong.\n");
                    buf.append("market is not setting.\n");
                    buf.append("<!-- google, tStore, olleh, nStore, uPlus -->\n");
                    buf.append("<market>google</market>");
                    Log.w(TAG, buf.toString());
                    market = "google";
                }

                // Its boolean result is ignored, so a missing Play Services setup only produces
                // log output and never makes the check fail.
                checkIncludeGooglePlayServiceLibrary();

                // checkPermission runs only if the COSDK metadata check passes, so a COSDK failure
                // also skips the permission and push icon checks.
                if( checkCOSDKConfig() ) {
                    ret = checkPermission();
                }
            } else {
                Log.e(TAG, "zone is wrong : " + zone);
            }
        }

        return ret;
    }

    /**
     * Returns true only when the GooglePlus channel SDK is present and the manifest metadata
     * "com.google.android.gms.version" reads as non-zero.
     */
    private boolean checkIncludeGooglePlayServiceLibrary() {
        boolean ret=false;
        if(!Utils.checkSDK(Channel.GooglePlus)){
            Log.w(TAG, "google-play-services-library not included");

        } else{
            int ver = Utils.getMetaDataInteger(context, "com.google.android.gms.version");
            Log.v(TAG, "com.google.android.gms.version : " + ver);
            // A value of 0 is taken to mean the meta-data entry is absent.
            if( ver == 0) {
                StringBuffer buf = new StringBuffer();
                buf.append("com.google.android.gms.version not found\n");
                buf.append("please check your AndroidManifest.xml\n");
                buf.append("<meta-data\n");
                buf.append("android:name=\"com.google.android.gms.version\"\n");
                buf.append("android:value=\"@integer/google_play_services_version\"/>\n");
                Log.e(TAG, buf.toString());

            } else{
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns true right away when the CO channel SDK is absent. Otherwise it requires the app id,
     * key and secret metadata, in that order. The first empty one logs a manifest snippet for it
     * and returns false, and the later ones are not read.
     */
    private boolean checkCOSDKConfig() {
        boolean ret = true;
        if(!Utils.checkSDK(Channel.CO)) {
            Log.v(TAG, "COSDK not included");
            return ret;
        }

        String appID = Utils.getMetaDataString(context, "cosdk.global.app.id");
        if( TextUtils.isEmpty(appID) ) {
            StringBuffer buf = new StringBuffer();
            buf.append("cosdk.global.app.id not found\n");
            buf.append("please check your AndroidManifest.xml\n");
            buf.append("<meta-data\n");
            buf.append("android:name=\"cosdk.global.app.id\"\n");
            buf.append("android:value=\"@string/cosdkGlobalAppID\"/>\n");
            Log.e(TAG, buf.toString());
            ret = false;

        } else {
            String appKey = Utils.getMetaDataString(context, "cosdk.global.app.key");
            if(TextUtils.isEmpty(appKey)) {
                StringBuffer buf = new StringBuffer();
                buf.append("cosdk.global.app.key not found\n");
                buf.append("please check your AndroidManifest.xml\n");
                buf.append("<meta-data\n");
                buf.append("android:name=\"cosdk.global.app.key\"\n");
                buf.append("android:value=\"@string/cosdkGlobalAppKey\"/>\n");
                Log.e(TAG, buf.toString());
                ret = false;

            } else {
                String appSecret = Utils.getMetaDataString(context, "cosdk.global.app.secret");
                if(TextUtils.isEmpty(appSecret)) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("cosdk.global.app.secret not found\n");
                    buf.append("please check your AndroidManifest.xml\n");
                    buf.append("<meta-data\n");
                    buf.append("android:name=\"cosdk.global.app.secret\"\n");
                    buf.append("android:value=\"@string/cosdkGlobalAppSecret\"/>\n");
                    Log.e(TAG, buf.toString());
                    ret = false;

                } else {
                    Log.v(TAG, "configuraion is setted.");
                }
            }
        }

        return ret;
    }

    /**
     * The first three permission checks only warn and never change the result. The block after
     * them collects every missing required permission into one manifest snippet, logged once at
     * the end, and returns false if any are missing. QQ and CO add their own lists. If both SDKs
     * are present, a missing ACCESS_WIFI_STATE or READ_PHONE_STATE is listed twice.
     */
    private boolean checkPermission() {
        if(context == null) {
            Log.e(TAG, "context is null");
            return false;
        }

        // Kept in a variable because the QQ branch below reuses this result instead of checking
        // again.
        boolean canAlertWindow = Utils.checkPermission(context, "android.permission.SYSTEM_ALERT_WINDOW");
        if(!canAlertWindow) {
            Log.w(TAG, "\"android.permission.SYSTEM_ALERT_WINDOW\" permission denied");
        }

        boolean canMsg = Utils.checkPermission(context, "com.google.android.c2dm.permission.RECEIVE");
        if(!canMsg) {
            Log.w(TAG, "com.google.android.c2dm.permission.RECEIVE\" permission denied");
        }

        if(!Utils.checkPermission(context, context.getPackageName() + ".permission.C2D_MESSAGE")) {
            Log.w(TAG, context.getPackageName() + ".permission.C2D_MESSAGE permission denied");
        }

        // Only logs; its outcome does not affect the returned result.
        checkPushIcon();

        boolean result = true;
        StringBuffer message = new StringBuffer();
        message.append("Check AndroidManifest.xml\n");
        message.append("<manifest>\n");
        message.append("   <application>\n");

        if(!Utils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            message.append("       <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />\n");
            result = false;
        }
        if(!Utils.checkPermission(context, "android.permission.INTERNET")) {
            message.append("       <uses-permission android:name=\"android.permission.INTERNET\" />\n");
            result = false;
        }
        if(!Utils.checkPermission(context, "android.permission.VIBRATE")) {
            message.append("       <uses-permission android:name=\"android.permission.VIBRATE\" />\n");
            result = false;
        }
        if(!Utils.checkPermission(context, "android.permission.WAKE_LOCK")) {
            message.append("       <uses-permission android:name=\"android.permission.WAKE_LOCK\" />\n");
            result = false;
        }
        if(!Utils.checkPermission(context, "android.permission.GET_TASKS")) {
            message.append("       <uses-permission android:name=\"android.permission.GET_TASKS\" />\n");
            result = false;
        }
        if(Utils.checkSDK(Channel.QQ)) {
            if(!Utils.checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                message.append("       <uses-permission android:name=\"android.permission.ACCESS_WIFI_STATE\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                message.append("       <uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.CHANGE_WIFI_STATE")) {
                message.append("       <uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.READ_PHONE_STATE")) {
                message.append("       <uses-permission android:name=\"android.permission.READ_PHONE_STATE\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.RESTART_PACKAGES")) {
                message.append("       <uses-permission android:name=\"android.permission.RESTART_PACKAGES\" />\n");
                result = false;
            }
            // For QQ, a missing SYSTEM_ALERT_WINDOW counts as an error, although above it only
            // produced a warning.
            if(!canAlertWindow) {
                message.append("       <uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                message.append("       <uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.BLUETOOTH")) {
                message.append("       <uses-permission android:name=\"android.permission.BLUETOOTH\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.BLUETOOTH_ADMIN")) {
                message.append("       <uses-permission android:name=\"android.permission.BLUETOOTH_ADMIN\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.RECEIVE_BOOT_COMPLETED")) {
                message.append("       <uses-permission android:name=\"android.permission.RECEIVE_BOOT_COMPLETED\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.BROADCAST_STICKY")) {
                message.append("       <uses-permission android:name=\"android.permission.BROADCAST_STICKY\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.WRITE_SETTINGS")) {
                message.append("       <uses-permission android:name=\"android.permission.WRITE_SETTINGS\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.KILL_BACKGROUND_PROCESSES")) {
                message.append("       <uses-permission android:name=\"android.permission.KILL_BACKGROUND_PROCESSES\" />\n");
                result = false;
            }
        }
        if(Utils.checkSDK(Channel.CO)) {
            if(!Utils.checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                message.append("       <uses-permission android:name=\"android.permission.ACCESS_WIFI_STATE\" />\n");
                result = false;
            }
            if(!Utils.checkPermission(context, "android.permission.READ_PHONE_STATE")) {
                message.append("       <uses-permission android:name=\"android.permission.READ_PHONE_STATE\" />\n");
                result = false;
            }
        }

        if(!result) {
            message.append("   </application>\n");
            message.append("</manifest>");
            Log.e(TAG, message.toString());
        }

        return result;
    }

    /**
     * Looks up the app's own ApplicationInfo to read targetSdkVersion, and logs whether a drawable
     * named "push_icon" exists.
     */
    private void checkPushIcon() {
        if(context == null) {
            Log.e(TAG, "context is null");
            return;
        }

        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            // The icon is checked only for apps targeting API level 21 or higher; older targets
            // skip the lookup.
            if(info.targetSdkVersion >= 21) {
                int id = Utils.getDrawableId(context, "push_icon");
                // A resource id of 0 means no drawable with that name was found.
                if(id == 0) {
                    Log.w(TAG, "\"push_icon\" is not contations at res. please check your resources");
                } else{
                    Log.v(TAG, "\"push_icon\" founded");
                }
            }
        } catch(NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * checkDynamicConfiguration.
     * This method initialize custom configuration values.
     */
    public void checkDynamicConfiguration() {
        if(context == null){
            Log.w(TAG, "context is null");
            return;
        }
        String cfg = SessionDataManager.getCustomConfiguration(context);
        initDynamicConfigurationValue(cfg);
    }

    /*
     * Set custom configuration
     * zone : Service environment. dev, beta, alpha, real
     */
    private void setDynamicConfiguration(String key, String value) {
        if(TextUtils.isEmpty(key)) {
            android.util.Log.w(TAG, "key is null or empty");
        } else if(TextUtils.isEmpty(value)) {
            android.util.Log.w(TAG, "value is null or empty");
        } else {
            if(key.equalsIgnoreCase("zone")) {
                zone = value;
                android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);

            } else if(key.equalsIgnoreCase("useLog")) {
                useLog = Boolean.parseBoolean(value);
                android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);

            } else if(key.equalsIgnoreCase("useTraceLog")) {
                boolean ret = Boolean.parseBoolean(value);
                android.util.Log.d(TAG, "set " + key + " : " + value);
                Log.useTraceLog = ret;

            } else {
                android.util.Log.w(TAG, "Wrong key name key : " + key + ", value : " + value);
            }
        }
    }

    /*
     * Set custom HTTP timeout seconds
     * sec : Default HTTP timeout Seconds.
     */
    public void setHttpTimeOutSec(int sec) {
        if(sec <= 0) {
            Log.e(TAG, "httpTimeOutSec >= 0");
        } else {
            httpTimeOutSec = sec;
        }
    }

    /**
     * setUseFixedPlayerID.
     * Set usage mode PlayerID
     * @param fix 
     */
    public void setUseFixedPlayerID(boolean fix) {
        useFixedPlayerID = fix;
    }

    /**
     * setUsePush
     * Set usage push
     * @param use
     */
    public void setUsePush(boolean use) {
        usePush = use;
    }
    
    /**
     * setUseLog.
     * Set usage log
     * @param use
     */
    public void setUseLog(boolean use) {
        useLog = use;
    }
    public boolean getUseLog() {
        return useLog;
    }

    /**
     * Known market names are stored in a fixed spelling, so "TSTORE" becomes "tStore". An empty
     * value falls back to "google". Any other value, such as "uPlus", is stored exactly as given
     * after a warning.
     */
    public void setMarket(String marketVal) {

        if(TextUtils.isEmpty(marketVal)) {
            market = "google"; //default

        } else if(marketVal.equalsIgnoreCase("nStore")){
            market = "nStore";

        } else if(marketVal.equalsIgnoreCase("olleh")){
            market = "olleh";

        } else if(marketVal.equalsIgnoreCase("tStore")){
            market = "tStore";

        } else if(marketVal.equalsIgnoreCase("google")){
            market = "google";

        } else {
            Log.w(TAG, "Undefined value. " + marketVal);
            market = marketVal;
        }
    }

    public void setGameCode(String id) {
        gameCode = id;
    }
    public String getGameCode() {
        return gameCode;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
    public String getZone() {
        return zone;
    }

    public String getMarket() {
        return market;
    }

    public boolean getUsePush() {
        return usePush;
    }

    public boolean getUseFixedPlayerID() {
        return useFixedPlayerID;
    }

    public int getHttpTimeOutSec() {
        return httpTimeOutSec;
    }

    public int getUpdateGMC2DataIntervalHour() {
        return 0;
    }

    public void setUpdateGMC2DataIntervalHour(int intervalHour) {
    }

    public String getGMC2Url () {
        return gmc2Url;
    }

    /**
     * Not kept in this object; each call reads the language from SessionDataManager using the
     * captured context.
     */
    public String getLanguage () {
        return SessionDataManager.getLanguage(context);
    }

    /**
     * The language is saved through SessionDataManager before SessionImpl.setLanguage() is called,
     * and that call passes no argument.
     */
    public void setLanguage(String lang) {
        SessionDataManager.setLanguage(context, lang);
        Log.d(TAG, "Save language : " + lang);
        SessionImpl.getInstance().setLanguage();
    }

    public void setLocalizedLevel(String localizedLevel) {
        this.localizedLevel = localizedLevel;
    }

    public String getLocalizedLevel() {
        return localizedLevel;
    }

    public void setGMC2Url (String gmc2Url) {
        this.gmc2Url = gmc2Url;
    }

    /**
     * Covers eight fields; localizedLevel is left out.
     */
    @Override
    public String toString() {
        return "ConfigurationImpl{" +
                "GameCode=" + gameCode +
                ", Zone=" + zone +
                ", Market=" + market +
                ", UseLog=" + useLog +
                ", HttpTimeOutSec=" + httpTimeOutSec +
                ", UsePush=" + usePush +
                ", UseFixedPlayerID=" + useFixedPlayerID +
                ", GMC2Url=" + gmc2Url +
                '}';
    }

    /**
     * Writes through android.util.Log directly under a fixed tag, at info level. It logs the SDK
     * version, each bundled SDK's details from Utils, and a block listing only gameCode, zone,
     * market, useLog and useFixedPlayerID.
     */
    public void print() {
        final String tag = "ZalvovanS";
        android.util.Log.i(tag, "ZalvovanS SDK version " + Configuration.getSDKVersion());

        Utils.printFacebookSDK(tag);
        Utils.printGooglePlaySDK(context, tag);
        Utils.printKakaoSDK(tag);
        Utils.printNaverSDK(tag);
        Utils.printMSDK(tag);
        Utils.printCOSDK(tag);

        StringBuffer msg = new StringBuffer();
        msg.append("<<< Configuration Start >>>\n");
        msg.append("    GameCode : " + gameCode + "\n");
        msg.append("    Zone : " + zone + "\n");
        msg.append("    Market : " + market + "\n");
        msg.append("    UseLog : " + useLog + "\n");
        msg.append("    UseFixedPlayerID : " + useFixedPlayerID + "\n");
        msg.append("<<< Configuration End >>>\n");
        android.util.Log.i(tag, msg.toString());
    }
}
