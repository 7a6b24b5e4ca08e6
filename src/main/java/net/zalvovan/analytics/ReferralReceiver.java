package net.zalvovan.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.Configuration;
import net.zalvovan.Log;
import net.zalvovan.impl.LogImpl;
import net.zalvovan.impl.SessionDataManager;
import net.zalvovan.impl.SessionImpl;
import net.zalvovan.impl.SessionImpl.SessionStatus;

/**
 * ZalvovanS 광고 유입 기준으로 로그를 기록하기 위해서
 * referrer 데이터에 ZalvovanS 게임에서 전달한 데이터가 있는지 확인해서 
 * install 이벤트를 추가로 보낸다.
 * AndroidManifest에 등록한 receiver로 INSTALL_REFERRER 메시지를 받는다.
 *
 */
public class ReferralReceiver extends BroadcastReceiver {

    /** install 이벤트 로그의 detail ID */
    static final int INSTALL_DETAIL_ID = 10;

    /** start 이벤트 로그의 detail ID */
    static final int START_DETAIL_ID = 11;

    /** login 이벤트 로그의 detail ID */
    static final int LOGIN_DETAIL_ID = 12;

    /** referral 로그의 타입 */
    static final int PROMOTION = 102;

    /** start 로그 전송 상태를 저장하는 preference key */
    private static final String START = "start";

    /** login 로그 전송 상태를 저장하는 preference key */
    private static final String LOGIN = "login";

    /** login, start 데이터 전송이 필요 없는 상태 */
    private static final int NONE = 0;

    /** login, start 데이터 전송 전 상태 */
    private static final int BEFORE = 1;

    /** login, start 데이터 전송 완료 상태 */
    private static final int AFTER = 2;

    /** log 에 표시할 태그명 */
    static final String TAG = "REFERRER";

    /** referralUrl 에 저장된 start, login 에서 사용될 파라메터들 */
    private static final String[] EXPECTED_PARAMETERS = new String[]{"serviceName", "serviceVersion", "serviceLocale",
            "category", "key", "referralGameCode", "installGameCode"};

    /** referral 데이터를 저장하는 SharedPreferences 이름 */
    private static final String REFERRAL_RECEIVER_PREF = "referral_receiver_data";

    /**
     * ZalvovanS service 광고 유입 url 생성
     * @param url market URL
     * @param adKey 광고 유입 ID
     * @return Market referrer 가 추가된 URL
     */
    public static String makeReferralUrl(final String url, final int adKey) {
        String referralUrl = url;

        if (referralUrl != null && referralUrl.contains("market://")) {
            StringBuffer referrerInfo = new StringBuffer();

            referrerInfo.append("serviceName=");
            referrerInfo.append("netmarbles");
            referrerInfo.append("&adKey=");
            referrerInfo.append(adKey);

            // Falls back to the unencoded text if UTF-8 is unavailable, so the referrer is then
            // appended raw.
            String result = referrerInfo.toString();
            try{
                // The whole referrer string is encoded as one value so its own '&' and '=' survive
                // as a single "referrer" parameter; onReceive decodes it before splitting.
                result = URLEncoder.encode(referrerInfo.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            // Appends with '&' rather than '?', so the market URL is expected to already carry a
            // query such as "id=...".
            builder.append(url);
            builder.append("&referrer=");
            builder.append(result);

            referralUrl = builder.toString();
            Log.d(TAG, "referralUrl : " + referralUrl);
        } else if (referralUrl != null) {
            Log.d(TAG, "google market이 아니므로 referrer를 추가하지 않습니다.");
        }

        return referralUrl;
    }

    /**
     * ZalvovanS service 광고 유입 url 생성
     * @param service service 명 (service 가 ZALVOVAN-S 가 아닌 경우에 설정)
     * @param url market URL
     * @param category 광고 유입 카테고리
     * @param key 광고 유입 ID
     * @param referralGameCode 광고를 띄웠던 게임
     * @param installGameCode 광고를 통해서 들어가게 된 게임
     * @param netmarbles netmarbles 파라메터 값
     * @return Market referrer 가 추가된 URL
     */
    @Deprecated
    public static String makeReferralUrl(final String service, final String url, final String category, final String key,
                                         final String referralGameCode, final String installGameCode, final String netmarbles) {
        String referralUrl = url;

        // Same market-only rule as the adKey overload.
        if (referralUrl != null && referralUrl.contains("market://")) {
            String version = Configuration.getSDKVersion();

            String serviceLocale = SessionImpl.getInstance().getCountryCode();
            // An empty country code falls back to "ko_kr" so sendReferralLog never drops the log
            // for a missing serviceLocale.
            if (TextUtils.isEmpty(serviceLocale)) {
                serviceLocale = "ko_kr";
            }

            StringBuilder referrerInfo = new StringBuilder();
            referrerInfo.append("serviceName=");
            referrerInfo.append("netmarbles");
            referrerInfo.append("&serviceVersion=");
            referrerInfo.append(version);
            referrerInfo.append("&serviceLocale=");
            referrerInfo.append(serviceLocale);
            referrerInfo.append("&category=");
            // Null arguments are appended as the text "null"; they are not skipped.
            referrerInfo.append(category);
            referrerInfo.append("&key=");
            referrerInfo.append(key);
            referrerInfo.append("&referralGameCode=");
            referrerInfo.append(referralGameCode);
            referrerInfo.append("&installGameCode=");
            referrerInfo.append(installGameCode);

            //추가되는 데이터
            referrerInfo.append("&netmarbles=");
            referrerInfo.append(netmarbles);
            referrerInfo.append("&service=");
            referrerInfo.append(service);

            //인코딩
            String result = referrerInfo.toString();
            try{
                result = URLEncoder.encode(referrerInfo.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuilder builder = new StringBuilder();
            builder.append(url);
            builder.append("&referrer=");
            builder.append(result);

            referralUrl = builder.toString();
            Log.d(TAG, "referralUrl : " + referralUrl);

        } else if (referralUrl != null) {
            Log.d(TAG, "google market이 아니므로 referrer를 추가하지 않습니다.");
        }

        return referralUrl;
    }

    /**
     * 이후 login 혹은 start 에서 다시 검증되도록 데이터를 저장
     * @param context context
     * @param params referral 데이터
     */
    protected static void saveReferralData(final Context context, final Map<String, String> params) {
        // Every non-null entry of params is stored, not only EXPECTED_PARAMETERS, so unrelated
        // referrer keys also land in this file.
        SharedPreferences settings = context.getSharedPreferences(REFERRAL_RECEIVER_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value != null) {
                editor.putString(key, value);
            }
        }

        // Arms both one-shot logs; a later referral resets them to BEFORE, so start and login can
        // be sent again.
        editor.putInt(START, BEFORE);
        editor.putInt(LOGIN, BEFORE);
        editor.commit();
    }

    /**
     * START_DETAIL_ID 로 로그를 기록시킨다.
     * @param context context
     */
    public static void sendStartLog(Context context) {
        SharedPreferences settings = context.getSharedPreferences(REFERRAL_RECEIVER_PREF, Context.MODE_PRIVATE);
        // Only BEFORE sends; NONE (nothing saved) and AFTER (already sent) skip.
        if (BEFORE == settings.getInt(START, NONE) ) {
            Map<String, String> params = new HashMap<String, String>();
            for (String key : EXPECTED_PARAMETERS) {
                String value = settings.getString(key, null);
                if (value != null) {
                    params.put(key, value);
                }
            }

            // The state becomes AFTER even when sendReferralLog returns early for a missing field,
            // so an incomplete referral is never retried.
            sendReferralLog(context, START_DETAIL_ID, params);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(START, AFTER);
            editor.commit();
        }
    }

    /**
     * LOGIN_DETAIL_ID 로 로그를 기록시킨다.
     * @param context context
     */
    public static void sendLoginLog(Context context) {
        SharedPreferences settings = context.getSharedPreferences(REFERRAL_RECEIVER_PREF, Context.MODE_PRIVATE);
        if (BEFORE == settings.getInt(LOGIN, NONE) ) {
            Map<String, String> params = new HashMap<String, String>();
            for (String key : EXPECTED_PARAMETERS) {
                String value = settings.getString(key, null);
                if (value != null) {
                    params.put(key, value);
                }
            }

            // Same one-shot rule as sendStartLog: marked AFTER whether or not the log was actually
            // sent.
            sendReferralLog(context, LOGIN_DETAIL_ID, params);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(LOGIN, AFTER);
            editor.commit();
        }
    }

    /**
     * PlatformLog 로 로그를 전송한다.
     * @param context context
     * @param detailId 로그 타입
     * @param params 추가로 전송할 데이터
     */
    protected static void sendReferralLog(final Context context, final int detailId, final Map<String, String> params) {
        // serviceName is the value checked as "netmarbles"; it also stands in for service when
        // "service" is absent.
        String netmarbles = params.get("serviceName");
        // "service" is not in EXPECTED_PARAMETERS, so when called from sendStartLog or
        // sendLoginLog it is always null and serviceName is used instead.
        String service = params.get("service");
        String version = params.get("serviceVersion");
        String serviceLocale = params.get("serviceLocale");

        // Any missing field drops the whole log silently, with only a debug message.
        if (netmarbles == null) {
            Log.d(TAG, "get gmc2 failure : serviceName is null");
            return;
        }

        if (version == null) {
            Log.d(TAG, "get gmc2 failure : serviceVersion is null");
            return;
        }

        if (serviceLocale == null) {
            Log.d(TAG, "get gmc2 failure : serviceLocale is null");
            return;
        }

        if (service == null) {
            service = netmarbles;
        }

        String category = params.get("category");
        String key = params.get("key");
        String referralGameCode = params.get("referralGameCode");
        String installGameCode = params.get("installGameCode");

        if (category == null) {
            Log.d(TAG, "null params : category is null");
            return;
        }
        if (key == null) {
            Log.d(TAG, "null params : key is null");
            return;
        }
        if (referralGameCode == null) {
            Log.d(TAG, "null params : referralGameCode is null");
            return;
        }
        if (installGameCode == null) {
            Log.d(TAG, "null params : installGameCode is null");
            return;
        }

        Map<String, Object> detailData = new HashMap<String, Object>();
        detailData.put("Service", service);
        detailData.put("Category", category);
        detailData.put("ServiceKey", key);
        detailData.put("ReferralGameCode", referralGameCode);
        detailData.put("InstallGameCode", installGameCode);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, detailId, detailData);
    }

    /**
     * 같은 패키지의 다른 INSTALL_REFERRER receiver 에게 intent 를 전달한다.
     * @param context context
     * @param intent 받은 intent
     */
    private void sendOtherBroadcastReceiver(Context context, Intent intent) {
        SessionImpl session = SessionImpl.getInstance();
        // The flag is set before any work, so even when context is null or no receivers are found,
        // later calls in the same session do nothing.
        if(session.isSendOtherBroadcastReceiver()) {
            Log.v(TAG, "already sent.");
            return;
        } else {
            session.setSendOtherBroadcastReceiver(true);
        }

        Log.v(TAG, "sendOtherBroadcastReceiver. start");
        if (context == null) {
            Log.e(TAG, "sendOtherBroadcastReceiver. context is null");
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent queryIntent = new Intent("com.android.vending.INSTALL_REFERRER");
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(queryIntent, 0);
        if (receivers != null) {
            for (ResolveInfo receiver : receivers) {
                String action = intent.getAction();
                // Forwards only to receivers declared in this app for INSTALL_REFERRER, excluding
                // this class so it does not call itself.
                if (receiver.activityInfo.packageName.equals(context.getPackageName())
                        && "com.android.vending.INSTALL_REFERRER".equals(action)
                        && !getClass().getName().equals(receiver.activityInfo.name)) {
                    Log.v(TAG, "trigger onReceive: class: "+ receiver.activityInfo.name);
                    try {
                        // Receivers are created by reflection through a public no-arg constructor;
                        // a failure in one is logged and the loop continues with the rest.
                        BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance();
                        instance.onReceive(context, intent);
                    } catch (Throwable t) {
                        Log.e(TAG, "error in BroadcastReceiver " + receiver.activityInfo.name + t);
                    }
                }
            }
        } else {
            Log.v(TAG, "sendOtherBroadcastReceiver. receivers is null");
            return;
        }
        Log.v(TAG, "sendOtherBroadcastReceiver. end");
    }

    /**
     * 광고 유입 중 ZalvovanS 게임에서 보낸 데이터가 있는지 검사한다.
     * adKey 가 있을 경우 저장하고, 세션이 초기화된 상태면 install 을 전송한다.
     * @param context context
     * @param intent 받은 intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //찾은 Context 값을 할당
        if(Configuration.getContext() == null) {
            // Uses the platform log directly, since the SDK Log may depend on the Configuration
            // context not yet being set.
            android.util.Log.w(TAG, "Configuration.getContext is null");
            Configuration.setContext(context);
        }

        Log.d(TAG, "ReferralReceiver onReceive. start");
        // Forwarding happens before any filtering, so other receivers get the intent even when it
        // carries no referrer.
        sendOtherBroadcastReceiver(context, intent);

        //새로운 referral Code 를 체크한다.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(TAG, "empty data");
            return;
        }

        Log.d(TAG, "ReferralReceiver onReceive : " + extras);

        //광고 유입 데이터가 아니면 제외 함
        String action = intent.getAction();
        // getAction() is not null-checked here; an intent with extras but no action throws.
        if (!action.equals("com.android.vending.INSTALL_REFERRER")) {
            Log.d(TAG, "this is not the right intent");
            return;
        }

        String referrerData = extras.getString("referrer");
        if (referrerData == null || referrerData.length() == 0) {
            Log.d(TAG, "empty referrer");
            return;
        }

        //디코딩
        try{
            referrerData = URLDecoder.decode(referrerData, "UTF-8");
            Log.d(TAG, "referrer data : " + referrerData);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, e.getMessage());
            return;
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "referrer decode failure : " + e.getMessage());
            return;
        }

        // Plain substring test: "netmarbles" anywhere in the decoded referrer passes, in a key or
        // a value.
        if (!referrerData.contains("netmarbles")) {
            Log.d(TAG, "is not ZalvovanS game");
            return;
        }

        //파라미터 정보를 참조한다.
        Map<String, String> params = new HashMap<String, String>();
        String[] keyAndValues = referrerData.split("&");
        for (String entry : keyAndValues) {
            // split("=") cuts a value that itself contains '=' at the first one, e.g. "a=b=c"
            // stores a -> b.
            String[] dataArray = entry.split("=");
            // 값이 없는 파라미터는 건너뛴다.
            if (dataArray.length >= 2) {
                // A repeated key keeps the last value.
                params.put(dataArray[0], dataArray[1]);
            }
        }
        // Only adKey referrals are handled here; saveReferralData is never called from onReceive.
        if (params.containsKey("adKey") ) {
            final String adKey = params.get("adKey");
            Log.d(TAG, "adKey contains. adKey : " + adKey);
            SessionDataManager.setAdKey(context, adKey);

            SessionImpl sessionImpl = SessionImpl.getInstance();
            SessionStatus sessionStatus = sessionImpl.getStatus();
            if(sessionStatus == null) {
                Log.e(TAG, "sessionStatus is null.");
                return;
            }

            Log.v(TAG,"sessionStatus : "+sessionStatus);
            // Relies on SessionStatus values being ordered so that every state at or past
            // INITIALIZED compares greater or equal; before that, only the stored adKey remains
            // for later use.
            if(sessionStatus.getValue() >= SessionStatus.INITIALIZED.getValue()) {
                Log.v(TAG,"sessionStatus is initialized. sendInstall");
                sessionImpl.sendInstall();
            }
        }

        Log.d(TAG, "ReferralReceiver onReceive. end");
    }
}
