/*
 * Static facade over the SDK settings. Nearly every getter and setter forwards to the shared
 * ConfigurationImpl instance, so a value set anywhere is what the matching getter later reads.
 * Only the Context and the three public WebView display fields live in this class, and the version
 * strings are constants. Language has two views of one stored string: the custom pair handles it
 * raw, while setLanguage and getLanguage convert it through the nested enum. The deprecated
 * region, game-log, heartbeat and global members hold no state; their setters do nothing and their
 * getters return fixed values.
 */
package net.zalvovan;

import android.content.Context;

import java.util.Locale;

import net.zalvovan.impl.ConfigurationImpl;

/**
 * SDK 설정을 관리하기 위한 클래스
 */
public class Configuration {
    /**
     * Region Mode 자동 설정<br/>
     * {@link #setRegionMode(String)}는 아무 동작도 하지 않습니다.
     *
     * @deprecated
     */
    @Deprecated
    public static final String REGION_MODE_AUTOMATICALLY = "automatically";

    /**
     * Region Mode 수동<br/>
     * {@link #setRegionMode(String)}는 아무 동작도 하지 않습니다.
     *
     * @deprecated
     */
    @Deprecated
    public static final String REGION_MODE_MANUALLY = "manually";

    /**
     * Region Mode 사용 안함<br/>
     * {@link #setRegionMode(String)}는 아무 동작도 하지 않습니다.
     *
     * @deprecated
     */
    @Deprecated
    public static final String REGION_MODE_NONE = "none";

    /**
     * Returned alone by getMajorVersion, and joined with PATCH_VERSION by getSDKVersion.
     */
    private static final String NETMARBLES_ANDROID_SDK_VERSION = "3.9";
    private static final String PATCH_VERSION = "2";
    static final String TAG = "Configuration";
    /**
     * Held only in this class, not in ConfigurationImpl. It stays null until setContext runs and
     * afterwards keeps whatever reference was last passed, unchecked.
     */
    private static Context context = null;

    /**
     * SDK의 WebView 팝업에서 사용할 Theme 값
     */
    public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar; // 투명

    /**
     * SDK의 WebView 팝업에서 풀 스크린을 유지할지 여부
     */
    public static boolean IS_CLEAR_FULLSCREEN = true; // 풀 스크린

    /**
     * SDK의 WebView 팝업에서 상단 TitleBar를 숨길지 여부
     */
    public static boolean IS_HIDDEN_NOTICE_TITLE_BAR = false; // NoticeTitleBar 숨기기

    /**
     * 현재 SDK에 설정된 Context를 반환합니다.
     *
     * @return Context
     */
    public static Context getContext() {
        // May be null if setContext has not been called yet, so callers needing a Context have to
        // check.
        return context;
    }

    /**
     * 유저 언어 설정을 반환합니다.
     *
     * @return String
     */
    public static String getCustomLanguage() {
        // Returns the stored string exactly as set, even one that matches no Language constant.
        // getLanguage reads the same stored value but converts it.
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getLanguage();
    }

    /**
     * GMC2 URL을 반환합니다.
     *
     * @return String
     */
    public static String getGMC2Url() {
        // GMC2 URL, game code, zone, market and the other forwarded values live only in
        // ConfigurationImpl; this class keeps no copy of them.
        return ConfigurationImpl.getInstance().getGMC2Url();
    }

    /**
     * 게임아이디를 반환합니다.
     *
     * @return String
     */
    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * HTTP Connection 타임아웃 시간을 반환합니다.
     *
     * @return int
     */
    public static int getHttpTimeOutSec() {
        return ConfigurationImpl.getInstance().getHttpTimeOutSec();
    }

    /**
     * 설정된 언어를 반환합니다.
     *
     * @return Language
     */
    public static Language getLanguage() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // Conversion example: a stored "ja-jp" gives JAPANESE, but "JA-JP", an unknown tag or null
        // all give NONE, because Language.getLanguage uses case-sensitive equals.
        Language result = Language.getLanguage(configurationImpl.getLanguage());
        return result;
    }

    /**
     * SDK의 레벨 설정 언어를 반환합니다.
     *
     * @return String
     */
    public static String getLocalizedLevel() {
        return ConfigurationImpl.getInstance().getLocalizedLevel();
    }

    /**
     * Major 버전을 반환합니다.
     *
     * @return String
     */
    public static String getMajorVersion() {
        return NETMARBLES_ANDROID_SDK_VERSION;
    }

    /**
     * 마켓 경로를 반환합니다.
     *
     * @return String
     */
    public static String getMarket() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getMarket();
    }

    /**
     * 네마블스 GameLog 데이터 전송 시 최대 갯수를 조회합니다. 항상 0을 반환합니다.
     *
     * @return int
     * @deprecated
     */
    public static int getMaxGameLogDataCount() {
        // No state backs this value: setMaxGameLogDataCount discards its argument, so nothing set
        // is ever read back.
        return 0;
    }

    /**
     * Region Mode를 반환합니다. 항상 null을 반환합니다.
     *
     * @return String
     * @deprecated
     */
    public static String getRegionMode() {
        // Unrelated to the REGION_MODE constants, since setRegionMode stores nothing.
        return null;
    }

    /**
     * 네마블스 GameLog 데이터 전송 시간 간격을 조회합니다. 항상 0을 반환합니다.
     *
     * @return int
     * @deprecated
     */
    public static int getSendGameLogDataIntervalMin() {
        return 0;
    }

    /**
     * SDK 버전을 반환합니다.
     *
     * @return String
     */
    public static String getSDKVersion() {
        // Concatenated on each call, e.g. "3.9" + "." + "2" gives "3.9.2".
        return NETMARBLES_ANDROID_SDK_VERSION + "." + PATCH_VERSION;
    }

    /**
     * 이전 네마블 아이디 사용 여부
     *
     * @return boolean
     */
    public static boolean getUseFixedPlayerID() {
        return ConfigurationImpl.getInstance().getUseFixedPlayerID();
    }

    /**
     * 게임로그 HeartBeat 사용 여부를 반환합니다. 항상 false를 반환합니다.
     *
     * @return boolean
     * @deprecated
     */
    public static boolean getUseHeartBeat() {
        return false;
    }

    /**
     * 네마블 로그 사용 여부를 반환합니다.
     *
     * @return boolean
     */
    public static boolean getUseLog() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getUseLog();
    }

    /**
     * 게임에서 Push 기능 사용 여부를 반환합니다.
     *
     * @return boolean
     */
    public static boolean getUsePush() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getUsePush();
    }

    /**
     * 현재 Zone을 반환합니다.
     *
     * @return String
     */
    public static String getZone() {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        return configurationImpl.getZone();
    }

    /**
     * 글로벌 게임 여부를 반환합니다. 항상 true를 반환합니다.
     *
     * @return boolean
     * @deprecated
     */
    public static boolean isGlobalGame() {
        // Fixed answer whatever setGlobalGame received, because that setter ignores its argument.
        return true;
    }

    /**
     * SDK의 Context를 설정합니다.
     *
     * @param context
     */
    public static void setContext(Context context) {
        // Replaces any earlier Context directly. Passing null clears it, after which getContext
        // returns null.
        Configuration.context = context;
    }

    /**
     * 원하는 유저 언어를 설정합니다.
     *
     * @param customLanguage
     */
    public static void setCustomLanguage(String customLanguage) {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // Stored without validation in the same slot setLanguage writes, so whichever of the two
        // ran last decides what both getters see.
        configurationImpl.setLanguage(customLanguage);
    }

    /**
     * GMC2 Url을 설정합니다.
     *
     * @param gmc2Url
     */
    public static void setGMC2Url(String gmc2Url) {
        ConfigurationImpl.getInstance().setGMC2Url(gmc2Url);
    }

    /**
     * 게임아이디를 설정합니다.
     *
     * @param gameCode
     */
    public static void setGameCode(String gameCode) {
        ConfigurationImpl.getInstance().setGameCode(gameCode);
    }

    /**
     * 글로벌 게임 여부를 설정합니다.
     *
     * @param isGlobalGame
     * @deprecated
     */
    public static void setGlobalGame(boolean isGlobalGame) {
        // do nothing.
    }

    /**
     * HTTP Connection 타임아웃 시간을 설정합니다.
     *
     * @param httpTimeOutSec
     */
    public static void setHttpTimeOutSec(int httpTimeOutSec) {
        ConfigurationImpl.getInstance().setHttpTimeOutSec(httpTimeOutSec);
    }

    /**
     * 원하시는 언어를 설정합니다. null이면 NONE으로 설정됩니다.
     *
     * @param language
     */
    public static void setLanguage(Language language) {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        // A null argument is stored as NONE's value, which avoids calling getValue on null;
        // getLanguage then reads it back as NONE.
        if (language == null) {
            configurationImpl.setLanguage(Language.NONE.getValue());
        } else {
            configurationImpl.setLanguage(language.getValue());
        }
    }

    /**
     * 레벨 설정 언어를 설정합니다.
     *
     * @param level
     */
    public static void setLocalizedLevel(String level) {
        ConfigurationImpl.getInstance().setLocalizedLevel(level);
    }

    /**
     * 마켓 경로를 설정합니다.
     *
     * @param market
     */
    public static void setMarket(String market) {
        ConfigurationImpl.getInstance().setMarket(market);
    }

    /**
     * 네마블스 GameLog 데이터 전송 시 최대 갯수를 설정합니다.
     *
     * @param maxGameLogDataCount
     * @deprecated
     */
    public static void setMaxGameLogDataCount(int maxGameLogDataCount) {
        // Nothing
    }

    /**
     * RegionMode를 설정합니다.
     *
     * @param regionMode
     * @deprecated
     */
    public static void setRegionMode(String regionMode) {
        // Nothing
    }

    /**
     * 네마블스 GameLog 전송 시간 간격을 설정합니다.
     *
     * @param sendGameLogDataIntervalMin
     * @deprecated
     */
    public static void setSendGameLogDataIntervalMin(int sendGameLogDataIntervalMin) {
        // Nothing
    }

    /**
     * 이전 네마블ID를 사용할 것인지 여부를 설정합니다.
     *
     * @param use
     */
    public static void setUseFixedPlayerID(boolean use) {
        ConfigurationImpl.getInstance().setUseFixedPlayerID(use);
    }

    /**
     * 게임로그 HeartBeat 사용 여부를 설정합니다.
     *
     * @param use
     * @deprecated
     */
    public static void setUseHeartBeat(boolean use) {
        // Nothing
    }

    /**
     * 로그를 사용할 것 인지 설정합니다.
     *
     * @param useLog
     */
    public static void setUseLog(boolean useLog) {
        ConfigurationImpl.getInstance().setUseLog(useLog);
    }

    /**
     * Push 사용여부를 설정합니다.
     *
     * @param usePush
     */
    public static void setUsePush(boolean usePush) {
        ConfigurationImpl.getInstance().setUsePush(usePush);
    }

    /**
     * 게임의 Zone 이름을 설정합니다.
     *
     * @param zone
     */
    public static void setZone(String zone) {
        // Forwarded unchanged like the other plain setters; this class applies no checks before
        // storing.
        ConfigurationImpl.getInstance().setZone(zone);
    }

    /**
     * 지원되는 언어를 나타내는 열거형 클래스입니다.
     */
    public enum Language {
        /**
         * NONE has a null Locale, so getLocale can return null and callers must guard before using
         * it. NONE is also the fallback of getLanguage.
         */
        NONE("", null),
        KOREAN("ko-kr", new Locale("ko", "KR")), // 한국어
        JAPANESE("ja-jp", new Locale("ja", "JP")), // 일본어
        ENGLISH("en-us", new Locale("en", "US")), // 영어
        THAI("th-th", new Locale("th", "TH")), // 태국어
        SIMPLIFIED_CHINESE("zh-cn", new Locale("zh", "CN")), // 간체
        TRADITIONAL_CHINESE("zh-tw", new Locale("zh", "TW")), // 번체
        TURKISH("tr-tr", new Locale("tr", "TR")), // 터키어
        ARABIC("ar-eg", new Locale("ar", "EG")), // 아랍어
        FRENCH("fr-fr", new Locale("fr", "FR")), // 프랑스어
        ITALIAN("it-it", new Locale("it", "IT")), // 이탈리아어
        GERMAN("de-de", new Locale("de", "DE")), // 독일어
        SPANISH("es-es", new Locale("es", "ES")), // 스페인어
        PORTUGUESE("pt-pt", new Locale("pt", "PT")), // 포르투갈어
        INDONESIAN("id-id", new Locale("id", "ID")), // 인도네시아어
        RUSSIAN("ru-ru", new Locale("ru", "RU")); // 러시아어

        /**
         * Both fields are set once by the constructor. Every constant passes a non-null value
         * literal, which isSameValue depends on.
         */
        private Locale locale;
        private String value;

        Language(String value, Locale locale) {
            this.value = value;
            this.locale = locale;
        }

        /**
         * Finds the constant by testing each language in turn with exact, case-sensitive equality.
         * NONE is never tested, so any unmatched input, including null and NONE's own value, ends
         * at the fallback. A constant added to the enum also needs its own branch here, or stored
         * values for it will read back as NONE.
         */
        public static Language getLanguage(String value) {
            if (Language.KOREAN.isSameValue(value)) {
                return Language.KOREAN;
            } else if (Language.JAPANESE.isSameValue(value)) {
                return Language.JAPANESE;
            } else if (Language.ENGLISH.isSameValue(value)) {
                return Language.ENGLISH;
            } else if (Language.THAI.isSameValue(value)) {
                return Language.THAI;
            } else if (Language.SIMPLIFIED_CHINESE.isSameValue(value)) {
                return Language.SIMPLIFIED_CHINESE;
            } else if (Language.TRADITIONAL_CHINESE.isSameValue(value)) {
                return Language.TRADITIONAL_CHINESE;
            } else if (Language.TURKISH.isSameValue(value)) {
                return Language.TURKISH;
            } else if (Language.ARABIC.isSameValue(value)) {
                return Language.ARABIC;
            } else if (Language.FRENCH.isSameValue(value)) {
                return Language.FRENCH;
            } else if (Language.ITALIAN.isSameValue(value)) {
                return Language.ITALIAN;
            } else if (Language.GERMAN.isSameValue(value)) {
                return Language.GERMAN;
            } else if (Language.SPANISH.isSameValue(value)) {
                return Language.SPANISH;
            } else if (Language.PORTUGUESE.isSameValue(value)) {
                return Language.PORTUGUESE;
            } else if (Language.INDONESIAN.isSameValue(value)) {
                return Language.INDONESIAN;
            } else if (Language.RUSSIAN.isSameValue(value)) {
                return Language.RUSSIAN;
            }

            return Language.NONE;
        }

        /**
         * 국가코드 + 언어를 나타내는 Locale 객체 반환
         */
        public Locale getLocale() {
            // Null only for NONE.
            return locale;
        }

        public String getValue() {
            return value;
        }

        /**
         * Invoked on a constant whose value is never null, so a null argument simply yields false
         * instead of throwing.
         */
        private boolean isSameValue(String value) {
            return this.value.equals(value);
        }
    }
}
