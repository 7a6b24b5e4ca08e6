/*
 * Fetches promotion popup data from the server, caches the popups' HTML and images on the device,
 * keeps a per-player and per-character record of when each promotion was shown, and opens a
 * PromotionDialog for a requested location. Session callbacks reload the stored end dates and view
 * history and request the popup list; requestPromotionViewInfoForLoadImage feeds preLoading, which
 * caches files and fills webViewSeqMap. A show request, from show() or the "/show" deep link,
 * builds exposure lists from that history and calls requestPromotionForShow, which filters the
 * returned promotions, records the new exposure and hands the result to showPromotionDialog on the
 * main thread. The shared fields popupStatus, isCalledPromotion and queue order these steps: shows
 * arriving before the session or popup list is ready wait in queue until the list response drains
 * it.
 */
package com.zalvovan.uiview.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.v2.promotion.PromotionDataManager;
import com.zalvovan.uiview.v2.promotion.PromotionDeepLinkManager;
import com.zalvovan.uiview.v2.promotion.PromotionDialog;
import com.zalvovan.uiview.v2.promotion.PromotionLog;
import com.zalvovan.uiview.v2.promotion.PromotionNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements IUIView, IDeepLink {
    /**
     * Retention window subtracted from the server's exposedDate in removeExpiredPromotion, in the
     * same unit as exposedDate and endDate: a promotion whose endDate falls before exposedDate
     * minus this value loses its end-date entry and every stored view history for its seq.
     */
    private static long HISTORY_RETENTION_PERIOD = 2592000000L;
    public static final String VERSION = "4.6.0.2.2";

    /**
     * Location codes are static and stay 0 until setLocation runs, so showWebView's MAIN test and
     * the deep-link range check depend on setLocation having been called first.
     */
    public static int MAIN;
    public static int EVENT;
    public static int ETC;
    public static int MONITORING;
    public static int PROMOTION_BASE;
    public static int PROMOTION_UPPER;
    private static final String TAG = Promotion.class.getName();

    /**
     * Maps location to (seq to exposure type); a type of "CID" keys history by character ID and
     * anything else by player ID. preLoading rebuilds it, requestPromotionForShow adds to it, and
     * both show paths read it to pick which seqs to send history for.
     */
    private Map<Integer, Map<Integer, String>> webViewSeqMap = new HashMap<Integer, Map<Integer, String>>();
    /**
     * JSON object from seq (as a string) to that promotion's endDate; loaded per player, extended
     * by preLoading, pruned and saved by removeExpiredPromotion.
     */
    private JSONObject webViewEndDates = new JSONObject();
    /**
     * JSON object from a player ID or character ID to an object from seq (as a string) to an array
     * of exposedDate values, one per time that promotion was shown.
     */
    private JSONObject webViewHistorys = new JSONObject();
    /**
     * Tokens from each promotion's protectedResources, keyed "seq_code"; filled in
     * requestPromotionForShow and read by getTargetingToken.
     */
    private Map<String, String> targetingTokens = new HashMap<String, String>();
    /**
     * Base view settings from setViewConfiguration; when still null at show time a default is
     * built, and each show works on a copy so server overrides never change this field.
     */
    private PromotionViewConfiguration configuration;

    // 0: popup info not loaded, 1: loading, 2: loaded
    private volatile int popupStatus;
    /**
     * Guard against overlapping shows: set true once a non-queued showWebView passes its checks,
     * and set false on any failure path, on close, and on the "/close" deep link.
     */
    private volatile boolean isCalledPromotion;
    /**
     * Deferred showWebView(..., true) calls waiting for the session or the popup list; only the
     * popup list response callback drains it.
     */
    private volatile Queue<Runnable> queue;
    /**
     * Wrapped listener of the latest showWebView dialog; the "/callback" deep link calls its
     * onClosed, which also clears this field.
     */
    private UIView.UIViewListener savedListener;
    /**
     * The "callback" query value of the last "/show" deep link, returned by getCallback and
     * cleared when a promotion closes.
     */
    private String callbackKit;
    /**
     * The dialog currently built by showPromotionDialog; its dismiss listener sets this back to
     * null, which stops lifecycle events from being forwarded.
     */
    private PromotionDialog promotionDialog;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<JSONObject>> showUrlMap;
    private int currentLocation;


    /**
     * Private so the only instance is the one PromotionHolder creates; popupStatus starts at 0 so
     * the first show triggers a popup list request.
     */
    private Promotion() {
        android.util.Log.i(TAG, "[Plug-in Version] Promotion : " + VERSION);
        popupStatus = 0;
        isCalledPromotion = false;
        queue = new LinkedList<Runnable>();
        showUrlMap = new HashMap<Integer, List<JSONObject>>();
        currentLocation = 0;
    }

    @Override
    public void setLocation(int promotion_base, int promotion_upper) {
        // Derives the named locations from the base, e.g. base 100 gives MAIN 100, EVENT 101 and
        // ETC 102; MONITORING is fixed at 801 whatever the base, and PROMOTION_UPPER is the
        // inclusive top of the range accepted by the "/show" deep link.
        PROMOTION_BASE = promotion_base;
        MAIN = PROMOTION_BASE;
        EVENT = PROMOTION_BASE + 1;
        ETC = PROMOTION_BASE + 2;
        MONITORING = 801;
        PROMOTION_UPPER = promotion_upper;
    }

    @Override
    public void show(int location, UIView.UIViewListener listener) {
        // Public entry point; passing isQueued false makes showWebView apply its duplicate-call
        // guard.
        showWebView(location, listener, false);
    }

    /**
     * Static setter that stores the configuration on the singleton; it only affects shows whose
     * request completes after this call.
     */
    public static void setViewConfiguration(PromotionViewConfiguration configuration) {
        StringBuilder builder = new StringBuilder().append("Parameters").append("\n")
                .append("configuration : ").append(configuration);

        Log.APICalled("void Promotion.setViewConfiguration()", builder.toString());
        Log.d(TAG,builder.toString());

        getInstance().configuration = configuration;
    }

    @Override
    public void close() {
        // Closes every promotion window, but only while the dialog is on screen.
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.closeAll();
        }
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion stores the current version as it checks, so the version log is sent once
        // per version change, not on every session.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            String gamecode = ConfigurationImpl.getInstance().getGameCode();
            PromotionLog.sendNewVersion("Promotion", VERSION, gamecode);
        }
    }

    @Override
    public void onInitializedSession() {
        // Clears per-session show data, then reloads end dates and history for the player ID the
        // session has now.
        showUrlMap = new HashMap<>();
        currentLocation = 0;

        getWebViewEndDates();
        getWebViewHistorys();
    }

    @Override
    public void onSignedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Adds one to this player's stored skip count on every sign-in; showWebView opens MAIN
        // only once that count exceeds the server threshold. Stored data is reloaded because the
        // player ID may have changed, then the popup list is requested.
        long skipCount = PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
        PromotionDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), (long) (skipCount+1));

        getWebViewEndDates();
        getWebViewHistorys();

        requestPromotionViewInfoForLoadImage();
    }

    @Override
    public void onUpdatedSession(int loginStatus) {
        // Statuses 3 and 4 push the skip count past the threshold so the next MAIN show is not
        // skipped: with threshold 3, a stored count of 1 becomes 4 (4 > 3 passes), while a stored
        // 7 just becomes 8.
        if (loginStatus == 4 || loginStatus == 3) {
            String skipCountStr = SessionImpl.getInstance().getUrl("skipCount");
            // The threshold stays 3 when the server value is missing, not a number (parseInt
            // throws before assigning), or negative.
            int skipCount = 3;
            if (!TextUtils.isEmpty(skipCountStr)) {
                try {
                    skipCount = Integer.parseInt(skipCountStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (skipCount < 0) {
                    skipCount = 3;
                }
            }

            Context context = ActivityManager.getInstance().getApplicationContext();

            long currentCount = PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());

            long data;
            if (currentCount <= (long)skipCount) {
                data = skipCount + 1L;
            } else {
                data = currentCount + 1L;
            }

            PromotionDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), data);
        }

        // Statuses 1 and 2 refresh the popup list; other statuses leave it alone.
        if (loginStatus == 1 || loginStatus == 2) {
            requestPromotionViewInfoForLoadImage();
        }
    }

    @Override
    public void onResume() {
        // Resume and pause reach the dialog only while it is showing.
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onResume();
        }
    }

    @Override
    public void onPause() {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onPause();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // Unlike close(), this closes the dialog even when it is not showing, as long as one is
        // still referenced.
        if (promotionDialog != null) {
            promotionDialog.closeAll();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onConfigurationChanged();
        }
    }

    /**
     * Replaces webViewEndDates with the stored JSON for the current player; text that fails to
     * parse leaves an empty object.
     */
    private void getWebViewEndDates() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerID = SessionImpl.getInstance().getPlayerID();
        try {
            String webViewEndDatesString = PromotionDataManager.getEndDate(context, playerID);
            webViewEndDates = new JSONObject(webViewEndDatesString);
            Log.d(TAG, "[ViewStatus] webViewEndDates : " + webViewEndDates.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            webViewEndDates = new JSONObject();
        }
    }

    /**
     * Moves history from the older per-player store into the newer store, nested under the player
     * ID, before loading the newer store into webViewHistorys.
     */
    private void getWebViewHistorys() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerID = SessionImpl.getInstance().getPlayerID();

        String historyTemp = PromotionDataManager.getOpenHistory(context, playerID);
        try {
            JSONObject temp = new JSONObject(historyTemp);
            // Migration runs only when the old store holds entries: an old {"12":[d]} becomes
            // {"<playerID>":{"12":[d]}} inside the new store, replacing any entry already there
            // for that player.
            if (temp.length() > 0) {
                JSONObject newHistory = new JSONObject(PromotionDataManager.getOpenHistory2(context, playerID));
                newHistory.put(playerID, temp);
                PromotionDataManager.setOpenHistory2(context, playerID, newHistory.toString());
                // Emptying the old store means the next load finds nothing to migrate and does not
                // overwrite the newer history again.
                PromotionDataManager.setOpenHistory(context, playerID, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The newer store is read again after the migration so the migrated entries are
            // included; unparsable text leaves an empty history.
            String historyStr = PromotionDataManager.getOpenHistory2(context, playerID);
            webViewHistorys = new JSONObject(historyStr);
            Log.d(TAG, "[ViewStatus] webViewHistorys : " + webViewHistorys.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            webViewHistorys = new JSONObject();
        }
    }

    /**
     * Shows the localized unexpected-error text followed by the code in brackets, e.g. "...
     * [-5210100]", with one confirm button. The dialog is skipped when the activity is finishing,
     * and a missing string resource is logged and swallowed.
     */
    private void showAlertDialog(Activity activity, String resCode) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            String unexpectedError = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_promotion_v2_unexpected_error"));
            String confirm = activity.getString(Utils.getStringId(activity.getApplicationContext(), "nm_promotion_v2_confirm"));

            StringBuilder builder = new StringBuilder().append(unexpectedError).append(" [").append(resCode).append("]");
            dialog.setMessage(builder.toString());
            dialog.setPositiveButton(confirm, null);
            if(!activity.isFinishing()) {
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the paths "/show", "/callback", "/close" and "/purchaseResult"; any other path gets
     * alert -5210102. Without a current activity nothing happens at all, not even an alert.
     */
    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            return;
        }

        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            showAlertDialog(activity, "-5210100");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            showAlertDialog(activity, "-5210101");
            return;
        }

        switch (path) {
            case "/show":
                String location = uri.getQueryParameter("location");
                final String callback = uri.getQueryParameter("callback");
                final String close = uri.getQueryParameter("close");
                Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + close);
                int value = 0;
                try {
                    // parseInt throws for both a missing and a non-numeric location, so both cases
                    // give alert -5211101.
                    value = Integer.parseInt(location);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Log.w(TAG, "wrong location.");
                    showAlertDialog(activity, "-5211101");
                    return;
                }

                // Accepts PROMOTION_BASE through PROMOTION_UPPER inclusive and always needs a game
                // token, unlike showWebView, which exempts 801..900. This path checks neither
                // isCalledPromotion nor popupStatus, and passes isDeepLink true so the
                // already-shown-today filter is skipped.
                if (value >= Promotion.PROMOTION_BASE && value <= Promotion.PROMOTION_UPPER) {
                    if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                        Log.w(TAG, "not authenticated.");
                        showAlertDialog(activity, "-5210001");
                        return;
                    }

                    final int loc = value;
                    // The location's known seqs decide which histories are sent; a location that
                    // preLoading never saw sends empty lists.
                    Map<Integer, String> history = webViewSeqMap.get(loc);

                    JSONArray pcList = new JSONArray();
                    JSONArray cidList = new JSONArray();

                    String myPid = SessionImpl.getInstance().getPlayerID();
                    String myCid = NetworkExtensionCache.getInstance().get("NMCharacterID");

                    JSONObject pidHistory = new JSONObject();
                    try {
                        pidHistory = webViewHistorys.getJSONObject(myPid);
                    } catch (JSONException e) {
                        Log.d(TAG, "pidWebViewHistorys is empty");
                    }

                    JSONObject cidHistory = new JSONObject();
                    try {
                        cidHistory = webViewHistorys.getJSONObject(myCid);
                    } catch (JSONException e) {
                        Log.d(TAG, "cidWebViewHistorys is empty");
                    }

                    if (history != null) {
                        Set<Map.Entry<Integer, String>> entries = history.entrySet();
                        for (Map.Entry<Integer, String> entry : entries) {
                            try {
                                JSONObject temp = new JSONObject();
                                int seq = entry.getKey();
                                temp.put("seq", seq);

                                // A seq with no stored dates makes getJSONArray throw, so the
                                // catch skips it and only seqs with history are sent.
                                if (entry.getValue().equals("CID")) {
                                    temp.put("dates", cidHistory.getJSONArray(String.valueOf(seq)));
                                    cidList.put(temp);
                                } else {
                                    temp.put("dates", pidHistory.getJSONArray(String.valueOf(seq)));
                                    pcList.put(temp);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    requestPromotionForShow(value, pcList, cidList, true, new OnGetPromotionForShowListener() {
                        @Override
                        public void onGetPromotionForShow(int resCode, List<JSONObject> promotionList, PromotionViewConfiguration configuration) {
                            // A null list means the fetch failed (-5211102) or nothing could open
                            // (-5211103); the guard is reset and the matching code is shown in an
                            // alert.
                            if (promotionList == null) {
                                isCalledPromotion = false;
                                switch (resCode) {
                                    case -5211102:
                                        com.zalvovan.Log.e(TAG, "Fail to get promotion data");
                                        showAlertDialog(activity, "-5211102");
                                        break;
                                    case -5211103:
                                        com.zalvovan.Log.d(TAG, "WebViewPopup failed");
                                        showAlertDialog(activity, "-5211103");
                                        break;
                                    default:
                                        break;
                                }

                                return;
                            }

                            // Deep-link listener: onClosed starts the callback deep link when one
                            // was given and clears the show state, and onRewarded starts the
                            // rewarded deep link.
                            UIView.UIViewListener listener = new UIView.UIViewListener() {
                                @Override
                                public void onOpened() {
                                    com.zalvovan.Log.d(TAG, "onDeepLink Promotion Opened");
                                }

                                @Override
                                public void onClosed() {
                                    com.zalvovan.Log.d(TAG, "onDeepLink Promotion Closed");

                                    if (!TextUtils.isEmpty(callback)) {
                                        com.zalvovan.Log.d(TAG, "start callback deeplink.");
                                        Uri callbackUri = PromotionDeepLinkManager.getCallbackUri(callback);
                                        PromotionDeepLinkManager.startDeepLink(callbackUri);
                                    }

                                    callbackKit = null;
                                    isCalledPromotion = false;
                                }

                                @Override
                                public void onFailed() {
                                    com.zalvovan.Log.d(TAG, "onDeepLink Promotion Failed");
                                }

                                @Override
                                public void onRewarded() {
                                    com.zalvovan.Log.d(TAG, "onDeepLink Promotion Rewarded");
                                    Uri uri = PromotionDeepLinkManager.getRewardedUri();
                                    PromotionDeepLinkManager.startDeepLink(uri);
                                }
                            };

                            callbackKit = callback;

                            // The close deep link starts as soon as the data arrives, before the
                            // dialog opens, not when it closes.
                            if (!TextUtils.isEmpty(close)) {
                                com.zalvovan.Log.d(TAG, "start close deeplink.");
                                Uri closeUri = PromotionDeepLinkManager.getCloseUri(close);
                                PromotionDeepLinkManager.startDeepLink(closeUri);
                            }

                            com.zalvovan.Log.d(TAG, loc + " Configuration : " + configuration.toString());
                            // savedListener is not updated here, so a later "/callback" reaches
                            // the listener of the last showWebView call instead of this dialog's.
                            showPromotionDialog(activity, promotionList, loc, configuration, listener);
                        }
                    });
                } else {
                    Log.w(TAG, "not defined location.");
                    showAlertDialog(activity, "-5211101");
                }
                break;
            case "/callback":
                // Calls the stored wrapper's onClosed, which clears the show state and tells the
                // original caller the view closed.
                if (savedListener != null) {
                    savedListener.onClosed();
                }
                break;
            case "/close":
                // Logs the close with reason 3 and dismisses; the guard and callback are cleared
                // even when no dialog exists.
                if (promotionDialog != null) {
                    promotionDialog.sendWebViewCloseLog(3);
                    promotionDialog.dismiss();
                }

                callbackKit = null;
                isCalledPromotion = false;
                break;
            case "/purchaseResult":
                // Purchase results reach the dialog only while it is showing; otherwise they are
                // dropped.
                String resultCode = uri.getQueryParameter("resultCode");
                String resultMessage = uri.getQueryParameter("resultMessage");
                String productCode = uri.getQueryParameter("productCode");
                Log.d(TAG, "/purchaseResult resultCode: " + resultCode + ", resultMessage: " + resultMessage + ", productCode: " + productCode);
                if (promotionDialog != null && promotionDialog.isShowing()) {
                    promotionDialog.sendPurchaseResult(resultCode, resultMessage, productCode);
                }
                break;
            default:
                Log.w(TAG, "undefined path.");
                showAlertDialog(activity, "-5210102");
                break;
        }
    }

    /**
     * Non-null only between a "/show" deep link getting its data and that promotion or a later one
     * closing.
     */
    public String getCallback() {
        return callbackKit;
    }

    /**
     * Writes VERSION whenever it differs from the stored value, so only the first call after a
     * version change returns true. getVersion must not return null, since equals is called on its
     * result.
     */
    boolean isNewVersion(Context context) {
        String savedVersion = PromotionDataManager.getVersion(context);
        if (!savedVersion.equals(VERSION)) {
            PromotionDataManager.setVersion(context, VERSION);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, when it
     * initializes this class.
     */
    private static class PromotionHolder {
        static final Promotion instance = new Promotion();
    }

    /**
     * Streams the URL into tempPath in 2048-byte chunks, then renames it to targetPath, so the
     * target name only appears after a full download and the exists() check in saveBitmapFromUrl
     * never sees a partial file. Returns false only on IOException; a failed rename still returns
     * true.
     */
    private boolean saveBitmapToFile(String url, File targetPath, File tempPath) {
        try {
            java.net.URL connection = new java.net.URL(url);
            InputStream is = connection.openStream();
            OutputStream os = new FileOutputStream(tempPath);
            byte [] buffer = new byte[2048];
            int readSize;
            while ((readSize = is.read(buffer)) != -1) {
                os.write(buffer, 0, readSize);
            }
            is.close();
            os.close();

            if(tempPath != null) {
                if (tempPath.canRead()) {
                    if (tempPath.renameTo(targetPath)) {
                        tempPath.delete();
                    }
                }
            }

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Caches the image in the app files directory under the last URL segment, e.g. ".../img/b.png"
     * is stored as "b.png" and downloaded through "b.pngtemp". An existing file counts as cached
     * without a download, so two URLs ending in the same name share one file.
     */
    private boolean saveBitmapFromUrl(String imageUrl) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        StringBuffer testBuffer = new StringBuffer();
        testBuffer.append("preLoading UiView imageUrl").append("\n").append(imageUrl).append("\n");

        String[] urlArray = imageUrl.split("/");
        String imageName = urlArray[urlArray.length - 1];
        String tempImageName = imageName + "temp";

        final File filePath = new File(context.getFilesDir(), imageName);
        final File tempPath = new File(context.getFilesDir(), tempImageName);

        if (filePath.exists()) {
            testBuffer.append("preLoading UiView image is already cached").append("\n").append("preLoading UiView End");
            Log.v(TAG, testBuffer.toString());
        } else {
            if (!saveBitmapToFile(imageUrl, filePath, tempPath)) {
                // On a failed download any file already at the target name is removed so it is not
                // later treated as cached.
                if (filePath.exists()) {
                    filePath.delete();
                }
                Log.v(TAG, testBuffer.toString());
                return false;
            } else {
                testBuffer.append("preLoading webViewPopUp image cache completed").append("\n");
                Log.v(TAG, testBuffer.toString());
            }
        }
        return true;
    }

    /**
     * Fetches a popup's HTML, downloads every image it references, rewrites each image src to the
     * local file, and stores the result under the HTML file name. Nothing is stored if any image
     * fails, so preLoading will retry the fetch on a later run.
     */
    private void getHTMLData(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();

        String[] urlArray = url.split("/");
        final String webViewFileName = urlArray[urlArray.length - 1];
        new HttpAsyncTask(url, "GET").execute(new HashMap<>(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, final String response) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {

                            List<String> imageUrls = new ArrayList<String>();

                            Pattern srcPattern = Pattern.compile("(?<=<img src=\")[^\"]*");
                            Matcher srcMatcher = srcPattern.matcher(response);
                            while (srcMatcher.find()) {
                                imageUrls.add(srcMatcher.group());
                            }

                            boolean downloadResult = true;
                            String[] convertFileNames = new String[imageUrls.size()];
                            // Splitting on the same pattern cuts out each URL: A<img src="u1">B
                            // becomes [A<img src=", ">B], so n URLs give the n+1 pieces the loop
                            // below interleaves with local paths.
                            String[] splitHtml = response.split("(?<=<img src=\")[^\"]*");
    
                            StringBuffer finalhtml = new StringBuffer();
                            StringBuffer testBuffer = new StringBuffer();
                            for (int i = 0; i < imageUrls.size(); i++) {
                                String imageUrl = imageUrls.get(i);
                                if (!saveBitmapFromUrl(imageUrl)) {
                                    downloadResult = false;
                                    Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i+1) + "'s Image Download FAIL.");
                                } else {
                                    Log.v(TAG, "WebViewFileName : " + webViewFileName + " / " + (i+1) + "'s Image Download SUCCESS.");
                                }
    
                                String[] imageNameArray = imageUrl.split("/");
                                // Stores only the last segment, matching the name
                                // saveBitmapFromUrl saved the image under.
                                convertFileNames[i] = imageNameArray[imageNameArray.length - 1];
                            }

                            // Point each image src at the locally cached file
                            for (int i = 0; i < splitHtml.length; i++) {
                                finalhtml.append(splitHtml[i]);
                                
                                if (i+1 <= convertFileNames.length) {
                                    finalhtml.append("file://" + context.getFilesDir() + "/");
                                    finalhtml.append(convertFileNames[i]);
    
                                    testBuffer.append(convertFileNames[i] + "/");
                                }
                            }
                            if (downloadResult == true) {
                                Log.v(TAG, "WebViewFileName : " + webViewFileName + " / Image Download COMPLETE.");
                                PromotionDataManager.insertHtmlToDB(context, webViewFileName, finalhtml.toString());
                            }
                        }
                    }
                };

                // The downloads run on the shared pool, or on a new thread when no pool exists,
                // instead of on the thread that delivered the HTML response.
                ThreadPoolManager manager = ThreadPoolManager.getInstance();
                ThreadPoolExecutor executor = manager.getThreadPool();

                if(executor == null){
                    new Thread(runnable).start();
                }else{
                    executor.execute(runnable);
                }
            }
        });
    }

    /**
     * Rebuilds webViewSeqMap from the server list. For each promotion not already marked for today
     * it starts HTML caching for type "0" files not yet stored, records the seq's exposure type
     * under its location, and records its endDate.
     */
    private void preLoading(JSONArray data) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        webViewSeqMap = new HashMap<Integer, Map<Integer, String>>();

        List<JSONObject> tempPromotionDatas = new ArrayList<JSONObject>();

        try {
            // A malformed element ends the copy; elements before it are still processed.
            for (int i = 0; i < data.length(); i++) {
                tempPromotionDatas.add(data.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < tempPromotionDatas.size(); i++) {
            String fileUrl = tempPromotionDatas.get(i).optString("fileUrl");
            String loadTransactions = PromotionDataManager.loadTransactions(context, fileUrl);

            // Today as an eight-digit yyyyMMdd string; a promotion whose stored transaction equals
            // it is skipped entirely, including from webViewSeqMap.
            String currDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

            if (!loadTransactions.equals(currDate)) {
                JSONObject jsonObject = tempPromotionDatas.get(i);
                String webViewTypeCd = jsonObject.optString("webViewTypeCd");

                StringBuffer test = new StringBuffer();
                test.append("preLoading UiView fileUrl").append("\n").append(fileUrl).append("\n");

                // Type "0" is the cached HTML-and-images kind, the same test isImageViewType uses;
                // other types are not cached here.
                if (webViewTypeCd.equals("0")) {
                    String[] fileUrlArray = fileUrl.split("/");
                    String fileName = fileUrlArray[fileUrlArray.length - 1];
                    String fileData = PromotionDataManager.getFileData(context, fileName);
                    if (fileData == null) {
                        Log.v(TAG, test.toString());
                        getHTMLData(fileUrl);
                    } else {
                        test.append("preLoading UiView fileUrl is already cached");
                        Log.v(TAG, test.toString());
                    }
                }

                int location = jsonObject.optInt("webViewLoc");
                int seq = jsonObject.optInt("seq");
                if (!webViewSeqMap.containsKey(location)) {
                    webViewSeqMap.put(location, new HashMap<Integer, String>());
                }

                Map<Integer, String> seqMap = webViewSeqMap.get(location);
                // For a duplicate seq the first exposure type wins; a missing type counts as
                // "PID".
                if (seqMap.get(seq) == null) {
                    String exposureType = jsonObject.optString("exposureType", "PID");
                    seqMap.put(seq, exposureType);
                }

                long endDate = jsonObject.optLong("endDate");
                try {
                    // The latest endDate for a seq overwrites the earlier one, and a missing
                    // endDate is stored as 0.
                    webViewEndDates.put(String.valueOf(seq), endDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, "preLoading -  [ViewStatus] webViewSeqMap : " + webViewSeqMap.toString());
        Log.d(TAG, "preLoading -  [ViewStatus] webViewEndDates : " + webViewEndDates.toString());
    }

    /**
     * Rebuilds webViewEndDates keeping only entries with endDate at or after exposedDate minus the
     * retention period. Each expired seq is removed from the history of every player and character
     * ID, and both results are saved for the current player.
     */
    private void removeExpiredPromotion(long exposedDate) {
        JSONObject newEndDates = new JSONObject();
        Iterator<String> keys = webViewEndDates.keys();

        String playerID = SessionImpl.getInstance().getPlayerID();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                long endDate = webViewEndDates.getLong(key);

                if (endDate < exposedDate - HISTORY_RETENTION_PERIOD) {
                    Iterator<String> historyKeys = webViewHistorys.keys();
                    while (historyKeys.hasNext()) {
                        String id = historyKeys.next();
                        webViewHistorys.getJSONObject(id).remove(key);
                    }
                } else {
                    newEndDates.put(key, endDate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Filling a fresh object avoids removing entries from webViewEndDates while its key
        // iterator is still in use.
        webViewEndDates = newEndDates;

        Context context = ActivityManager.getInstance().getApplicationContext();
        PromotionDataManager.setEndDate(context, playerID, webViewEndDates.toString());
        PromotionDataManager.setOpenHistory2(context, playerID, webViewHistorys.toString());

        Log.d(TAG, "removeExpiredPromotion -  [ViewStatus] webViewEndDates : " + webViewEndDates.toString());
        Log.d(TAG, "removeExpiredPromotion -  [ViewStatus] webViewHistorys : " + webViewHistorys.toString());
    }

    /**
     * Appends exposedDate to the history of each promotion just shown: under the character ID for
     * "CID" items, otherwise under the player ID. CID items are not recorded at all when no
     * character ID is cached.
     */
    private void renewViewHistory(List<JSONObject> promotionData, long exposedDate) {
        if (promotionData == null)
            return;

        String playerID = SessionImpl.getInstance().getPlayerID();
        String cid = NetworkExtensionCache.getInstance().get("NMCharacterID");
        for (JSONObject promotionItem : promotionData) {
            String seq = String.valueOf(promotionItem.optInt("seq"));

            String exposureType = promotionItem.optString("exposureType", "PID");
            if (exposureType.equals("CID")) {
                if (!TextUtils.isEmpty(cid)) {
                    try {
                        // E.g. with empty history, seq 5, ID P and date D the result is
                        // {"P":{"5":[D]}}; a later show at D2 makes it {"P":{"5":[D,D2]}}.
                        if (webViewHistorys.has(cid)) {
                            if (webViewHistorys.getJSONObject(cid).has(seq)) {
                                webViewHistorys.getJSONObject(cid).getJSONArray(seq).put(exposedDate);
                            } else {
                                JSONArray arr = new JSONArray();
                                arr.put(exposedDate);
                                webViewHistorys.getJSONObject(cid).put(seq, arr);
                            }
                        } else {
                            JSONArray arr = new JSONArray();
                            arr.put(exposedDate);
                            webViewHistorys.put(cid, new JSONObject().put(seq, arr));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    if (webViewHistorys.has(playerID)) {
                        if (webViewHistorys.getJSONObject(playerID).has(seq)) {
                            webViewHistorys.getJSONObject(playerID).getJSONArray(seq).put(exposedDate);
                        } else {
                            JSONArray arr = new JSONArray();
                            arr.put(exposedDate);
                            webViewHistorys.getJSONObject(playerID).put(seq, arr);
                        }
                    } else {
                        JSONArray arr = new JSONArray();
                        arr.put(exposedDate);
                        webViewHistorys.put(playerID, new JSONObject().put(seq, arr));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        PromotionDataManager.setOpenHistory2(context, playerID, webViewHistorys.toString());
        Log.d(TAG, "renewViewHistory -  [ViewStatus] webViewHistorys : " + webViewHistorys.toString());
    }

    /**
     * popupStatus moves 0 to 1 when a request is sent, then to 2 on a parsed response or back to 0
     * on any failure. Whatever the outcome, the response drains the queued shows.
     */
    private void requestPromotionViewInfoForLoadImage() {
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject marblePopViewV5 = new JSONObject(response);
                        JSONObject webView = marblePopViewV5.getJSONObject("webView");
                        JSONArray webViews = webView.getJSONArray("webViews");
                        preLoading(webViews);

                        long exposedDate = webView.optLong("exposedDate");
                        // History pruning runs only when the server supplies a positive
                        // exposedDate.
                        if (exposedDate > 0) {
                            removeExpiredPromotion(exposedDate);
                        }

                        popupStatus = 2;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        popupStatus = 0;
                    }
                } else {
                    popupStatus = 0;
                }

                // Run the show requests that were waiting for the popup info
                while (queue.peek() != null) {
                    Log.d(TAG, "queue poll...");
                    // Each queued task calls showWebView with isQueued true, which fails at once
                    // if popupStatus is below 2 or the session is below INITIALIZED, so waiting
                    // callers get onFailed instead of being queued again.
                    Runnable qr = queue.poll();
                    qr.run();
                }
            }
        };

        // Only an in-flight request is not repeated; at status 2 a new request is sent and the
        // status returns to 1, so shows arriving during the refresh are queued.
        if (1 == popupStatus) {
            Log.v(TAG, "popupStatus : " + popupStatus);
        } else {
            SessionImpl session = SessionImpl.getInstance();
            PromotionNetwork.requestPromotionViewInfo(ActivityManager.getInstance().getApplicationContext(),
                    session.getUrl("marblePopUrl"), session.getPlayerID(), listener);
            popupStatus = 1;
        }
    }

    /**
     * Sends the exposure history with the location to the popupInfoUrl base plus a fixed path. The
     * body is [{"playerId":P,"exposures":pcList}], plus {"characterId":C,"exposures":cidList} only
     * when a character ID is cached. A missing base URL reports a local failure result (65538)
     * without any network call.
     */
    private void requestPromotionViewInfo(int location, JSONArray pcList, JSONArray cidList, HttpAsyncTask.HttpAsyncTaskListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String popupInfoUrlUrl = session.getUrl("popupInfoUrl");
        if (TextUtils.isEmpty(popupInfoUrlUrl)) {
            listener.onReceive(new Result(65538, "popupInfoUrl is null or empty"), null);
            return;
        }
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(popupInfoUrlUrl);
        urlBuilder.append("/v5/marblePop");

        String pid = session.getPlayerID();
        String cid = NetworkExtensionCache.getInstance().get("NMCharacterID");
        JSONArray exposurePids = new JSONArray();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("playerId", pid);
            jsonObject.put("exposures", pcList);
            exposurePids.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(cid)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("characterId", cid);
                jsonObject.put("exposures", cidList);
                exposurePids.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PromotionNetwork.requestPromotionViewInfo(context, urlBuilder.toString(), pid, location, exposurePids, listener);
    }

    /**
     * Turns the server answer into the promotions to display. On resCode 0 it records each seq's
     * exposure type and protected-resource tokens, filters the list, records this exposure in
     * history, and applies the server's view overrides to a copy of the configuration. The
     * listener gets -5211102 on network failure, -5211103 when nothing can open, and 0 with the
     * list otherwise.
     */
    private void requestPromotionForShow(final int location, final JSONArray pcList, final JSONArray cidList, final boolean isDeepLink, final OnGetPromotionForShowListener listener) {
        requestPromotionViewInfo(location, pcList, cidList, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (!result.isSuccess()) {
                    listener.onGetPromotionForShow(-5211102, null, null);
                    return;
                }

                List<JSONObject> promotionList = new ArrayList<>();
                JSONObject webView = null;
                try {
                    JSONObject marblePopViewV5 = new JSONObject(response);
                    // A nonzero resCode leaves the list empty, which ends as -5211103 rather than
                    // -5211102; a parse error midway keeps the promotions already added.
                    if (marblePopViewV5.getInt("resCode") == 0) {
                        webView = marblePopViewV5.getJSONObject("webView");
                        JSONArray webViews = webView.getJSONArray("webViews");
                        for (int i = 0; i < webViews.length(); i++) {
                            JSONObject promotion = webViews.getJSONObject(i);
                            promotionList.add(promotion);

                            int seq = promotion.getInt("seq");
                            String exposureType = promotion.optString("exposureType", "PID");
                            if (webViewSeqMap != null) {
                                if (webViewSeqMap.get(location) == null) {
                                    webViewSeqMap.put(location, new HashMap<Integer, String>());
                                }
                                webViewSeqMap.get(location).put(seq, exposureType);
                            }

                            JSONArray protectedResources = promotion.optJSONArray("protectedResources");
                            if (protectedResources != null) {
                                for (int j = 0; j < protectedResources.length(); j++) {
                                    try {
                                        JSONObject resource = protectedResources.getJSONObject(j);
                                        // E.g. seq 5 with code "A" is stored as "5_A", which
                                        // getTargetingToken(5, "A") reads back; a resource missing
                                        // code or token is skipped.
                                        String key = seq + "_" + resource.getString("code");
                                        String token = resource.getString("token");
                                        targetingTokens.put(key, token);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                List<JSONObject> availablePromotionList = getAvailablePromotionList(location, promotionList, isDeepLink);
                if (!isOpenable(availablePromotionList)) {
                    listener.onGetPromotionForShow(-5211103, null, null);
                    return;
                }

                // History is renewed only for the filtered list and only when exposedDate is
                // positive; this happens before the dialog is built, so it is recorded even if the
                // dialog later fails to open.
                if (webView != null) {
                    long exposedDate = webView.optLong("exposedDate");
                    if (exposedDate > 0) {
                        renewViewHistory(availablePromotionList, exposedDate);
                    }
                }

                if (configuration == null) {
                    configuration = new PromotionViewConfiguration.Builder().build();
                }

                // The overrides go on a copy so one response's stroke color or dim setting never
                // carries into later shows.
                PromotionViewConfiguration promotionViewConfiguration = configuration.copy();
                if (webView != null) {
                    String strokeColor = webView.optString("strokeColor");
                    String useDim = webView.optString("useDim");

                    promotionViewConfiguration.setStrokeColor(strokeColor);
                    // "Y" or "N" in any case sets dimming; any other value keeps the configured
                    // setting. strokeColor is set even when absent, as an empty string.
                    if (useDim.equalsIgnoreCase("Y")) {
                        promotionViewConfiguration.setUseDim(true);
                    } else if (useDim.equalsIgnoreCase("N")) {
                        promotionViewConfiguration.setUseDim(false);
                    }
                }

                listener.onGetPromotionForShow(0, availablePromotionList, promotionViewConfiguration);
            }
        });
    }

    /**
     * On success resCode is 0 and both the list and the configuration are non-null; on failure a
     * negative code comes with nulls.
     */
    interface OnGetPromotionForShowListener {
        void onGetPromotionForShow(int resCode, List<JSONObject> promotionList, PromotionViewConfiguration configuration);
    }

    /**
     * The checks run in order and the first match decides. The two queued-only checks catch
     * replays whose wait failed, then come the duplicate guard, the token check and the MAIN skip
     * gate; only after these does isCalledPromotion become true.
     */
    public void showWebView(final int webViewLocation, final UIView.UIViewListener showViewListener, final boolean isQueued) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final SessionStatus sessionStatus = sessionImpl.getStatus();

        if (isQueued && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");
            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
            return;
        } else if (isQueued && 2 > popupStatus) {
            Log.e(TAG, "Fail to get popup Info");
            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
            return;
        } else if (!isQueued && isCalledPromotion) {
            Log.e(TAG, "Already API called : showPromotionView");
            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            return;
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken()) &&
                (webViewLocation < 801 || webViewLocation > 900)) {
            Log.w(TAG, "not authenticated.");
            if (showViewListener != null) {
                showViewListener.onFailed();
            }
            isCalledPromotion = false;
            return;
        } else if (webViewLocation == Promotion.MAIN) {
            String skipCountStr = sessionImpl.getUrl("skipCount");
            int skipCount = 3;

            if (!TextUtils.isEmpty(skipCountStr)) {
                try {
                    skipCount = Integer.parseInt(skipCountStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (skipCount < 0) {
                    skipCount = 3;
                }
            }

            Context context = ActivityManager.getInstance().getApplicationContext();
            final long count = PromotionDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());

            if (count <= skipCount) {
                com.zalvovan.Log.i(TAG, "skipped Promotion. (" + count + ")");
                if (showViewListener != null) {
                    showViewListener.onFailed();
                }
                isCalledPromotion = false;
                return;
            }

            isCalledPromotion = true;
        } else {
            isCalledPromotion = true;
        }

        // With no session yet the show is queued, a popup list request is added to the session's
        // own queue, and session initialization is started.
        if (SessionStatus.NONE == sessionStatus) {
            Log.d(TAG, "session not initialized. waiting...");
            Runnable runnableTask = new Runnable() {
                @Override
                public void run() {
                    showWebView(webViewLocation, showViewListener, true);
                }
            };

            queue.add(runnableTask);

            Queue<Runnable> sessionQueue = sessionImpl.getQueue();
            sessionQueue.add(new Runnable() {
                @Override
                public void run() {
                    Promotion.this.requestPromotionViewInfoForLoadImage();
                }
            });

            sessionImpl.initialize();
        } else if (SessionStatus.INITIALIZING == sessionStatus) {
            Log.d(TAG, "session initialing.. waiting...");
            Runnable runnableTask = new Runnable() {
                @Override
                public void run() {
                    showWebView(webViewLocation, showViewListener, true);
                }
            };
            queue.add(runnableTask);
            Queue<Runnable> sessionQueue = sessionImpl.getQueue();
            sessionQueue.add(new Runnable() {
                @Override
                public void run() {
                    Promotion.this.requestPromotionViewInfoForLoadImage();
                }
            });
        } else if (0 == popupStatus) {
            Log.d(TAG, "popup not initialized. waiting...");
            Runnable runnableTask = new Runnable() {
                @Override
                public void run() {
                    showWebView(webViewLocation, showViewListener, true);
                }
            };
            queue.add(runnableTask);
            requestPromotionViewInfoForLoadImage();
        } else if (1 == popupStatus) {
            Log.d(TAG, "popup initialing.. waiting...");
            Runnable runnableTask = new Runnable() {
                @Override
                public void run() {
                    showWebView(webViewLocation, showViewListener, true);
                }
            };
            queue.add(runnableTask);
        } else {
            // Everything is ready: for each seq known at this location, its stored dates go into
            // the player or character list, and seqs with no stored dates are left out.
            Map<Integer, String> history = webViewSeqMap.get(webViewLocation);

            JSONArray pcList = new JSONArray();
            JSONArray cidList = new JSONArray();

            String myPid = SessionImpl.getInstance().getPlayerID();
            String myCid = NetworkExtensionCache.getInstance().get("NMCharacterID");


            JSONObject pidHistory = new JSONObject();
            try {
                pidHistory = webViewHistorys.getJSONObject(myPid);
            } catch (JSONException e) {
                Log.d(TAG, "pidWebViewHistorys is empty");
            }

            JSONObject cidHistory = new JSONObject();
            // Character history is looked up only when a character ID is cached; otherwise every
            // CID seq is left out.
            if (!TextUtils.isEmpty(myCid)) {
                try {
                    cidHistory = webViewHistorys.getJSONObject(myCid);
                } catch (JSONException e) {
                    Log.d(TAG, "cidWebViewHistorys is empty");
                }
            }

            if (history != null) {
                Set<Map.Entry<Integer, String>> entries = history.entrySet();
                for (Map.Entry<Integer, String> entry : entries) {
                    try {
                        JSONObject temp = new JSONObject();
                        int seq = entry.getKey();
                        temp.put("seq", seq);

                        if (entry.getValue().equals("CID")) {
                            if (cidHistory.has(String.valueOf(seq))) {
                                temp.put("dates", cidHistory.getJSONArray(String.valueOf(seq)));
                                cidList.put(temp);
                            }

                        } else {
                            if (pidHistory.has(String.valueOf(seq))) {
                                temp.put("dates", pidHistory.getJSONArray(String.valueOf(seq)));
                                pcList.put(temp);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            requestPromotionForShow(webViewLocation, pcList, cidList, false, new OnGetPromotionForShowListener() {
                @Override
                public void onGetPromotionForShow(int resCode, List<JSONObject> promotionList, PromotionViewConfiguration configuration) {
                    if (promotionList == null) {
                        switch (resCode) {
                            case -5211102:
                                com.zalvovan.Log.e(TAG, "Fail to get promotion data");
                                break;
                            case -5211103:
                                com.zalvovan.Log.d(TAG, "WebViewPopup failed");
                                break;
                            default:
                                break;
                        }
                        if (showViewListener != null) {
                            showViewListener.onFailed();
                        }

                        isCalledPromotion = false;
                        return;
                    }

                    // Wraps the caller's listener: onClosed clears savedListener, the callback and
                    // the guard before notifying, so the caller may start another show from inside
                    // onClosed.
                    UIView.UIViewListener listener = new UIView.UIViewListener() {
                        @Override
                        public void onOpened() {
                            if (showViewListener != null) {
                                showViewListener.onOpened();
                            }
                        }

                        @Override
                        public void onClosed() {
                            savedListener = null;
                            callbackKit = null;
                            isCalledPromotion = false;
                            if (showViewListener != null) {
                                showViewListener.onClosed();
                            }
                        }

                        @Override
                        public void onFailed() {
                            if (showViewListener != null) {
                                showViewListener.onFailed();
                            }
                        }

                        @Override
                        public void onRewarded() {
                            if (showViewListener != null) {
                                showViewListener.onRewarded();
                            }
                        }
                    };
                    // Stored so the "/callback" deep link can report this dialog as closed.
                    savedListener = listener;
                    Activity activity = ActivityManager.getInstance().getActivity();

                    Log.d(TAG, webViewLocation + " Configuration : " + configuration.toString());
                    showPromotionDialog(activity, promotionList, webViewLocation, configuration, savedListener);
                }
            });
        }
    }

    /**
     * Builds and shows the dialog on the main looper, since the callers may run on network
     * callback threads. Session cookies (promotion, then common) are written through CookieHelper
     * before the dialog is created, and the theme depends on the API level.
     */
    public void showPromotionDialog(final Activity activity, final List<JSONObject> promotionList, final int webViewLocation, final PromotionViewConfiguration configuration, final UIView.UIViewListener showViewListener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SessionImpl sessionImpl = SessionImpl.getInstance();

                String pid = sessionImpl.getPlayerID();
                String popupUrl = sessionImpl.getUrl("gameInfoUrl");

                Map<String, String> cookies = sessionImpl.getCookieForPromotionView();
                CookieHelper.setZalvovanCookies(activity, cookies);
                Map<String, String> commonCookies = sessionImpl.getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                int theme = 0;
                // API 21 and up use the Material no-action-bar theme; older versions use the
                // translucent no-title theme.
                if (Build.VERSION.SDK_INT >= 21) {
                    theme = android.R.style.Theme_Material_NoActionBar;
                } else {
                    theme = android.R.style.Theme_Translucent_NoTitleBar;
                }

                promotionDialog = new PromotionDialog(activity, webViewLocation, theme, promotionList, popupUrl, pid, configuration, showViewListener);
                promotionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Clearing the field on dismiss lets close(), onResume and the deep-link
                    // handlers treat the dialog as gone.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        promotionDialog = null;
                    }
                });

                if(!activity.isFinishing()) {
                    // Show without taking focus, then make the window focusable again
                    promotionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    promotionDialog.show();
                    promotionDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    com.zalvovan.Log.d(TAG, "WebViewPopup opened");
                    if (showViewListener != null) {
                        showViewListener.onOpened();
                    }
                }else{
                    // A finishing activity cannot host the dialog, so the caller gets onFailed
                    // instead of onOpened.
                    if (showViewListener != null) {
                        showViewListener.onFailed();
                        isCalledPromotion = false;
                    }
                }
            }
        });
    }

    public static boolean checkImageViewData(String imageViewData) {
        List<String> urls = new ArrayList<>();
        List<String> schemeUrls = new ArrayList<>();

        Pattern srcPattern = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher srcMatcher = srcPattern.matcher(imageViewData);
        while (srcMatcher.find()) {
            urls.add(srcMatcher.group());
        }

        Pattern schemePattern = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher schemeMatcher = schemePattern.matcher(imageViewData);

        while (schemeMatcher.find()) {
            schemeUrls.add(schemeMatcher.group());
        }

        if (urls.size() == 0) {
            return true;
        }

        for (int i = 0; i < urls.size(); i++) {
            String[] urlArry = urls.get(i).split("/");
            String fileName = urlArry[urlArry.length - 1];

            if (!Utils.isExistFile(ActivityManager.getInstance().getActivity(), fileName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads only the bounds of each image over the network, estimates 4 bytes per pixel in whole
     * megabytes, and fails when the current heap plus the sum reaches 90% of the maximum, or when
     * any image could not be fetched.
     */
    private boolean checkImageHeapData(String imageViewData) {
        List<String> urls = new ArrayList<>();
        List<String> schemeUrls = new ArrayList<>();

        Pattern srcPattern = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher srcMatcher = srcPattern.matcher(imageViewData);
        while (srcMatcher.find()) {
            urls.add(srcMatcher.group());
        }

        Pattern schemePattern = Pattern.compile("(?<=<a href=\")[^\"]*");
        Matcher schemeMatcher = schemePattern.matcher(imageViewData);

        while (schemeMatcher.find()) {
            schemeUrls.add(schemeMatcher.group());
        }

        if (urls.size() == 0) {
            return true;
        }

        boolean exceptionFlag = false;
        long heapSize = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        for(int i=0; i<urls.size(); i++){
            String url = urls.get(i);
            try {
                BitmapFactory.decodeStream(new java.net.URL(url).openConnection().getInputStream(), null, options);
                // E.g. 1080x1920 gives 8,294,400 bytes, which integer division by 1,048,576 turns
                // into 7 MB, so images under 1 MB add nothing.
                long imageSize = options.outWidth * options.outHeight * 4 / (1024 * 1024);
                heapSize += imageSize;
            } catch (IOException e) {
                exceptionFlag = true;
            }
        }
        long currentHeapSize = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long maxHeapSize = (long) ((Runtime.getRuntime().maxMemory() / (1024 * 1024)) * 0.9f);
        com.zalvovan.Log.v(TAG, "currentHeapSize : "+currentHeapSize);
        com.zalvovan.Log.v(TAG, "maxHeapSize : "+maxHeapSize);
        com.zalvovan.Log.v(TAG, "imageHeapSizeSum : "+heapSize);
        com.zalvovan.Log.v(TAG, "exceptionFlag : "+exceptionFlag);

        if(currentHeapSize + heapSize >= maxHeapSize){
            return false;
        }
        if(exceptionFlag){
            return false;
        }

        return true;
    }

    /**
     * The list must not be empty, since a single-item list uses get(0). With several promotions
     * heap use is not checked. A single image promotion that is not cached still counts as
     * openable; cached HTML fails when any image file is missing or the estimated heap use is too
     * large.
     */
    private boolean checkPromotionList(List<JSONObject> promotionList) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (promotionList.size() > 1) {
            String fileData = null;
            // Openable as soon as one promotion is not an image view, is not cached, or has all its images
            boolean available = false;
            for (JSONObject promotion : promotionList) {
                String webViewTypeCd = promotion.optString("webViewTypeCd", "");
                if (!webViewTypeCd.equals("0")) {
                    available = true;
                    break;
                }

                fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotion));
                if (TextUtils.isEmpty(fileData) || checkImageViewData(fileData)) {
                    available = true;
                    break;
                }
            }
            if (!available) {
                Log.v(TAG, "fileData is null or imageViewData is null");
            }
            return available;
        } else {
            boolean available = true;
            JSONObject promotion = promotionList.get(0);
            String webViewTypeCd = promotion.optString("webViewTypeCd", "");
            if (webViewTypeCd.equals("0")) {
                String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotion));
                if (TextUtils.isEmpty(fileData)) {
                    com.zalvovan.Log.w(TAG, "Promotion image not cached");
                } else if (!checkImageViewData(fileData)) {
                    available = false;
                    Log.v(TAG, "imageViewData is null");
                } else if (!checkImageHeapData(fileData)) {
                    available = false;
                    Log.v(TAG, "heapSize is overflow");
                }
            }
            return available;
        }
    }

    /**
     * A null or empty list is never openable.
     */
    private boolean isOpenable(List<JSONObject> promotionList) {
        if (promotionList == null) {
            com.zalvovan.Log.w(TAG, "promotionList is null");
            return false;
        }
        Log.v(TAG, "isOpenable. promotionList size : " + promotionList.size());

        Log.d(TAG, "promotionList: " + promotionList);

        if (promotionList.size() > 0) {
            return checkPromotionList(promotionList);
        } else {
            com.zalvovan.Log.v(TAG, "isOpenable. showUrls size is 0");
            return false;
        }
    }

    /**
     * Last path segment of fileUrl; a missing fileUrl gives an empty string.
     */
    private String getFileNameFromUrl(JSONObject promotion) {
        String fileUrl = promotion.optString("fileUrl", "");
        String[] fileUrlArray = fileUrl.split("/");
        return fileUrlArray[fileUrlArray.length - 1];
    }

    /**
     * A promotion without webViewLoc counts as location 0.
     */
    private boolean isSameLocation(int location, JSONObject promotion) {
        return location == promotion.optInt("webViewLoc", 0);
    }

    /**
     * False when the transaction stored for this fileUrl equals today's yyyyMMdd string, i.e. the
     * promotion has already been handled today. Needs a current activity, and loadTransactions
     * must not return null.
     */
    private boolean isAvailableToday(JSONObject promotion) {
        Activity activity = ActivityManager.getInstance().getActivity();

        String fileUrl = promotion.optString("fileUrl");
        String loadTransactions = PromotionDataManager.loadTransactions(activity.getApplicationContext(), fileUrl);

        String currDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        return !loadTransactions.equals(currDate);
    }

    private boolean isImageViewType(JSONObject promotion) {
        String webViewTypeCd = promotion.optString("webViewTypeCd");
        return webViewTypeCd.equals("0");
    }

    /**
     * Estimates MB for the image decoded at 1/sample of its size, with sample 0 treated as 1, and
     * compares it with 90% of the max heap. On failure at sample 1 it tries again at half size:
     * 4000x3000 is 45 MB and fails with 120 used out of a 150 budget, but at 2000x1500 it is 11
     * MB, and 131 < 150 passes.
     */
    private boolean checkHeapSize(int width, int height, int sample) {
        sample = sample == 0 ? 1 : sample;
        int reqWidth = width / sample;
        int reqHeight = height / sample;
        long currentheapSize = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long heapSize = reqWidth * reqHeight * 4 / (1024*1024);
        long maxHeapSize = (long) ((Runtime.getRuntime().maxMemory() / (1024 * 1024)) * 0.9f);
        // Before API 11 the native heap allocation is used as the current size instead.
        if (Build.VERSION.SDK_INT < 11) {
            currentheapSize = Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
        }

        Log.v(TAG, "HEAP SIZE CHECK > Image Size : " + heapSize + " / Current Heap Size : " + currentheapSize + " / Max Heap Size : " + maxHeapSize);

        if (currentheapSize + heapSize >= maxHeapSize) {
            // Without downsampling, retry assuming the image is decoded at half size
            if (1 == sample) {
                int tempReqWidth = width / 2;
                int tempReqHeight = height / 2;
                long tempHeapSize = tempReqWidth * tempReqHeight * 4 / (1024 * 1024);
                if (currentheapSize + tempHeapSize < maxHeapSize) {
                    return true;
                } else {
                    return false;
                }

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Uncached HTML counts as available. Otherwise each local image's bounds are read and sampled
     * by its ratio to the screen, e.g. 2160x3840 on a 1080x1920 display gives min(2, 2) = 2. The
     * loop stops at the first image that fails, and cached HTML with no image src returns false.
     */
    private boolean isAvailableHeapSize(JSONObject promotion) {
        Activity activity = ActivityManager.getInstance().getActivity();
        String fileData = PromotionDataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(promotion));
        if (TextUtils.isEmpty(fileData)) {
            return true;
        }

        List<String> urls = new ArrayList<>();
        Pattern srcPattern = Pattern.compile("(?<=<img src=\")[^\"]*");
        Matcher srcMatcher = srcPattern.matcher(fileData);
        while (srcMatcher.find()) {
            urls.add(srcMatcher.group());
        }

        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int physicalWidth = display.getWidth();
        int physicalHeight = display.getHeight();
        boolean available = false;

        for (int i = 0; i < urls.size(); i++) {
            String[] urlArry = urls.get(i).split("/");
            String imageName = urlArry[urlArry.length - 1];

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(activity.getFilesDir() + "/" + imageName, options);

            int width = options.outWidth;
            int height = options.outHeight;
            int maxSample = Math.min(width / physicalWidth, height / physicalHeight);
            available = checkHeapSize(width, height, maxSample);
            if (!available) {
                break;
            }
        }

        return available;
    }

    /**
     * Keeps promotions in list order that match the location and, except for deep links, are not
     * yet marked for today; non-image types pass directly, while image types must also pass the
     * heap estimate.
     */
    private List<JSONObject> getAvailablePromotionList(int location, List<JSONObject> promotionList, boolean isDeepLink) {
        List<JSONObject> availablePromotionList = new ArrayList<>();

        for (JSONObject promotion : promotionList) {
            if (!isSameLocation(location, promotion)) {
                Log.w(TAG, promotion.opt("seq") + " not available : !isSameLocation");
                continue;
            }

            if (!isDeepLink && !isAvailableToday(promotion)) {
                Log.w(TAG, promotion.opt("seq") + " not available : !isDeepLink && !isAvailableToday(promotion)");
                continue;
            }

            if (!isImageViewType(promotion)) {
                Log.i(TAG, promotion.opt("seq") + " available : webview");
                availablePromotionList.add(promotion);
                continue;
            }

            if (!isAvailableHeapSize(promotion)) {
                Log.w(TAG, promotion.opt("seq") + " not available : !isAvailableHeapSize(promotion)");
                continue;
            }

            Log.i(TAG, promotion.opt("seq") + " available : image");
            availablePromotionList.add(promotion);
        }

        return availablePromotionList;
    }

    /**
     * Lets outside code reset the duplicate-show guard, e.g. when a dialog ends without reaching a
     * listener.
     */
    public void setIsCalledPromotion(boolean flag) {
        isCalledPromotion = flag;
    }

    public String getActionScript(String reloadUrl) {
        String url = reloadUrl;
        String action = null;

        if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
            int actionPos = url.indexOf("action=");
            String tempStr = "";
            if (actionPos > -1) {
                tempStr = url.substring(actionPos + "action=".length());
                action = tempStr;
                Log.v(TAG, "reload url : " + action);
            }
        }

        return action;
    }
    /**
     * Sends the close log for the promotion with this seq at currentLocation, using segmentInfo's
     * csId, hId and sId or -1 for each one missing; nothing is sent when no matching promotion is
     * found.
     */
    public void sendClosePromotionViewLog(int seq) {
        JSONObject webViewData = getWebViewData(seq);

        if (webViewData ==  null) {
            return;
        }

        int communicationSeq = webViewData.optInt("seq", 0);
        JSONObject segmentInfo = webViewData.optJSONObject("segmentInfo");

        int comId = -1;
        long hashId = -1;
        long segmentId = -1;

        if (segmentInfo != null) {
            comId = segmentInfo.optInt("csId", -1);
            hashId = segmentInfo.optLong("hId", -1);
            segmentId = segmentInfo.optLong("sId", -1);
        }

        ZalvovanLog.closePopupView(currentLocation, communicationSeq, comId, hashId, segmentId);
    }

    /**
     * Returns the first promotion at currentLocation whose seq matches; an entry without seq
     * throws, which ends the search with null.
     */
    private JSONObject getWebViewData(int seq) {
        if (!showUrlMap.containsKey(currentLocation)) {
            return null;
        }

        try {
            List<JSONObject> jsonObjects = showUrlMap.get(currentLocation);
            for (JSONObject jsonObject : jsonObjects) {
                if (seq == jsonObject.getInt("seq")) {
                    return jsonObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only logs; the flag has no effect.
     */
    public void setUseOrientation(boolean flag) {
        Log.d(TAG, "setUseOrientation " + flag);
        Log.w(TAG, "setUseOrientation deprecated.");
    }

    /**
     * Returns null when no token was recorded for this seq and tag.
     */
    public String getTargetingToken(int seq, String tag) {
        String key = String.valueOf(seq) + "_" + tag;
        return targetingTokens.get(key);
    }

    /**
     * Returns the one instance, created on first use by PromotionHolder.
     */
    public static Promotion getInstance() {
        return PromotionHolder.instance;
    }
}
