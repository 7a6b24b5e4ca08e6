/*
 * Singleton facade that opens the SDK's dialog screens (cafe, coupon, free charge, terms of
 * service, reward popups, quick menu, fan page) on a caller's or the session's activity. Most show
 * methods check for an activity, then post work to the UI thread. There they build the dialog from
 * URLs held by SessionImpl and report onOpened, onClosed or onFailed to the caller's listener;
 * cafe, coupon and free charge first write their own cookies plus the session's common cookies.
 * The dialog fields are shared state that the lifecycle methods forward to. Reward data is fetched
 * over HTTP and parsed from JSON, and one dialog is opened per entry, with a close counter
 * deciding when the group is done.
 */
package net.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.Result;
import net.zalvovan.UiView;
import net.zalvovan.core.HttpAsyncTask;
import net.zalvovan.impl.ZalvovanLog;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.util.CookieHelper;
import net.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiViewImpl {
    public static final boolean USE_ROTATE_UIVIEW = false;

    /**
     * Holder idiom: the JVM creates the single instance the first time getInstance touches this
     * nested class, and class initialization is thread-safe without explicit locking.
     */
    private static class UiViewImplHolder {
        static final UiViewImpl instance = new UiViewImpl();
    }

    public static UiViewImpl getInstance() {
        return UiViewImplHolder.instance;
    }

    /**
     * Path segment inserted after the free-charge base URL, giving "<base>/v1/freecharge" for the
     * dialog and "<base>/v1/reward/apply" for the apply request.
     */
    private final String FREE_CHARGE_VERSION = "v1";

    /**
     * resultCode the reward server sends when it has nothing to return; requestRewardItemWebView
     * treats it as success with an empty list rather than as an error.
     */
    public static final int NO_DATA = 1;

    /**
     * Each field holds the dialog most recently created by its show method. A new show call
     * overwrites the reference without dismissing the earlier dialog, and dismissal does not clear
     * it, so the getters can return an already-closed dialog.
     */
    private FreeChargeDialog freeChargeDialog;
    private CafeDialog cafeDialog;
    private CouponDialog couponDialog;
    private TermsOfServiceDialog termsOfServiceDialog;
    private QuickMenuView quickMenuView;

    /**
     * Preference key prefix; the player ID is appended so the shown-once flag is kept separately
     * per player.
     */
    private final String TERMS_OF_SERVICE = "TERMS_OF_SERVICE";
    /**
     * Set while a terms-of-service request is parked in the session queue waiting for
     * initialization, so a second call fails fast instead of queueing a duplicate.
     */
    private boolean isAddedTermsOfServiceView;

    public static String TAG = "UiView";

    /**
     * Private so getInstance is the only way to obtain the object; resets the reward-popup
     * bookkeeping that showRewardView also resets on every call.
     */
    private UiViewImpl() {
        isrewardDialogFirstOpen = false;
        rewardDialogCloseCount = 0;
    }

    /**
     * Maps a market name, ignoring case, to a three-digit code for the coupon cookie. For example
     * "NSTORE" matches the second branch and yields "005". Any name that matches no branch falls
     * back to the initial "001", the same value as the first branch.
     */
    private String convertMarketType(String market) {
        String marketType = "001";
        if (market.equalsIgnoreCase("google")) {
            marketType = "001";
        } else if (market.equalsIgnoreCase("nstore")) {
            marketType = "005";
        } else if (market.equalsIgnoreCase("olleh")) {
            marketType = "004";
        } else if (market.equalsIgnoreCase("tstore")) {
            marketType = "003";
        } else if (market.equalsIgnoreCase("uplus")) {
            marketType = "006";
        }
        return marketType;
    }

    /**
     * Strips the scheme by skipping the first colon and the two characters after it; everything
     * after the host, such as a path, is kept. With the colon at index 5, the result starts at
     * index 8. If the string ends too soon after the colon, substring throws, the stack trace is
     * printed, and the input is returned unchanged. Null in gives null out.
     */
    private String getUrlWithoutProtocol(String url) {
        if (null == url) {
            return null;
        }

        int index = url.indexOf(':');
        if (-1 != index) {
            index += 3; // skip "://"
            try {
                url = url.substring(index);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return url;
    }

    /**
     * Decides whether a reward-apply request is sent, using the server-supplied percentage under
     * "freeChargeUrlChance". An empty value, a value with non-digit characters (including a minus
     * sign) or a value of zero all yield false.
     */
    private boolean isRequestRewardApply() {
        final String urlName = "freeChargeUrlChance";

        String chancePercent = SessionImpl.getInstance().getUrl(urlName);

        Log.v(TAG, urlName + " : " + chancePercent);

        if (TextUtils.isEmpty(chancePercent)) {
            Log.e(TAG, urlName + " is null or empty");
            return false;
        }

        if (!TextUtils.isDigitsOnly(chancePercent)) {
            Log.e(TAG, urlName + " is not integer value");
            return false;
        }

        // Safe to parse because isDigitsOnly passed and the empty case was already handled above.
        int percent = Integer.valueOf(chancePercent);
        if (percent <= 0) {
            Log.v(TAG, urlName + " is < 0");
            return false;
        }
        // Clamps values above 100 so that 100 and anything larger always send without drawing a
        // random number.
        percent = 100 <= percent ? 100 : percent;

        if (100 == percent) {
            Log.v(TAG, "send");
            return true;
        }

        // nextInt(100) returns 0 to 99 inclusive. The check below sends when the draw is at most
        // percent, so with percent 30 the draws 0 through 30 send, which is 31 of the 100
        // outcomes.
        int randomInteger = new Random().nextInt(100);

        Log.v(TAG, "randomInteger : " + randomInteger);

        if (percent < randomInteger) {
            Log.v(TAG, "don't send. cause of percent");
            return false;
        }

        Log.v(TAG, "send");

        return true;
    }

    /**
     * Any status other than NONE or INITIALIZING counts as ready; showTermsOfServiceView uses this
     * to decide between opening now and queueing for later.
     */
    private boolean isSessionInitialized() {
        SessionImpl.SessionStatus status = SessionImpl.getInstance().getStatus();
        if (SessionImpl.SessionStatus.NONE == status || SessionImpl.SessionStatus.INITIALIZING == status) {
            Log.d(TAG, "session not initialized. waiting..." + status);
            return false;
        }

        return true;
    }

    /**
     * Base cookie set for free-charge traffic, shared by setFreeChargeCookie and
     * requestRewardApply. A fresh map is built on each call, so keys that setFreeChargeCookie adds
     * never reach the apply request. The market is sent as the raw name here, unlike the converted
     * code in the coupon cookie.
     */
    private Map<String, String> makeFreeChargeCookie() {
        Map<String, String> cookie = new HashMap<String, String>();

        SessionImpl session = SessionImpl.getInstance();

        cookie.put("channelingCode", "100");
        cookie.put("gameCode", Configuration.getGameCode());
        cookie.put("marketType", Configuration.getMarket());
        cookie.put("countryCode", session.getCountryCode());
        cookie.put("PlayerID", session.getPlayerID());
        cookie.put("NS_Lang", Locale.getDefault().toString());
        return cookie;
    }

    /**
     * Writes the cafe cookies for the host taken from the cafe URL. An empty or null region or
     * cafe ID is stored as an empty string so that every key is always present.
     */
    private void setCafeCookie(Context context, String cafeId, String url) {
        SessionImpl session = SessionImpl.getInstance();

        Map<String, String> cookie = new HashMap<String, String>();
        cookie.put("gameToken", session.getGameToken());
        cookie.put("gameCode", Configuration.getGameCode());
        cookie.put("playerId", session.getPlayerID());
        cookie.put("NMSDKVersion", Configuration.getSDKVersion());
        cookie.put("NS_Lang", Locale.getDefault().toString());

        String region = session.getRegion();
        if (TextUtils.isEmpty(region)) {
            cookie.put("NS_Region", new String());
        } else {
            cookie.put("NS_Region", region);
        }

        cookie.put("channelingCode", "100");
        cookie.put("marketType", Configuration.getMarket());

        if (TextUtils.isEmpty(cafeId)) {
            cookie.put("cafeId", new String());
        } else {
            cookie.put("cafeId", cafeId);
        }

        // The host comes from the cafe URL minus its scheme. If nothing is left, no cookie is
        // written and only a warning is logged, but the caller still opens the dialog.
        String domain = getUrlWithoutProtocol(url);
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "domain is null or empty");
        } else {
            Log.v(TAG, "domain : " + domain);
            CookieHelper.setCookies(context, domain, cookie);
            // The dot-prefixed domain form lets the same cookies match subdomains of the host as
            // well as the host itself.
            CookieHelper.setCookies(context, "." + domain, cookie);
        }
    }

    /**
     * Writes coupon cookies to a fixed list of service hosts, each both bare and dot-prefixed.
     * showCoupon passes the coupon URL as the reference value. Unlike the cafe and free-charge
     * variants, the region is stored as returned by the session, with no empty-string fallback.
     */
    private void setCouponCookie(Context context, String reference) {
        SessionImpl session = SessionImpl.getInstance();

        Map<String, String> cookie = new HashMap<String, String>();
        cookie.put("marketType", convertMarketType(Configuration.getMarket()));
        cookie.put("gameCode", Configuration.getGameCode());
        cookie.put("gameToken", session.getGameToken());
        cookie.put("channelingCode", "100");
        cookie.put("userId", session.getPlayerID());
        cookie.put("reference", reference);
        cookie.put("couponVersion", Configuration.getSDKVersion());
        cookie.put("timeZone", Utils.getTimeZone());
        cookie.put("NS_Lang", Locale.getDefault().toString());
        cookie.put("NS_Region", session.getRegion());
        CookieHelper.setCookies(context, "sdk-portal.example", cookie);
        CookieHelper.setCookies(context, ".sdk-portal.example", cookie);
        CookieHelper.setCookies(context, "sdk-service.example", cookie);
        CookieHelper.setCookies(context, ".sdk-service.example", cookie);
        CookieHelper.setCookies(context, "sdk-service-cn.example", cookie);
        CookieHelper.setCookies(context, ".sdk-service-cn.example", cookie);
    }

    /**
     * Extends the base free-charge cookie with channel user, SDK, platform and OS details, and
     * writes it to the same fixed host list as the coupon cookie. Empty token and region become
     * empty strings.
     */
    private void setFreeChargeCookie(Context context, String url) {
        SessionImpl session = SessionImpl.getInstance();

        Map<String, String> cookie = makeFreeChargeCookie();
        cookie.put("channelUserID", session.getChanneluserIDJsonString());
        cookie.put("NMSDKVersion", Configuration.getSDKVersion());
        cookie.put("NMPlatform", "android");
        cookie.put("NMOSVersion", Build.VERSION.RELEASE);

        String gameToken = session.getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            cookie.put("gameToken", new String());
        } else {
            cookie.put("gameToken", gameToken);
        }

        String region = session.getRegion();
        if (TextUtils.isEmpty(region)) {
            cookie.put("NS_Region", new String());
        } else {
            cookie.put("NS_Region", region);
        }

        CookieHelper.setCookies(context, "sdk-portal.example", cookie);
        CookieHelper.setCookies(context, ".sdk-portal.example", cookie);
        CookieHelper.setCookies(context, "sdk-service.example", cookie);
        CookieHelper.setCookies(context, ".sdk-service.example", cookie);
        CookieHelper.setCookies(context, "sdk-service-cn.example", cookie);
        CookieHelper.setCookies(context, ".sdk-service-cn.example", cookie);
    }

    /**
     * Can be null until showCafe has run on the UI thread.
     */
    public CafeDialog getCafeDialog() {
        return cafeDialog;
    }

    public CouponDialog getCouponDialog() { return couponDialog; }

    public FreeChargeDialog getFreeChargeDialog() {
        return freeChargeDialog;
    }

    public TermsOfServiceDialog getTermsOfServiceDialog() {
        return termsOfServiceDialog;
    }

    /**
     * Must follow a successful showQuickMenuView; otherwise it only logs an error. The hide and
     * the reset run together on the UI thread.
     */
    public void hideQuickMenuView() {
        final Activity activity = SessionImpl.getInstance().getActivity();

        if (quickMenuView == null) {
            Log.e(TAG, "QuickMenuView was not created.");
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    quickMenuView.hideQuickMenuView();
                    // Clearing the reference is what lets showQuickMenuView pass its
                    // already-created check again.
                    quickMenuView = null;
                }
            });
        }
    }

    /**
     * Only the cafe dialog receives activity results; the other dialogs never see them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode " + requestCode + ", resultCode " + resultCode);
        if (cafeDialog != null) {
            cafeDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwards only to dialogs that exist and are currently showing; dismissed dialogs still
     * referenced by the fields are skipped.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if ((freeChargeDialog != null) && freeChargeDialog.isShowing()) {
            freeChargeDialog.onConfigurationChanged();
        }

        if ((cafeDialog != null) && cafeDialog.isShowing()) {
            cafeDialog.onConfigurationChanged();
        }

        if ((couponDialog != null) && couponDialog.isShowing()) {
            couponDialog.onConfigurationChanged();
        }

        if ((termsOfServiceDialog != null) && termsOfServiceDialog.isShowing()) {
            termsOfServiceDialog.onConfigurationChanged();
        }
    }

    /**
     * Dismisses every dialog that was ever created, whether or not it is showing; the fields keep
     * their references afterward.
     */
    public void onDestroy() {
        if (freeChargeDialog != null) {
            freeChargeDialog.dismiss();
        }

        if (cafeDialog != null) {
            cafeDialog.dismiss();
        }

        if (couponDialog != null) {
            couponDialog.dismiss();
        }

        if (termsOfServiceDialog != null) {
            termsOfServiceDialog.dismiss();
        }
    }

    /**
     * Like onConfigurationChanged, this only reaches dialogs that are showing at the time of the
     * call.
     */
    public void onResume() {
        if ((freeChargeDialog != null) && freeChargeDialog.isShowing()) {
            freeChargeDialog.onResume();
        }

        if ((cafeDialog != null) && cafeDialog.isShowing()) {
            cafeDialog.onResume();
        }

        if ((couponDialog != null) && couponDialog.isShowing()) {
            couponDialog.onResume();
        }

        if ((termsOfServiceDialog != null) && termsOfServiceDialog.isShowing()) {
            termsOfServiceDialog.onResume();
        }
    }

    /**
     * Sends the reward-apply request when the percentage check passes. The response is only
     * logged, so callers get no result and failures are silent.
     */
    public void requestRewardApply() {
        if (!isRequestRewardApply()) {
            return;
        }
        String freeChargeUrl = SessionImpl.getInstance().getUrl("freeChargeUrl");
        // Apply endpoint: free-charge base URL, the version segment, then "reward/apply".
        String requestUrl = String.format("%s/%s/reward/apply", freeChargeUrl, FREE_CHARGE_VERSION);

        Map<String, String> cookie = makeFreeChargeCookie();

        UiViewNetwork.requestRewardApply(requestUrl, cookie, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.v(TAG, "requestRewardApply onReceive : " + result + ", response : " + response);
            }
        });
    }

    /**
     * Fetches reward display data for the given reward codes. The listener always receives a
     * Result and a non-null list, empty on every failure path. Except for the no-session path,
     * delivery goes through the activity's UI thread.
     */
    public void requestRewardItemWebView(List<String> rewardsList,
                                         final UiView.RequestRewardViewDataListener listener) {
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
            if (listener != null) {
                final String message = "Session is not created. call API\n" +
                        "boolean Session.createSession(Activity activity)";
                // With no activity there is no UI thread to post to, so the listener is called
                // directly on the caller's thread.
                listener.onReceived(new Result(196609, message), new ArrayList<UiView.RewardViewData>());
            }
            return;
        }

        if (rewardsList == null || rewardsList.size() == 0) {
            Log.e(TAG, "rewardsList null or empty");
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceived(new Result(196610, "rewardsList null or empty"), new ArrayList<UiView.RewardViewData>());
                    }
                });
            }
            return;
        }

        // Handles the HTTP reply. A transport failure passes the HTTP Result through unchanged. A
        // successful reply is parsed for resultCode: NO_DATA becomes success with an empty list, 0
        // builds the reward list, and any other code becomes a server-error Result that carries
        // the code.
        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject rewardsJObject = new JSONObject(response);

                        // A missing resultCode defaults to -1, which matches neither NO_DATA nor 0
                        // and so ends in the server-error branch.
                        int errorCode = rewardsJObject.optInt("resultCode", -1);
                        // 응답값이 없는 경우.
                        if (NO_DATA == errorCode) {
                            Log.d(TAG, "Achievement server response : No data");
                            if (listener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Result result = new Result(0, "Success");
                                        listener.onReceived(result, new ArrayList<UiView.RewardViewData>());
                                    }
                                });
                            }
                        } else if (0 == errorCode) {
                            // Declared final so the UI-thread runnable below can hand the finished
                            // list to the listener.
                            final List<UiView.RewardViewData> rewardsViewDataList = new ArrayList<UiView.RewardViewData>();

                            // getJSONArray throws when "rewards" is absent or not an array, which
                            // lands in the JSONException branch instead of returning a partial
                            // list.
                            JSONArray rewardsJSONArray = rewardsJObject.getJSONArray("rewards");
                            for (int i = 0; i < rewardsJSONArray.length(); i++) {
                                UiView.RewardViewData rewardsViewData;
                                JSONObject rewardObject = rewardsJSONArray.getJSONObject(i);
                                // optString with a null fallback leaves missing fields as null in
                                // RewardViewData rather than as empty strings.
                                String rewardTitle = rewardObject.optString("rewardTitle", null);
                                String gameName = rewardObject.optString("gameName", null);
                                String code = rewardObject.optString("rewardCode", null);
                                String imageUrl = rewardObject.optString("rewardImageUrl", null);

                                rewardsViewData = new UiView.RewardViewData(code, gameName, rewardTitle, imageUrl);

                                rewardsViewDataList.add(rewardsViewData);
                            }
                            if (listener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passes the HTTP Result through, so the caller sees the
                                        // transport-level success object rather than a newly built
                                        // one.
                                        listener.onReceived(result, rewardsViewDataList);
                                    }
                                });
                            }
                        } else {
                            if (listener != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Result result = new Result(65538, "Achievement Server error. errorCode : " + errorCode);
                                        listener.onReceived(result, new ArrayList<UiView.RewardViewData>());
                                    }
                                });
                            }
                        }
                    } catch (final JSONException e) {
                        // Malformed JSON is reported with the parser's message; no partial data is
                        // delivered.
                        e.printStackTrace();
                        if (listener != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Result result = new Result(196613, e.getMessage());
                                    listener.onReceived(result, new ArrayList<UiView.RewardViewData>());
                                }
                            });
                        }
                    }
                } else {
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onReceived(result, new ArrayList<UiView.RewardViewData>());
                            }
                        });
                    }
                }
            }
        };

        // The achievement URL and game code come from session and configuration state at call
        // time, not from the caller.
        String achievementViewUrl = SessionImpl.getInstance().getUrl("achievementViewUrl");
        String gameCode = Configuration.getGameCode();

        UiViewNetwork.requestRewardItemWebView(achievementViewUrl, gameCode, rewardsList, httpListener);
    }

    /**
     * Shared between showRewardView and the dismiss listeners of its dialogs. showRewardView
     * resets both on every call, so starting a new batch restarts the count.
     */
    private volatile boolean isrewardDialogFirstOpen = false;
    private volatile int rewardDialogCloseCount = 0;

    /**
     * Records that the terms screen was handled for this player; showTermsOfServiceView returns
     * early whenever this key holds a non-empty value. commit writes synchronously. This needs a
     * live session activity to obtain the preferences.
     */
    public void saveShowedTermsOfServiceView(String playerID) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SessionImpl.getInstance().getActivity().getApplicationContext());
        String key = TERMS_OF_SERVICE + playerID;
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, "TRUE");
        edit.commit();
    }

    /**
     * Pushes the session's shared cookies through CookieHelper; the show methods call it after
     * writing their view-specific cookies.
     */
    public void setCommonCookie() {
        SessionImpl session = SessionImpl.getInstance();
        CookieHelper.setZalvovanCookies(session.getApplicationContext(), session.getCommonCookies());
    }

    /**
     * Opens the cafe dialog for the given cafe ID. The cookies are written before the dialog is
     * built so they exist when its login page loads.
     */
    public void showCafe(final Activity activity, final String cafeID, final UiView.ShowViewListener listener) {
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String cafeUrl = SessionImpl.getInstance().getUrl("cafeUrl");

                setCafeCookie(activity.getApplicationContext(), cafeID, cafeUrl);
                setCommonCookie();

                // The dialog starts at the cafe gateway login path built from the cafe base URL.
                String loginURL = String.format("%s/gateway/login", cafeUrl);

                // The current orientation is saved here and switched to sensor-driven while the
                // cafe is open; the dismiss listener restores the saved value.
                final int requestedOrientation = activity.getRequestedOrientation();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                cafeDialog = new CafeDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, loginURL);
                cafeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        activity.setRequestedOrientation(requestedOrientation);
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                });
                // show is called before onOpened, so the listener hears about the opening only
                // after the dialog is on screen.
                cafeDialog.show();

                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    /**
     * Opens the coupon dialog with the coupon and game-info URLs. The orientation is read but,
     * unlike showCafe, never changed or restored.
     */
    public void showCoupon(final Activity activity, final UiView.ShowViewListener listener) {
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionImpl session = SessionImpl.getInstance();
                String couponUrl = session.getUrl("couponUrl");

                // The coupon URL doubles as the cookie "reference" value; the cookie hosts
                // themselves are fixed inside setCouponCookie.
                setCouponCookie(activity.getApplicationContext(), couponUrl);
                setCommonCookie();

                String gameInfoUrl = session.getUrl("gameInfoUrl");

                final int requestedOrientation = activity.getRequestedOrientation();

                couponDialog = new CouponDialog(activity, android.R.style.Theme_Translucent_NoTitleBar, couponUrl, gameInfoUrl, listener);
                couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                });
                couponDialog.show();

                // The opening is logged after show and before onOpened.
                ZalvovanLog.showCoupon();

                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    public void showFanPage(final String facebookFanPageID, final String facebookFanPageUrl) {
        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String facebookUrl = "fb://page/" + facebookFanPageID;
                if (Utils.isAvailableIntent(activity.getApplicationContext(), facebookUrl)) {
                    Uri uri = Uri.parse("fb://page/" + facebookFanPageID);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } else {
                    new FanpageDialog(activity,
                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
                            facebookFanPageUrl).show();
                }
            }
        });
    }

    /**
     * Opens the free-charge dialog. The free-charge cookies and common cookies are set first, then
     * the versioned free-charge URL is loaded along with the game-info URL.
     */
    public void showFreeCharge(final Activity activity, final UiView.ShowViewListener listener) {
        if (activity == null) {
            Log.e(TAG, "Activity is null");

            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SessionImpl session = SessionImpl.getInstance();
                String freeChargeUrl = session.getUrl("freeChargeUrl");

                setFreeChargeCookie(activity.getApplicationContext(), freeChargeUrl);
                setCommonCookie();

                // Dialog URL: base, then the version segment, then "freecharge".
                String freeChargeURL = String.format("%s/%s/freecharge", freeChargeUrl, FREE_CHARGE_VERSION);

                String gameInfoUrl = session.getUrl("gameInfoUrl");

                final int requestedOrientation = activity.getRequestedOrientation();

                freeChargeDialog = new FreeChargeDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, freeChargeURL, gameInfoUrl, listener);
                freeChargeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The close is logged before the listener hears onClosed, matching the
                        // open log written after show.
                        ZalvovanLog.closeFreeChargeView();
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                });
                freeChargeDialog.show();

                ZalvovanLog.showFreeChargeView();

                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    /**
     * Shows a single floating quick menu. Checks run in order: session activity, no existing menu,
     * non-negative size, position within 0 to 100 percent, cafe ID present if the cafe entry is
     * enabled, fan page URL non-empty if that entry is enabled. The first failed check calls
     * onFailed and nothing is shown.
     */
    public void showQuickMenuView(final UiView.QuickMenuOptions options, final UiView.ShowViewListener listener) {
        final Activity activity = SessionImpl.getInstance().getActivity();

        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        // Only one quick menu may exist; hideQuickMenuView must run first to clear the field.
        if (quickMenuView != null) {
            Log.e(TAG, "QuickMenuView was aleady created.");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        //Param validation
        if (options.getWidth() < 0 || options.getHeight() < 0) {
            Log.e(TAG, "width or height can not have a minus value");
            if (listener != null) {
                listener.onFailed();
            }
        } else if (options.getPositionXPercent() < 0 || options.getPositionYPercent() < 0
                || options.getPositionXPercent() > 100 || options.getPositionYPercent() > 100) {
            Log.e(TAG, "Check Parameter Position. \nPosition value can be between 0 to 100");
            if (listener != null) {
                listener.onFailed();
            }
        } else if (options.isEnableCafeView() && options.getCafeID() == null) {
            Log.e(TAG, "Check Parameter CafeId. \nCafeView was enabled but cafeId  was not set");
            if (listener != null) {
                listener.onFailed();
            }
        } else if (options.isEnableFanPageView()
                && (options.getFacebookFanPageUrl() == null || options.getFacebookFanPageUrl().isEmpty())) {
            Log.e(TAG, "Check Parameter FanPageUrl. \nFanPageView was enabled but FanPageUrl was not set");
            if (listener != null) {
                listener.onFailed();
            }
        } else {
            // The menu is built and shown on the UI thread, so quickMenuView stays null until this
            // runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiViewImpl.getInstance().setCommonCookie();

                    quickMenuView = new QuickMenuView(activity, options, listener);
                    quickMenuView.showQuickMenuView();

                    if (listener != null) {
                        listener.onOpened();
                    }
                }
            });
        }
    }

    /**
     * Fetches reward data and opens one RewardDialog per entry. onOpened fires once for the first
     * dialog, and onClosed fires once after every dialog in the batch is dismissed. An empty
     * result or a failed fetch is reported as onFailed.
     */
    public void showRewardView(List<String> rewardsList, final UiView.ShowViewListener finalListener) {
        //reward 팝업이 여러개 열릴 때, 모든 Dialog가 닫히면 finish하기 위해 초기화한다.
        isrewardDialogFirstOpen = false;
        // The close counter must start at zero for each batch; otherwise dismissals from an
        // earlier batch would be counted toward this one.
        rewardDialogCloseCount = 0;

        final Activity activity = SessionImpl.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session is not created. call API\nboolean Session.createSession(Activity activity)");
            if (finalListener != null) {
                finalListener.onFailed();
            }
            return;
        }

        // This listener is invoked on the UI thread, except on the no-activity path, which is
        // already handled above.
        requestRewardItemWebView(rewardsList, new UiView.RequestRewardViewDataListener() {
            @Override
            public void onReceived(Result result, final List<UiView.RewardViewData> dataList) {
                if (result.isSuccess()) {
                    // Success with no entries, as for a NO_DATA reply, still counts as failure
                    // here because there is nothing to show.
                    if (dataList == null || dataList.size() == 0) {
                        if (finalListener != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalListener.onFailed();
                                }
                            });
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Size is captured once so each dismiss listener compares against
                                // the batch size, not against a list that could change later.
                                final int rewardViewDataSize = dataList.size();
                                for (UiView.RewardViewData rewardsViewData : dataList) {
                                    final RewardDialog rewardDialog = new RewardDialog(activity, rewardsViewData);
                                    rewardDialog.show();
                                    // The flag makes onOpened fire only for the first dialog of
                                    // the batch.
                                    if (isrewardDialogFirstOpen == false) {
                                        isrewardDialogFirstOpen = true;
                                        if (finalListener != null) {
                                            finalListener.onOpened();
                                        }
                                    }

                                    rewardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Reward Dialog 가 모두 닫히면 닫힌 개수가 dataList.size()와 일치
                                            rewardDialogCloseCount++;
                                            // With three dialogs the counter moves 1, 2, 3 as they
                                            // close, and onClosed fires only on the third
                                            // dismissal.
                                            if (rewardViewDataSize == rewardDialogCloseCount) {
                                                if (finalListener != null) {
                                                    finalListener.onClosed();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }

                } else {
                    if (finalListener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finalListener.onFailed();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows the terms-of-service dialog at most once per player, as recorded by
     * saveShowedTermsOfServiceView. An earlier record ends in onClosed with no dialog. If the
     * session is still initializing, the call is queued and replayed later.
     */
    public void showTermsOfServiceView(final Activity activity, final UiView.ShowViewListener listener) {
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        final String playerID = SessionImpl.getInstance().getPlayerID();
        // key preference 여부 확인
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final String key = TERMS_OF_SERVICE + playerID;
        // Any non-empty stored value counts as already shown; saveShowedTermsOfServiceView stores
        // "TRUE".
        String value = pref.getString(key, null);
        if (!TextUtils.isEmpty(value)) {
            Log.e(TAG, "TermsOfService View is show only once.");
            if (listener != null) {
                listener.onClosed();
            }

            return;
        }

        // Rejects a second call while one is waiting in the session queue.
        if (isAddedTermsOfServiceView) {
            Log.e(TAG, "Terms of service is progress.");
            if (listener != null) {
                listener.onFailed();
            }
        } else {
            // The call is deferred by adding a task to the session queue; it reruns
            // showTermsOfServiceView with the same activity and listener, which rechecks the
            // shown-once flag.
            if (!isSessionInitialized()) {
                isAddedTermsOfServiceView = true;
                Runnable Task = new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before re-entering so the replayed call is not
                        // rejected as already in progress.
                        isAddedTermsOfServiceView = false;
                        showTermsOfServiceView(activity, listener);
                    }
                };
                SessionImpl.getInstance().getQueue().add(Task);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SessionImpl session = SessionImpl.getInstance();
                        String termsOfServiceUrl = session.getUrl("termsOfServiceURL");
                        String privacyPolicyUrl = session.getUrl("privacyPolicyURL");

                        // A dialog opens if at least one of the two URLs is present. Only when
                        // both are missing does the listener get onClosed, meaning there is
                        // nothing to accept.
                        if (TextUtils.isEmpty(termsOfServiceUrl) && TextUtils.isEmpty(privacyPolicyUrl)) {
                            Log.e(TAG, "termsOfServiceURL is null or privacyPolicyURL is null");
                            if (listener != null) {
                                listener.onClosed();
                            }
                        } else {
                            termsOfServiceDialog = new TermsOfServiceDialog(activity, termsOfServiceUrl, privacyPolicyUrl);
                            termsOfServiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    if (listener != null) {
                                        // Closing counts as success only if the dialog reports
                                        // both terms and personal-information options selected;
                                        // any other dismissal is reported as onFailed.
                                        if (termsOfServiceDialog.isSelectedTermsOfService && termsOfServiceDialog.isSelectedPersonal) {
                                            listener.onClosed();
                                        } else {
                                            listener.onFailed();
                                        }
                                    }
                                }
                            });
                            termsOfServiceDialog.show();

                            if (listener != null) {
                                listener.onOpened();
                            }

                        }
                    }
                });
            }
        }
    }
}
